/*
 * Checks that the version row of the about menu draws two texts: the version label, then the
 * product version followed by a second string resource. The view is measured and laid out at its
 * own size, then drawn onto a Canvas that records each drawText call in order.
 */
package com.zenvitec.ui.menu;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The version row of the about menu shows its label and the product version. */
@RunWith(RobolectricTestRunner.class)
public class UiMenuVersionViewTest {
	@Test
	public void drawsTheLabelAndTheProductVersion() {
		UiMenuVersionView view = new UiMenuVersionView(RuntimeEnvironment.getApplication());
		// With UNSPECIFIED specs the view takes its own preferred size, which the layout call then
		// uses as its bounds.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		final List<String> texts = new ArrayList<String>();
		// Only the texts matter, so this Canvas records each string passed to drawText and draws
		// nothing.
		view.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		// The expected list holds two texts in drawing order; the second joins the product version
		// and the label with one space.
		String expected = "[" + CmUtils.loadString(R.string.SystemOption_Version) + ", "
				+ CmUtils.getProductVersion() + " " + CmUtils.loadString(R.string.VersionInfo_label_Kigyo) + "]";
		assertEquals(expected, texts.toString());
	}
}
