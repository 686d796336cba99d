/*
 * Subclasses NtItemList with a list of strings to check the row views and the selection. Pages
 * labels each row with its 1-based position, marks only the second row with MARK_INFO and records
 * picked indexes. The test adds the fragment to an activity and idles the looper so its view
 * exists, then sets three items and reads rows from the ListView. In normal mode a tap reports a
 * pick and sets the selected index; after the first child is clicked, taps only mark rows.
 */
package com.zenvitec.nt.itemlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page/jump list shows its rows, reports the picked row, and keeps marked rows in multi-select. */
@RunWith(RobolectricTestRunner.class)
public class NtItemListTest {
	public static class Pages extends NtItemList<String> {
		/**
		 * Filled by onItemPicked, so it holds only taps that counted as picks.
		 */
		final List<Integer> picked = new ArrayList<Integer>();

		@Override
		protected String getItemLabel(int index, String item) {
			// For example, index 1 with "notes" gives "2: notes".
			return (index + 1) + ": " + item;
		}
		@Override
		protected Bitmap getItemImage(int index, String item) {
			return null;
		}
		@Override
		protected int getItemMarks(int index, String item) {
			return index == 1 ? MARK_INFO : 0;
		}
		@Override
		protected void onItemPicked(int index) {
			picked.add(index);
		}
		@Override
		protected void addActions(LinearLayout actions) {
		}
	}

	@Test
	public void showsThePagesAndReportsThePickedOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		container.setId(View.generateViewId());
		activity.setContentView(container);
		Pages list = new Pages();
		activity.getFragmentManager().beginTransaction().add(container.getId(), list).commit();
		// Idling commits the transaction and creates the fragment's view before setItems and
		// getView are used.
		shadowOf(Looper.getMainLooper()).idle();
		list.setItems(Arrays.asList("cover", "notes", "summary"), 0);

		// The fragment's second child is the ListView of rows.
		ListView rows = (ListView)((ViewGroup)list.getView()).getChildAt(1);
		assertEquals(3, rows.getAdapter().getCount());
		// A null convert view makes the adapter build a new row. Its child 1 holds the label and
		// child 2 shows the mark.
		LinearLayout second = (LinearLayout)rows.getAdapter().getView(1, null, rows);
		assertEquals("2: notes", ((TextView)second.getChildAt(1)).getText().toString());
		assertEquals(View.VISIBLE, second.getChildAt(2).getVisibility());

		rows.performItemClick(second, 1, 1);
		assertEquals("[1]", list.picked.toString());
		assertEquals(1, list.getSelectedIndex());

		// multi-select: taps mark rows instead of picking them
		((ViewGroup)list.getView()).getChildAt(0).performClick();
		// Taps on rows 2 then 0 come back as [0, 2], in index order, and add nothing to picked.
		rows.performItemClick(null, 2, 2);
		rows.performItemClick(null, 0, 0);
		assertEquals("[0, 2]", list.getSelectedItemIndexes().toString());
		assertEquals("[1]", list.picked.toString());
	}
}
