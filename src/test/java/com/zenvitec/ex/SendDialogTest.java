/*
 * Shows a SendDialog for the service-application target in a bare Activity and idles the main
 * looper so the dialog is built. The test then clicks the dialog's views by id and reads the
 * chosen type and voice option back from the dialog after OK.
 */
package com.zenvitec.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.PopupCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The send menu: text choices only with text, pages only for PDF, recordings only for a note; OK gives the choice. */
@RunWith(RobolectricTestRunner.class)
public class SendDialogTest {
	@Test
	public void givesTheChosenTypeAndItsOptions() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SendDialog dlg = new SendDialog(PopupCommand.SEND_TARGET_SERVICE_APPLICATION);
		dlg.show(activity.getFragmentManager(), "SendDialog");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = dlg.getDialog();
		assertFalse(d.findViewById(R.id.send_type_text).isEnabled());
		assertTrue(d.findViewById(R.id.send_page_current).isEnabled());

		// Choosing the note type disables the current-page choice, which was enabled before.
		d.findViewById(R.id.send_type_note).performClick();
		assertFalse(d.findViewById(R.id.send_page_current).isEnabled());
		d.findViewById(R.id.send_include_voice).performClick();
		// The looper is idled again after the done click so that work the click posts runs before
		// the results are read.
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SendDialog.Type.NoteAnytime, dlg.getSelectedType());
		// One click on the include-voice box switches it on, which the dialog reports as the
		// SHARED option.
		assertEquals(VcRecordingsDef.VcConvOption.SHARED, dlg.isIncludeVoiceFile());
	}
}
