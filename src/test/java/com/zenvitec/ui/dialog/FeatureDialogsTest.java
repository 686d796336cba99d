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
import android.widget.SeekBar;

import com.zenvitec.cm.Blob;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings dialogs give back what the user set; values written under one name read back under the other. */
@RunWith(RobolectricTestRunner.class)
public class FeatureDialogsTest {

	private static Dialog show(Activity activity, UiDialog dlg, String tag) {
		dlg.show(activity.getFragmentManager(), tag);
		shadowOf(Looper.getMainLooper()).idle();
		return dlg.getDialog();
	}

	@Test
	public void laserPointerStyleSavesTheChosenColourAndThickness() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LaserPointerStyle dlg = new LaserPointerStyle();
		dlg.set_color(LaserPointerStyle.COLORS[0]);
		dlg.set_thickness(10f);
		Dialog d = show(activity, dlg, "LaserPointerStyle");
		((UiRadioGroup)d.findViewById(R.id.laserpointer_color)).setCurrentButtonIndex(2);
		((SeekBar)d.findViewById(R.id.laserpointer_thickness)).setProgress(20 - LaserPointerStyle.MIN_THICKNESS);
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		NtUserDefaults defaults = NtUserDefaults.getInstance();
		assertEquals(LaserPointerStyle.COLORS[2], defaults.getIntValue("LaserPointerColor", 0));
		assertEquals(20f, defaults.getFloatValue("LaserPointerThickness", 0f), 0.01f);
	}

	@Test
	public void documentSettingsReadBackWhatWasSetAndWhatTheUserChanged() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DocumentSettingsBase dlg = new DocumentSettingsBase();
		dlg.mShowTags = false;
		dlg.setTitle("Minutes");
		dlg.setFrontCover(true);
		dlg.setPrintCover(!true);		// 印刷しない (noFrontCoverOnPrinting = true)
		dlg.setThumbnail(new Blob(new byte[] { 1, 2, 3 }));
		dlg.setHeader("Team");
		dlg.setPasswordHash(UiPasswordDialog.passwordHash("old"));
		Dialog d = show(activity, dlg, "DocumentSettings2");

		// 何も変えずに完了: 書いたものがそのまま別の名前で読める
		assertTrue(((UiSwitch)d.findViewById(R.id.docsettings_frontcover)).isChecked());
		assertFalse(((UiSwitch)d.findViewById(R.id.docsettings_printcover)).isChecked());
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Minutes", dlg.getTitle());
		assertTrue(dlg.getFrontCover());
		assertTrue(dlg.getNoFrontCoverOnPrinting());
		assertTrue(dlg.getThumbnailUsed());
		assertNull(dlg.getThumbnailUri());
		assertEquals("Team", dlg.getHeader());
		assertEquals(UiPasswordDialog.passwordHash("old"), dlg.getPasswordHash());
		assertNull(dlg.getPassword());

		// 利用者が変えたもの: 表紙を印刷する、新しいパスワード (二つが違えば受け付けない)
		dlg = new DocumentSettingsBase();
		dlg.mShowTags = false;
		dlg.setPrintCover(false);
		d = show(activity, dlg, "DocumentSettings2b");
		((UiSwitch)d.findViewById(R.id.docsettings_printcover)).setChecked(true);
		((UiSwitch)d.findViewById(R.id.docsettings_password_switch)).setChecked(true);
		((EditText)d.findViewById(R.id.docsettings_password)).setText("new");
		((EditText)d.findViewById(R.id.docsettings_password_confirm)).setText("neu");
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d.isShowing());
		((EditText)d.findViewById(R.id.docsettings_password_confirm)).setText("new");
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertFalse(dlg.getNoFrontCoverOnPrinting());
		assertEquals("new", dlg.getPassword());
		assertEquals(UiPasswordDialog.passwordHash("new"), dlg.getPasswordHash());
	}
}
