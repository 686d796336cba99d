/*
 * Checks where StartupActivity sends an Intent from another app. The share helper builds an Intent
 * with a content URI, a MIME type, a text extra and the read-grant flag. With the full lifecycle
 * the activity finishes and starts only the licence key input. When startMainActivity is called
 * directly, the Intent is passed on with every field unchanged.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.zenvitec.lc.LicenseKeyInputProxyActivity;
import com.zenvitec.ui.ImportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	private static Intent share(String action, String type) {
		return new Intent(action).setDataAndType(Uri.parse("content://other.app/item"), type)
			.putExtra(Intent.EXTRA_TEXT, "from another app").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	@Test
	public void shareFromAnotherAppStopsAtTheLicenceKeyInput() {
		// setup() runs the whole lifecycle, so the startup checks run as they would when the app
		// opens.
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, share(Intent.ACTION_SEND, "image/png")).setup().get();
		assertTrue(startup.isFinishing());
		// 出るのはライセンスのキー入力だけ (編集画面も MainActivity も出ない)
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(LicenseKeyInputProxyActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(null, shadowOf(startup).getNextStartedActivity());
	}

	/** チェックと初期化を通ったあと: 共有・表示は元の受け手へそのまま渡る */
	@Test
	public void afterTheCheckSharesAndOpensGoToTheirActivity() {
		// Each row holds the action, the type and the expected target class. ACTION_SEND goes to
		// the editor, while ACTION_VIEW and the custom action go to ImportActivity.
		String[][] cases = {
			{Intent.ACTION_SEND, "image/png", EditorActivity.class.getName()},
			{Intent.ACTION_VIEW, "application/pdf", ImportActivity.class.getName()},
			{"com.zenvitec.note.CUSTOM_EDIT", "image/png", ImportActivity.class.getName()}};
		for (String[] c : cases) {
			Intent received = share(c[0], c[1]);
			// get() alone creates the activity without running its lifecycle. This skips the check
			// and lets startMainActivity be tested by itself.
			StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, received).get();
			startup.startMainActivity();
			Intent next = shadowOf(startup).getNextStartedActivity();
			assertEquals(c[2], next.getComponent().getClassName());
			assertEquals(c[0], next.getAction());
			assertEquals(received.getData(), next.getData());
			assertEquals(c[1], next.getType());
			assertEquals("from another app", next.getStringExtra(Intent.EXTRA_TEXT));
			// Comparing with equals shows that only the read grant is carried over. No other flag
			// is added to the forwarded Intent.
			assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, next.getFlags());
		}
	}
}
