package com.zenvitec.cv.xml;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.zenvitec.cm.PBE;
import com.zenvitec.cv.CvResult;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.sqldb.SqlModelManagerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CvZippedXMLConvertUtilsTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private IModelManager exportNote(File atdoc, PBE encryptor) throws Exception {
		IModelManager mm = SqlModelManagerTest.newNote(_tmp.newFile());
		mm.putAttachment("image.png", new ByteArrayInputStream(new byte[] { 7, 8, 9 }));
		mm.getRootModel().setProperty("text", "line1\r\nline2\u0001");
		assertEquals(CvResult.Export.Success, CvZippedXMLConvertUtils.exportModelManager(
			mm, atdoc, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), encryptor, null));
		return mm;
	}

	private CvResult.Import importNote(File atdoc, IModelManager into, PBE decrypter) {
		HashMap<String, Object> options = new HashMap<String, Object>();
		if (decrypter != null) {
			options.put("doc_decrypter", decrypter);
		}
		return CvZippedXMLConvertUtils.importArchivedDoc(atdoc, into, CvZippedXMLKind.Hayabusadoc, options, null);
	}

	@Test
	public void exportedArchiveImportsToSameTreeAndAttachments() throws Exception {
		File atdoc = new File(_tmp.getRoot(), "note.atdoc");
		IModelManager mm = exportNote(atdoc, null);

		IModelManager imported = ModelManagerFactory.newModelManager(_tmp.newFile(), "$freenote");
		assertEquals(CvResult.Import.Success, importNote(atdoc, imported, null));
		assertEquals(SqlModelManagerTest.dump(mm.getRootModel()), SqlModelManagerTest.dump(imported.getRootModel()));
		assertEquals(mm.getRootModel().getFirstChild().getId(), imported.getRootModel().getFirstChild().getId());
		InputStream in = imported.openAttachment("image.png");
		assertEquals(7, in.read());
		assertEquals(8, in.read());
		assertEquals(9, in.read());
		assertEquals(-1, in.read());
	}

	@Test
	public void passwordProtectedArchiveNeedsThePassword() throws Exception {
		File atdoc = new File(_tmp.getRoot(), "secret.atdoc");
		exportNote(atdoc, new PBE("right"));

		IModelManager imported = ModelManagerFactory.newModelManager(_tmp.newFile(), "$freenote");
		assertEquals(CvResult.Import.FailPassword, importNote(atdoc, imported, new PBE("wrong")));
		// ImportActivity から EditorActivity へは Intent（Parcel）で渡る
		Parcel parcel = Parcel.obtain();
		new PBE("right").writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(CvResult.Import.Success, importNote(atdoc, imported, PBE.CREATOR.createFromParcel(parcel)));
		assertEquals(2, imported.getRootModel().getChildCount());
	}

	@Test
	public void damagedArchiveIsRefused() throws Exception {
		File atdoc = new File(_tmp.getRoot(), "note.atdoc");
		exportNote(atdoc, null);
		byte[] data = java.nio.file.Files.readAllBytes(atdoc.toPath());
		FileOutputStream out = new FileOutputStream(atdoc);
		out.write(data, 0, data.length / 2);
		out.close();

		HashMap<String, Object> options = new HashMap<String, Object>();
		IModelManager imported = ModelManagerFactory.newModelManager(_tmp.newFile(), "$freenote");
		assertEquals(CvResult.Import.FailDamaged,
			CvZippedXMLConvertUtils.importArchivedDoc(atdoc, imported, CvZippedXMLKind.Hayabusadoc, options, null));
		assertEquals(CvResult.Import.FailDamaged, options.get("errorCode"));
		assertEquals(CvResult.Import.FailDamaged,
			CvZippedXMLConvertUtils.uncompressDocument(atdoc, _tmp.newFolder(), null));
	}
}
