package com.zenvitec.nt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zenvitec.ui.UiCurrentActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A send opens the app chooser on an ACTION_SEND intent carrying the file and its MIME type. */
@RunWith(RobolectricTestRunner.class)
public class NtSendIntentTest {
	@Test
	public void sendsTheFileWithItsMimeType() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UiCurrentActivityManager.getInstance().registerActivity(activity);
		File file = new File(activity.getCacheDir(), "Memo.pdf");
		file.createNewFile();

		NtSendIntent.send(file, "application/pdf", "Memo", null, null);
		shadowOf(Looper.getMainLooper()).idle();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Memo", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
