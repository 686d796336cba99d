/*
 * Checks that the zoom bar fragment, added next to a Viewport in the same layout, changes that
 * viewport's zoom in fixed steps and keeps its label in step. Its three children are taken by
 * position: zoom out, the percentage label, and zoom in. The test steps up from 100%, steps down
 * twice, then steps in from a zoom set directly between two steps.
 */
package com.zenvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.df.sprite.Viewport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The zoom bar steps the editor's viewport through the zoom steps and shows the zoom. */
@RunWith(RobolectricTestRunner.class)
public class ZoomBarTest {
	@Test
	public void stepsChangeTheViewportZoomAndTheLabel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout main = new RelativeLayout(activity);
		// The fragment is added into this layout by its id, so the layout needs a generated id
		// before the transaction.
		main.setId(View.generateViewId());
		Viewport viewport = new Viewport(activity);
		main.addView(viewport);
		activity.setContentView(main);
		ZoomBar bar = new ZoomBar();
		activity.getFragmentManager().beginTransaction().add(main.getId(), bar, "ZoomBar").commit();
		// Idling lets the committed fragment transaction run, so the bar's view exists before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		LinearLayout view = (LinearLayout)bar.getView();
		View zoomOut = view.getChildAt(0);
		TextView label = (TextView)view.getChildAt(1);
		View zoomIn = view.getChildAt(2);
		assertEquals("100%", label.getText().toString());

		zoomIn.performClick();
		// One step in from the starting zoom of 1.0 gives 1.25, and the label shows it as 125%.
		assertEquals(1.25f, viewport.getZoom(), 0.001f);
		assertEquals("125%", label.getText().toString());

		zoomOut.performClick();
		zoomOut.performClick();
		// Two steps out from 1.25 pass through 1.0 and end at 0.75.
		assertEquals(0.75f, viewport.getZoom(), 0.001f);
		assertEquals("75%", label.getText().toString());

		// a pinch to 1.6 goes up to the next step, 2.0
		viewport.setZoom(1.6f);
		// Stepping in from a zoom that lies between steps lands on the next step above it, not on
		// the set value plus one step.
		zoomIn.performClick();
		assertEquals(2.0f, viewport.getZoom(), 0.001f);
	}
}
