/*
 * Builds a sample archive in a temporary folder. Its index.dat lists two samples, one for every
 * locale ("*") and one for "xx", and both point at copies of the same saved note.
 * installSampleDocumentsToDocumentManager reads the index, installs the sample that matches the
 * current locale and returns its new document id. It files the document in the sample folder and
 * creates the sample tag. NtStartup.initialize runs first with a live activity.
 */
package com.zenvitec.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.sqldb.SqlModelManagerTest;
import com.zenvitec.td.manager.TdTagInfoManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** B25: sample notes from a sample archive go to the sample folder with the sample tag. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Writes one complete zip entry and closes it, so the next call can start a new entry.
	 */
	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	@Test
	public void sampleArchiveInstallsTheNotesOfThisLocale() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NtStartup.initialize(activity);

		File state = _tmp.newFile("sample.state");
		IModelManager note = SqlModelManagerTest.newNote(state);
		// The note is saved and closed before its bytes are copied, so the archive holds the
		// finished state file.
		note.ensureSavedToStateData(new ModelManagerSaveContext());
		note.close();
		File archive = _tmp.newFile("samples.zip");
		// try-with-resources closes the zip here, so the archive is complete before the install
		// reads it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			put(zip, "index.dat", ("{\"samples\":[{\"targetLocale\":[\"*\"],\"stateFile\":\"a.state\"},"
				+ "{\"targetLocale\":[\"xx\"],\"stateFile\":\"b.state\"}]}").getBytes("UTF-8"));
			put(zip, "a.state", Files.readAllBytes(state.toPath()));
			put(zip, "b.state", Files.readAllBytes(state.toPath()));
		}

		ArrayList<String> docIds = new ArrayList<String>();
		assertTrue(NtStartup.installSampleDocumentsToDocumentManager(archive, docIds));
		assertEquals(1, docIds.size());	// "xx" の見本は入れない
		DmDocumentManager dm = DmDocumentManager.getInstance();
		assertNotNull(dm.getDocumentInfo(docIds.get(0)));
		// The folder path has a leading and trailing slash, and the tag uses the same name without
		// them.
		assertTrue(dm.existsDocumentInFolder(docIds.get(0), "/Sample for Android/"));
		assertTrue(TdTagInfoManager.getInstance().existsTagInfo("Sample for Android"));
	}
}
