/*
 * Checks that PromotionDialogManager shows its dialog once the new-document count has been raised
 * three times, and only once. The sysinfo server runs for the whole class because the promotion
 * page URL comes from fetched sysinfo. The shown dialog carries that URL in its arguments, and a
 * later call after it is dismissed finds no dialog.
 */
package com.zenvitec.nt.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;

import com.zenvitec.nt.notify.SysInfoStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionDialogManagerTest {

	@BeforeClass
	public static void startStub() throws Exception {
		SysInfoStub.start();
	}

	@AfterClass
	public static void stopStub() {
		SysInfoStub.stop();
	}

	/**
	 * Idles the main looper so any fragment transaction started by the call is committed before
	 * the lookup by tag. The result is null when no dialog was shown.
	 */
	static DialogFragment promotionShownAfterCall(Activity act) {
		PromotionDialogManager.Instance().mayShowPromotionDialog(0, act);
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment)act.getFragmentManager().findFragmentByTag("PromotionDialog");
	}

	@Test
	public void promotionShowsOnceWhenItsCountIsReached() throws Exception {
		SysInfoStub.fetch();	// プロモーションページの URL は sysinfo から
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		PromotionDialogManager manager = PromotionDialogManager.Instance();
		// Resets the counter so the counts below start from zero: two raises give no dialog, the
		// third does.
		manager.debugSetCounter(0);
		manager.countupNewDocumentCount();
		manager.countupNewDocumentCount();
		assertNull(promotionShownAfterCall(act));

		manager.countupNewDocumentCount();
		DialogFragment shown = promotionShownAfterCall(act);
		assertEquals("https://cdn.example/promo/na.html", shown.getArguments().getString("url"));
		shown.dismiss();
		// Idling after dismiss lets the fragment be removed, so the last lookup sees the manager's
		// own decision.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(promotionShownAfterCall(act));
	}
}
