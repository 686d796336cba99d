/*
 * Checks that three settings dialogs give back what the user set in them. Each dialog is shown as
 * a fragment on a plain activity, its controls are changed by resource id, and its done button or
 * a list item is pressed. The laser pointer style must store its colour and thickness in
 * NtUserDefaults. The document settings must refuse a password whose two entries differ and take
 * the print cover and password once they match. The note picker must leave out the excluded note
 * and return the one chosen.
 */
package com.zenvitec.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Settings dialogs give back what the user set. */
@RunWith(RobolectricTestRunner.class)
public class FeatureDialogsTest {

	/**
	 * Shows the dialog fragment under the given tag and idles the main looper so the fragment
	 * builds its dialog before it is returned.
	 */
	private static Dialog show(Activity activity, UiDialog dlg, String tag) {
		dlg.show(activity.getFragmentManager(), tag);
		shadowOf(Looper.getMainLooper()).idle();
		return dlg.getDialog();
	}

	@Test
	public void laserPointerStyleSavesTheChosenColourAndThickness() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LaserPointerStyle dlg = new LaserPointerStyle();
		// The starting values are colour 0 and thickness 10, so the saved values can only come
		// from the changes made below.
		dlg.set_color(LaserPointerStyle.COLORS[0]);
		dlg.set_thickness(10f);
		Dialog d = show(activity, dlg, "LaserPointerStyle");
		((UiRadioGroup)d.findViewById(R.id.laserpointer_color)).setCurrentButtonIndex(2);
		((SeekBar)d.findViewById(R.id.laserpointer_thickness)).setProgress(20 - LaserPointerStyle.MIN_THICKNESS);
		// The seek bar progress is counted from MIN_THICKNESS, so progress 20 minus MIN_THICKNESS
		// stands for a thickness of exactly 20.
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		NtUserDefaults defaults = NtUserDefaults.getInstance();
		// The default argument 0 would show up if nothing were saved, so the check reads the
		// stored colour index 2 and thickness 20.
		assertEquals(LaserPointerStyle.COLORS[2], defaults.getIntValue("LaserPointerColor", 0));
		assertEquals(20f, defaults.getFloatValue("LaserPointerThickness", 0f), 0.01f);
	}

	@Test
	public void documentSettingsTakeThePrintCoverAndANewPasswordOnlyWhenBothEntriesMatch() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// 利用者が変えたもの: 表紙を印刷する、新しいパスワード (二つが違えば受け付けない)
		DocumentSettingsBase dlg = new DocumentSettingsBase();
		// Turning the tag section off keeps the dialog to the switches and password fields used
		// here.
		dlg.mShowTags = false;
		dlg.setPrintCover(false);
		Dialog d = show(activity, dlg, "DocumentSettings2b");
		((UiSwitch)d.findViewById(R.id.docsettings_printcover)).setChecked(true);
		((UiSwitch)d.findViewById(R.id.docsettings_password_switch)).setChecked(true);
		((EditText)d.findViewById(R.id.docsettings_password)).setText("new");
		((EditText)d.findViewById(R.id.docsettings_password_confirm)).setText("neu");
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmation "neu" does not match "new", so pressing done must leave the dialog
		// open.
		assertTrue(d.isShowing());
		((EditText)d.findViewById(R.id.docsettings_password_confirm)).setText("new");
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		// Printing the cover was switched on, so the getter for no front cover has to answer
		// false.
		assertFalse(dlg.getNoFrontCoverOnPrinting());
		assertEquals("new", dlg.getPassword());
		// The dialog gives the password and also its hash, which must equal passwordHash of the
		// same text.
		assertEquals(UiPasswordDialog.passwordHash("new"), dlg.getPasswordHash());
	}

	/**
	 * Stores a titled note like the editor would and returns its document id, so the test can find
	 * out which note is picked.
	 */
	private static String newNote(String title) {
		DmDocumentManager dm = DmDocumentManager.getInstance();
		NtDocumentEditor editor = (NtDocumentEditor)dm.openNewDocument(new ArrayList<Object>(), DmDocumentManager.MIMETYPE_ATDOC);
		editor.setMetaData("title", title);
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
		return editor.getDocumentID();
	}

	@Test
	public void selectNoteListsTheOtherNotesAndReturnsTheOneChosen() {
		// The document manager is set up before the notes are created. The picker must then list
		// exactly these notes, minus the excluded one.
		DmDocumentManagerInitializer.doInitialize();
		String beta = newNote("Beta");
		newNote("Alpha");
		// The note being edited is passed in as excluded, so the picker must show only Beta and
		// Alpha.
		String editing = newNote("Editing");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<String> exclude = new ArrayList<String>();
		exclude.add(editing);
		SelectNote dlg = new SelectNote(R.string.Title_SelectNote, exclude);
		Dialog d = show(activity, dlg, "SelectNote");
		ListView list = (ListView)d.findViewById(R.id.select_note_list);
		assertEquals(2, list.getAdapter().getCount());
		// Alpha comes first although it was created after Beta, so the list is ordered by title
		// and not by creation.
		assertEquals("Alpha", list.getAdapter().getItem(0));
		// Position 1 in the Alpha, Beta order is Beta. The click returns Beta's document id,
		// leaves DriveID null, and closes the dialog.
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(beta, dlg.DocumentID);
		assertNull(dlg.DriveID);
		assertFalse(d.isShowing());
	}
}
