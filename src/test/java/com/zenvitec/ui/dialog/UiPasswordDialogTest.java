/*
 * Checks that the password dialog for a protected note refuses a wrong password and returns an
 * encryptor for the right one. checkPassword is called from a background thread with the hash of
 * "secret", and the test finds the dialog, first enters a wrong guess and then the right one. The
 * returned PBE is proved right by decrypting data that a fresh PBE built from the same password
 * has encrypted.
 */
package com.zenvitec.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cm.PBE;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** A protected note's password: a wrong one is refused, the right one gives its encryptor. */
@RunWith(RobolectricTestRunner.class)
public class UiPasswordDialogTest {
	@Test
	public void refusesAWrongPasswordAndReturnsTheEncryptorOfTheRightOne() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UiCurrentActivityManager.getInstance().registerActivity(activity);
		// The dialog is given only the hash of the correct password, made with the same
		// passwordHash function the dialog uses.
		final String hash = UiPasswordDialog.passwordHash("secret");
		final AtomicReference<PBE> result = new AtomicReference<PBE>();
		final CountDownLatch answered = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// checkPassword returns only after the dialog accepts a password, so it runs
					// on its own thread while the test drives the dialog.
					result.set(UiPasswordDialog.checkPassword(hash));
				} catch (InterruptedException e) {
					// answered stays at 1
				}
				answered.countDown();
			}
		}).start();

		UiPasswordDialog dlg = null;
		// Polls up to 1000 rounds of 10 ms for the dialog fragment, idling the main looper so that
		// a show posted from the thread can run.
		for (int i = 0; i < 1000 && dlg == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dlg = (UiPasswordDialog)activity.getFragmentManager().findFragmentByTag("UiPasswordDialog");
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = dlg.getDialog();
		((EditText)d.findViewById(R.id.password_edit)).setText("guess");
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the wrong guess the dialog stays open and shows the wrong-password message.
		assertTrue(d.isShowing());
		assertEquals(activity.getString(R.string.Password_Wrong), ((TextView)d.findViewById(R.id.password_message)).getText().toString());
		// The latch still at 1 means checkPassword has not returned after the wrong guess.
		assertEquals(1, answered.getCount());

		((EditText)d.findViewById(R.id.password_edit)).setText("secret");
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The right password lets checkPassword return, and the wait ends within 5 seconds.
		assertTrue(answered.await(5, TimeUnit.SECONDS));

		// the encryptor reads what the password encrypts
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		OutputStream out = new PBE("secret").encrypt(buf);
		out.write("page".getBytes("UTF-8"));
		out.close();
		// Data written by a new PBE built from "secret" can only read back as "page" if the
		// returned encryptor uses the same password.
		InputStream in = result.get().decrypt(new ByteArrayInputStream(buf.toByteArray()));
		assertEquals("page", new String(in.readAllBytes(), "UTF-8"));
		UiCurrentActivityManager.getInstance().unregisterActivity(activity);
	}
}
