/*
 * Drives a UiTimer on Robolectric's paused main looper, moving virtual time forward by set
 * amounts. The scheduled action must run once after its delay, the timer must report enabled only
 * until then, and cancel must stop a run that is still pending.
 */
package com.zenvitec.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UiTimerTest {
	private int fired = 0;

	@Test
	public void firesOnceAfterTheDelayAndNotAfterCancel() {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				fired++;
			}
		};
		UiTimer timer = new UiTimer();
		timer.schedule(action, 3000);
		// 2900 ms is 100 short of the 3000 ms delay, so nothing has run yet; the next 200 ms
		// carries the clock past it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(timer.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, fired);
		assertFalse(timer.isEnabled());

		timer.schedule(action, 3000);
		timer.cancel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, fired);
		assertFalse(timer.isEnabled());
	}
}
