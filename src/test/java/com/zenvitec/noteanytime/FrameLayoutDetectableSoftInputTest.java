/*
 * Checks that FrameLayoutDetectableSoftInput reads keyboard show and hide from its own height as
 * it is laid out at different sizes. The test records each listener callback in a list, then
 * checks both isSoftInputVisible and the order of the recorded events.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The editor's root tells show/hide of the soft keyboard from its height (adjustResize). */
@RunWith(RobolectricTestRunner.class)
public class FrameLayoutDetectableSoftInputTest {
	@Test
	public void reportsShowAndHideWhenTheHeightShrinksAndComesBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayoutDetectableSoftInput root = new FrameLayoutDetectableSoftInput(activity);
		final List<String> events = new ArrayList<String>();
		root.setOnShowHideSoftInputListener(new FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener() {
			@Override
			public void onShowSoftInput() {
				events.add("show");
			}
			@Override
			public void onHideSoftInput() {
				events.add("hide");
			}
		});
		activity.setContentView(root);
		// Runs the main-looper work queued by setContentView, so the 800 px layout below is the
		// first size the root settles on.
		shadowOf(Looper.getMainLooper()).idle();
		// Sets the full height of 800 px that the later heights are measured against.
		root.layout(0, 0, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(root.isSoftInputVisible());

		// keyboard: the window gives the root 350 px less
		root.layout(0, 0, 480, 450);
		// Idling after each layout lets queued work run before the visibility flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(root.isSoftInputVisible());

		// a small change (suggestion strip) is not a new show/hide
		root.layout(0, 0, 480, 420);
		// Going from 450 to 420 is a 30 px change, and going back to 800 is a hide. The expected
		// "[show, hide]" shows the 30 px step added no event.
		root.layout(0, 0, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(root.isSoftInputVisible());
		assertEquals("[show, hide]", events.toString());
	}
}
