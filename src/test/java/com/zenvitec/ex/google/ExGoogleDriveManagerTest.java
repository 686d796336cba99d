/*
 * Calls ExGoogleDriveManager.importMsOffice with a PDF already placed in the directory from
 * getDriveDir. The test then inspects the activity the manager starts and the account name it
 * saves. A second test checks the ERROR and NOT_OFFICE_FILE results and that neither starts an
 * activity.
 */
package com.zenvitec.ex.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zenvitec.cm.CmUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The Drive stand-in: an Office file is uploaded to its folder, and the PDF put there as its
 * conversion is read and handed back to the import screen; without one the import fails.
 * Logout forgets the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ExGoogleDriveManagerTest {
	/**
	 * The Word mime type, given as the Office file's type in the success case.
	 */
	private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

	@Test
	public void importsThePdfFoundInTheDriveFolder() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File drive = ExGoogleDriveManager.getDriveDir();
		assertTrue(ExGoogleDriveManager.isSupport());
		byte[] pdfBytes = "%PDF-1.4 converted".getBytes("US-ASCII");
		// Named like the display name Report.docx but ending in .pdf, and written before the call
		// so that the import finds it in place.
		Files.write(new File(drive, "Report.pdf").toPath(), pdfBytes);
		File office = new File(CmUtils.getTemporaryDataDirectory(), "intent_123.docx");
		Files.write(office.toPath(), "docx".getBytes("US-ASCII"));
		Intent original = new Intent(Intent.ACTION_VIEW);
		original.putExtra("closeDocument", true);

		// The Office file ends up in the drive directory under its display name Report.docx, not
		// its temporary name intent_123.docx.
		ExGoogleDriveManager.ConvertResult result = new ExGoogleDriveManager(activity).importMsOffice(original, office, DOCX, "Report.docx");

		assertEquals(ExGoogleDriveManager.ConvertResult.SUCCESS, result);
		assertTrue(new File(drive, "Report.docx").isFile());
		// The result is passed on as a started ACTION_VIEW intent for application/pdf that keeps
		// the original intent's closeDocument extra, and its data path points at a file holding
		// the PDF bytes unchanged.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("application/pdf", next.getType());
		assertTrue(next.getBooleanExtra("closeDocument", false));
		assertArrayEquals(pdfBytes, Files.readAllBytes(new File(next.getData().getPath()).toPath()));
		// The saved account name equals the drive directory's path, and
		// removeGoogleDriveAccountName then clears it to null.
		assertEquals(drive.getPath(), ExGoogleDriveManager.getGoogleDriveAccountName(activity).toString());

		ExGoogleDriveManager.removeGoogleDriveAccountName(activity);
		assertNull(ExGoogleDriveManager.getGoogleDriveAccountName(activity));
	}

	@Test
	public void failsWithoutAConvertedPdfAndLeavesOtherFilesAlone() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File office = new File(CmUtils.getTemporaryDataDirectory(), "Sheet.xlsx");
		Files.write(office.toPath(), "xlsx".getBytes("US-ASCII"));
		ExGoogleDriveManager manager = new ExGoogleDriveManager(activity);

		// Without a converted PDF, a null mime type gives ERROR, while a PDF mime type is refused
		// as NOT_OFFICE_FILE.
		assertEquals(ExGoogleDriveManager.ConvertResult.ERROR, manager.importMsOffice(new Intent(), office, null, "Sheet.xlsx"));
		assertEquals(ExGoogleDriveManager.ConvertResult.NOT_OFFICE_FILE,
				manager.importMsOffice(new Intent(), office, "application/pdf", "Sheet.pdf"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
