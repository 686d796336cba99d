/*
 * Checks that a yes/no dialog raised through CmUtils appears on the activity registered with
 * UiCurrentActivityManager and shows the given message. It also checks that the listener hears
 * only a positive click: a negative click on one dialog adds nothing, and a positive click on a
 * second dialog adds BUTTON_POSITIVE once.
 */
package com.zenvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.zenvitec.cm.CmUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** CmUtils dialogs go through the application's UI provider to the current activity. */
@RunWith(RobolectricTestRunner.class)
public class UiDialogProviderTest {
	@Test
	public void yesNoDialogOnTheCurrentActivityNotifiesOnlyYes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Registering makes this the activity the dialog is shown on; it is unregistered at the
		// end so later tests do not find it still current.
		UiCurrentActivityManager.getInstance().registerActivity(activity);
		final List<Integer> clicks = new ArrayList<Integer>();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clicks.add(which);
			}
		};

		CmUtils.yesNoDialog("Finish the trial?", null, listener, false);
		// The dialog is already created and shown when yesNoDialog returns, so it can be fetched
		// as the latest alert dialog straight away.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Finish the trial?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs anything the click posted, so an empty click list at the end
		// means No was not reported, rather than reported late.
		shadowOf(Looper.getMainLooper()).idle();

		// The first dialog has been answered, so a second one is raised to test the Yes button.
		CmUtils.yesNoDialog("Finish the trial?", null, listener, false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A single entry, BUTTON_POSITIVE (-1 in Android), shows that the negative click was
		// dropped and the positive one passed through exactly once.
		assertEquals("[" + DialogInterface.BUTTON_POSITIVE + "]", clicks.toString());
		UiCurrentActivityManager.getInstance().unregisterActivity(activity);
	}
}
