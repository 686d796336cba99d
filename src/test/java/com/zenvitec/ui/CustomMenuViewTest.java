/*
 * Tests CustomMenuView with a two-level menu. ShowContextMenu opens a popup of items anchored to a
 * Rect, and a row built from a sub-list opens a second popup. Clicking a leaf row calls the
 * MenuEventListener with that item's command and options, then the close listener, and hides the
 * view. findRow finds rows by their displayed text, so the test clicks the views that show the
 * labels.
 */
package com.zenvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A menu opened from items: a submenu opens beside it, the chosen item's listener runs and the menu closes. */
@RunWith(RobolectricTestRunner.class)
public class CustomMenuViewTest {
	@Test
	public void choosingAnItemFiresItsListenerAndCloses() {
		// The menu gets 480 by 800 of the activity, and the main looper is idled so layout runs
		// before the menu is shown.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final CustomMenuView menu = new CustomMenuView(activity);
		activity.setContentView(menu, new ViewGroup.LayoutParams(480, 800));
		shadowOf(Looper.getMainLooper()).idle();

		ArrayList<UiMenuItem> sub = new ArrayList<UiMenuItem>();
		// Each item takes a command, an options string and a label resource. Rows are found by
		// label text, so every row needs a different string.
		sub.add(new UiMenuItem(PopupCommand.CABINET_RENAME_DRIVE, "drive", R.string.Fx_CUT));
		sub.add(new UiMenuItem(PopupCommand.CABINET_LEAVE_DRVIE, "drive", R.string.Fx_COPY));
		ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
		items.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER, "folder", R.string.Fx_PASTE));
		// An item built from a list opens that list as a submenu instead of firing a command.
		items.add(new UiMenuItem(sub, R.string.Fx_ORDER_MENU, 0, 0));
		final List<Object> selected = new ArrayList<Object>();
		final List<String> closed = new ArrayList<String>();
		menu.ShowContextMenu(items, new MenuEventListener() {
			@Override
			public void onSelect(View view, Object command, Object options) {
				selected.add(command);
				selected.add(options);
				// The popup's visibility is captured inside onSelect and is expected to be false,
				// so the menu is hidden before the listener runs.
				selected.add(menu.isCurrentPopupVisible());
			}
		}, new MenuCloseEventListener() {
			@Override
			public void onMenuClosed() {
				closed.add("closed");
			}
		}, new Rect(100, 100, 200, 140));
		assertTrue(menu.isCurrentPopupVisible());

		// After this click the view holds two children, the first popup and the submenu.
		findRow(menu, activity.getString(R.string.Fx_ORDER_MENU)).performClick();	// opens the submenu
		assertEquals(2, menu.getChildCount());
		findRow(menu, activity.getString(R.string.Fx_COPY)).performClick();

		// The listener must get the leaf item's command and options, and see no popup visible.
		assertEquals("[CABINET_LEAVE_DRVIE, drive, false]", selected.toString());
		assertEquals("[closed]", closed.toString());
		assertEquals(View.GONE, menu.getVisibility());
		// Once the menu has closed, CloseMenu has nothing left to close and returns false.
		assertFalse(menu.CloseMenu());
	}

	/**
	 * A depth-first search that returns the first TextView whose text equals the label, or null;
	 * the callers click the result directly, so the label must be on screen.
	 */
	private static View findRow(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView)v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				View r = findRow(((ViewGroup)v).getChildAt(i), text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
}
