/*
 * Checks that cancelling the PDF import options dialog gives the blocked caller null. The helper
 * asks for the options from a background thread, as an import would, and records the answer or the
 * interruption in an AtomicReference. It then polls the activity's fragments until the dialog
 * shows. The test presses cancel, waits on the latch, and expects null in place of the
 * placeholder.
 */
package com.zenvitec.ui.dialog;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtPDFImportOptions;
import com.zenvitec.ui.UiCurrentActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The PDF import options: cancel gives null (the chosen options on OK: ImportJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class PDFImportOptionTest {

	// 取り込みの背景スレッドから尋ね、出たダイアログを返す
	private static Dialog ask(Activity activity, final NtPDFImportOptions options, final AtomicReference<Object> result, final CountDownLatch answered) throws Exception {
		// A small 60x80 bitmap is passed as the page image together with the two size numbers
		// given as they are.
		final Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		// setPdfImportOption returns only after the dialog is answered, so it runs on its own
		// thread. The latch is released whether a result or an InterruptedException was stored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result.set(PDFImportOption.setPdfImportOption(options, 595f, 842f, page));
				} catch (InterruptedException e) {
					result.set(e);
				}
				answered.countDown();
			}
		}).start();
		PDFImportOption dlg = null;
		// Polls up to 1000 rounds of 10 ms for the dialog fragment, idling the main looper so that
		// a show posted from the thread can run.
		for (int i = 0; i < 1000 && dlg == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dlg = (PDFImportOption)activity.getFragmentManager().findFragmentByTag(PDFImportOption.TAG);
			Thread.sleep(10);
		}
		// One more idle lets the found fragment finish building its dialog before its views are
		// used.
		shadowOf(Looper.getMainLooper()).idle();
		return dlg.getDialog();
	}

	@Test
	public void cancelGivesNullSoTheImportStops() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UiCurrentActivityManager.getInstance().registerActivity(activity);

		// The placeholder makes a null answer distinguishable from no answer at all.
		AtomicReference<Object> result = new AtomicReference<Object>("unanswered");
		CountDownLatch answered = new CountDownLatch(1);
		Dialog d = ask(activity, new NtPDFImportOptions(), result, answered);
		d.findViewById(R.id.ui_dialog_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The wait on the latch ensures the background call has returned before its result is
		// read.
		answered.await(5, TimeUnit.SECONDS);
		assertNull(result.get());
	}
}
