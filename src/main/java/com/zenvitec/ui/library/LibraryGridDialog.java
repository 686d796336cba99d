/*
 * Shared base for the library pickers. onCreateDialog hides the done button and fills the item
 * list from the subclass's loadItems. It shows the list in a grid whose cells hold a thumbnail or
 * fallback icon and a title. A tap hands the tapped Item to the subclass's onItemSelected, which
 * decides what to send and whether to close. The static itemsOf builds items from a content
 * library so subclasses can combine several sources.
 */
package com.zenvitec.ui.library;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.lb.LbLibraryContentsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ライブラリの画面 (部品・用紙・ノート・背景画像) の共通部分: 入っている項目をサムネイルと名前で並べ、
 * 押された項目を onItemSelected に渡す。何を並べ、押されて何をするかは派生クラスが決める。
 */
public abstract class LibraryGridDialog extends UiDialog {

	/** 並べる項目 */
	public static class Item {
		public final String entityId;
		public final String title;
		/** サムネイルのファイル (なければ null) */
		public final String imagePath;
		/** 画像の代わりに見せる絵 (0 ならなし) */
		public final int iconId;

		public Item(String entityId, String title, String imagePath, int iconId) {
			this.entityId = entityId;
			this.title = title;
			this.imagePath = imagePath;
			this.iconId = iconId;
		}
	}

	protected CmContext mCmContext;
	private final List<Item> _items = new ArrayList<Item>();

	public void setCmContext(CmContext context) {
		mCmContext = context;
	}

	/**
	 * A null id leaves the current title id untouched.
	 */
	public void setTitleId(Integer titleId) {
		if (titleId != null) {
			mTitleId = titleId;
		}
	}

	/** 並べる項目 */
	protected abstract List<Item> loadItems();

	/** 項目が押された。閉じるかどうかもここで決める */
	protected abstract void onItemSelected(Item item);

	/** 用紙・ノートテンプレート・背景画像のライブラリにある項目 (system, user, download の順) */
	public static List<Item> itemsOf(LbLibraryContentsManager manager) {
		List<Item> items = new ArrayList<Item>();
		String[] types = { LbLibraryContentsManager.META_TYPE_SYSTEM, LbLibraryContentsManager.META_TYPE_USER, LbLibraryContentsManager.META_TYPE_DOWNLOAD };
		for (String type : types) {
			for (DmLibraryItemMetaData meta : manager.searchItems(type)) {
				// Order follows the types array (system, then user, then download) and the
				// manager's search order within each type. iconId 0 makes the grid fall back to
				// the no-image picture when no thumbnail file exists.
				items.add(new Item(meta.getEntityId(), meta.getName(), manager.getThumbnailPath(meta.getEntityId()), 0));
			}
		}
		return items;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_library_grid;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.findViewById(R.id.ui_dialog_done).setVisibility(View.INVISIBLE);
		// Cleared before reloading so a recreated dialog does not show items twice; the list is
		// read once per dialog creation.
		_items.clear();
		_items.addAll(loadItems());

		GridView grid = (GridView)dlg.findViewById(R.id.library_grid);
		grid.setEmptyView(dlg.findViewById(R.id.library_empty));
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return _items.size();
			}

			@Override
			public Object getItem(int position) {
				return _items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Cells are recycled through convertView, so every field, including the image, is
				// set on each bind.
				View v = (convertView != null) ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.library_grid_item, parent, false);
				Item item = _items.get(position);
				ImageView image = (ImageView)v.findViewById(R.id.library_item_image);
				// The thumbnail is decoded on the calling thread each time a cell binds. A missing
				// or non-file path falls back to iconId, or to the no-image drawable when iconId
				// is 0. A null title is shown as empty text.
				if (item.imagePath != null && new File(item.imagePath).isFile()) {
					image.setImageBitmap(BitmapFactory.decodeFile(item.imagePath));
				} else {
					image.setImageResource(item.iconId != 0 ? item.iconId : R.drawable.library_no_image);
				}
				((TextView)v.findViewById(R.id.library_item_title)).setText(item.title != null ? item.title : "");
				return v;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes _items directly, matching getItem and getItemId.
				onItemSelected(_items.get(position));
			}
		});
		return dlg;
	}
}
