package com.zenvitec.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;

import com.zenvitec.lb.LbLibraryContentsManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A library dialog lists the items installed in its library and hands over the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class LibraryGridDialogTest {

	/** 用紙のライブラリを並べ、押された項目を覚える */
	public static class SheetDialog extends LibraryGridDialog {
		final List<Item> selected = new ArrayList<Item>();

		@Override
		protected List<Item> loadItems() {
			return itemsOf(LbLibrarySheetTemplateManager.getInstance());
		}

		@Override
		protected void onItemSelected(Item item) {
			selected.add(item);
		}
	}

	@Test
	public void listsTheInstalledSheetsAndHandsOverTheOneTapped() {
		LbLibrarySheetTemplateManager sheets = LbLibrarySheetTemplateManager.getInstance();
		assertTrue(sheets.setupSystemSheetTemplate(false));
		int installed = sheets.searchItems(LbLibraryContentsManager.META_TYPE_SYSTEM).size();
		assertTrue(installed > 0);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SheetDialog dlg = new SheetDialog();
		dlg.show(activity.getFragmentManager(), "sheets");
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView)dlg.getDialog().findViewById(R.id.library_grid);
		assertEquals(installed, grid.getAdapter().getCount());

		LibraryGridDialog.Item first = (LibraryGridDialog.Item)grid.getAdapter().getItem(0);
		assertTrue(sheets.getLibrarySheetTemplateFile(first.entityId).isFile());
		assertTrue(first.title != null && first.title.length() > 0);
		grid.performItemClick(null, 0, 0);
		assertEquals(first.entityId, dlg.selected.get(0).entityId);
	}
}
