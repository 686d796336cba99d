/*
 * Runs ImportActivity through Robolectric with intents from other apps and checks what it imports
 * and what it starts next. Import work finishes after setup returns, so waitFragment and
 * waitEditor poll the main looper up to 1000 times with 10 ms sleeps. waitEditor also checks that
 * the next started activity is EditorActivity with the command "editImportedNote". The tests cover
 * a PDF with chosen options, a password-protected .atdoc from a custom edit intent, a trial-mode
 * prompt that is declined, and an intent with no content.
 */
package com.zenvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.zenvitec.cm.PBE;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmDocumentManagerOpenMode;
import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sqldb.SqlModelManagerTest;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.PDFImportOption;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** F1: ImportActivity started by another app's intent imports the file and edits the new note. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Idles the main looper and looks the fragment up by tag. Once it is found, the looper is
	 * idled again so its dialog is shown and its views can be found; after about 10 s without it,
	 * an AssertionError is thrown.
	 */
	private static Fragment waitFragment(Activity activity, String tag) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
			if (f != null) {
				shadowOf(Looper.getMainLooper()).idle();
				return f;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + tag);
	}

	// ImportActivity が始めた編集画面の Intent
	private static Intent waitEditor() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity takes the intent off Robolectric's queue of started
			// activities, so each started intent is seen once.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
				assertEquals("editImportedNote", next.getStringExtra("command"));
				return next;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the editor was not started");
	}

	/**
	 * Depth-first, checking the model itself before its children, and returns the first model that
	 * has the property, or null.
	 */
	private static IModel findProperty(IModel m, String name) {
		if (m.hasProperty(name)) {
			return m;
		}
		for (IModel c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
			IModel found = findProperty(c, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void pdfFromViewIntentTakesTheChosenOptions() throws Exception {
		File pdf = new File(_tmp.getRoot(), "Handout.pdf");
		// Two pages of 200 by 100; try-with-resources closes the document once it is saved.
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(200, 100)));
			doc.addPage(new PDPage(new PDRectangle(200, 100)));
			doc.save(pdf);
		}
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
		// A VIEW intent for application/pdf makes the activity ask for PDF import options.
		Activity activity = Robolectric.buildActivity(ImportActivity.class, view).setup().get();

		Dialog d = ((PDFImportOption)waitFragment(activity, "PDFImportOption")).getDialog();
		((UiRadioGroup)d.findViewById(R.id.pdfimport_rotation)).setCurrentButtonIndex(1);	// 90°
		((UiRadioGroup)d.findViewById(R.id.pdfimport_location)).setCurrentButtonIndex(3);	// right
		((UiRadioGroup)d.findViewById(R.id.pdfimport_sides)).setCurrentButtonIndex(1);		// two-sided
		// Done closes the options dialog and starts the import with the choices set above.
		d.findViewById(R.id.ui_dialog_done).performClick();
		String docId = waitEditor().getStringExtra("docid");

		DmDocumentManager dm = DmDocumentManager.getInstance();
		assertEquals("Handout", dm.getDocumentInfo(docId).getTitle());
		NtDocumentEditor editor = (NtDocumentEditor)dm.openDocument(docId, DmDocumentManagerOpenMode.Edit);
		IModel root = editor.getModelManager().getRootModel();
		assertEquals(2, root.getChildCount());
		// With two-sided chosen, page 0 is placed right and page 1 "asIs".
		String[] locations = { "right", "asIs" };	// 両面: 2 頁目は左
		int i = 0;
		for (IModel page = root.getFirstChild(); page != null; page = page.getNextSibling(), i++) {
			// 回した頁 (100 x 200) の右に半分の余白
			assertEquals(150f, page.getPropertyAsFloat("width", 0), 0.01f);
			assertEquals(200f, page.getPropertyAsFloat("height", 0), 0.01f);
			IModel bg = findProperty(page, "pdf");
			// pdfPage counts from 0 in the order of the note's pages.
			assertEquals(i, bg.getPropertyAsInt("pdfPage", -1));
			assertEquals(90, bg.getPropertyAsInt("pdfRotation", 0));
			assertEquals(locations[i], bg.getPropertyAsString("pdfLocation"));
		}
		// The editor is closed with Discard so nothing from the check is saved into the note.
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Discard);
	}

	@Test
	public void protectedAtdocFromCustomEditAsksThePasswordAndCarriesTheSource() throws Exception {
		File atdoc = new File(_tmp.getRoot(), "Secret.atdoc");
		IModelManager note = SqlModelManagerTest.newNote(_tmp.newFile());
		// Only the hash from passwordHash is stored, and the archive is exported encrypted with
		// PBE("pw"), so both the note and the file need the same password.
		note.getRootModel().setProperty("password", UiPasswordDialog.passwordHash("pw"));	// パスワード付きのノート
		assertEquals(CvResult.Export.Success, CvZippedXMLConvertUtils.exportModelManager(note,
			atdoc, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), new PBE("pw"), null));
		// The custom action carries the source app's name and package as extras; the editor intent
		// hands them on as the srcInfo map under "name" and "package".
		Intent edit = new Intent("com.zenvitec.note.CUSTOM_EDIT").setDataAndType(Uri.fromFile(atdoc), "application/vnd.zenvitec.atdoc")
			.putExtra("srcname", "Sketcher").putExtra("sendbackapp", "org.example.sketcher");
		Activity activity = Robolectric.buildActivity(ImportActivity.class, edit).setup().get();

		Dialog d = ((UiPasswordDialog)waitFragment(activity, "UiPasswordDialog")).getDialog();
		((EditText)d.findViewById(R.id.password_edit)).setText("pw");
		// Done submits "pw", which matches the password the archive was exported with, so the
		// import proceeds to the editor.
		d.findViewById(R.id.ui_dialog_done).performClick();
		Intent editor = waitEditor();

		assertNotNull(DmDocumentManager.getInstance().getDocumentInfo(editor.getStringExtra("docid")));
		// The PBE built from the password is passed to the editor as a parcelable extra.
		assertTrue(editor.getParcelableExtra("pbe") instanceof PBE);
		Map<?, ?> srcInfo = (Map<?, ?>)editor.getSerializableExtra("srcInfo");
		assertEquals("Sketcher", srcInfo.get("name"));
		assertEquals("org.example.sketcher", srcInfo.get("package"));
	}

	// F6 (F1): お試し中はお試しを終えるか先に尋ね、いいえなら何も取り込まずに閉じる
	@Test
	public void trialModeAsksFirstAndNoImportsNothing() throws Exception {
		File atdoc = new File(_tmp.getRoot(), "Plain.atdoc");
		// Null options and no PBE give a plain archive, so the trial prompt is the only question
		// asked.
		CvZippedXMLConvertUtils.exportModelManager(SqlModelManagerTest.newNote(_tmp.newFile()), atdoc, CvZippedXMLKind.Hayabusadoc, null, null, null);
		// Trial mode is started here and ended in finally, so a failing assertion does not leave
		// later tests in trial mode.
		NtTrialManager.getInstance().startTrialMode(LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH);
		try {
			Intent send = new Intent(Intent.ACTION_SEND).setType("application/vnd.zenvitec.atdoc").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(atdoc));
			Activity activity = Robolectric.buildActivity(ImportActivity.class, send).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.Trial_Msg_Ask_Finish_Trial_Mode), shadowOf(ask).getMessage().toString());
			// Answering no must finish the activity without starting any other activity, which the
			// null next intent below confirms.
			ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			NtTrialManager.getInstance().endTrialMode();
		}
	}

	// F1 の誤り: 読めるものが無い Intent は知らせて閉じる
	@Test
	public void intentWithoutContentIsReportedAndCloses() {
		// A VIEW intent with no data or stream gives the activity nothing to import.
		Activity activity = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.Send_Evernote_Error_04), shadowOf(error).getMessage().toString());
		// Pressing the positive button dismisses the error and finishes the activity.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
