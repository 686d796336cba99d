/*
 * Checks that background work run through CmTaskManager puts a progress ring over the current
 * activity only once the work lasts for some time, and that the ring goes away when the work ends.
 * A latch holds the background task open while the main looper clock is advanced, and the test
 * then counts the rings in the activity's view tree.
 */
package com.zenvitec.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The waiting screen that NoteAnytimeApplication gives the task manager. */
@RunWith(RobolectricTestRunner.class)
public class UiProgressRingTest {
	/**
	 * Counts every UiProgressRing in the tree by walking all children of each ViewGroup
	 * recursively; the root view itself counts too.
	 */
	private static int countRings(View view) {
		int n = (view instanceof UiProgressRing) ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				n += countRings(((ViewGroup)view).getChildAt(i));
			}
		}
		return n;
	}

	@Test
	public void ringCoversTheCurrentActivityWhileBackgroundWorkLasts() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UiCurrentActivityManager.getInstance().registerActivity(activity);
		View decor = activity.getWindow().getDecorView();
		CmTaskManager tm = CmTaskManager.getInstance();
		final CountDownLatch gate = new CountDownLatch(1);
		// The task waits on the gate for at most 5 seconds, so the manager stays busy until the
		// test releases it.
		tm.runOnBackground(new Runnable() {
			@Override
			public void run() {
				try {
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});

		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertEquals(0, countRings(decor));		// short work shows nothing
		// By now 600 ms have passed in all with the work still running, so exactly one ring must
		// cover the activity; the ring therefore appears after more than 100 ms and no later than
		// 600 ms.
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertEquals(1, countRings(decor));

		gate.countDown();
		// Polls up to 1000 rounds of 10 ms for the manager to stop being busy, then idles the main
		// looper so the removal of the ring can run.
		for (int i = 0; i < 1000 && tm.isBusy(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, countRings(decor));
		UiCurrentActivityManager.getInstance().unregisterActivity(activity);
	}
}
