/*
 * Base for the right-hand cabinet pane. It keeps the tree item being shown and saves it across
 * recreation. It calls the subclass's showItem when the item changes, on reload, and on every
 * resume. Before any item arrives, it falls back to the folder tree's current folder.
 */
package com.zenvitec.ui.cabinet;

import android.app.Fragment;
import android.os.Bundle;

/**
 * キャビネットの右側 (ツリーで選んだ項目の中身) の画面の基底。
 * 出す項目は update で受け取る。まだ受け取っていなければツリーの今のフォルダを出す。
 */
public abstract class CabinetNodeViewFragment extends Fragment {

	private static final String KEY_ITEM = "CabinetNodeViewFragment.item";

	private CabinetTreeItem _item;

	public CabinetTreeItem getCabinetTreeItem() {
		return _item;
	}

	/** item を出す。reload なら同じ項目でも読み直す */
	public void update(CabinetTreeItem item, boolean reload) {
		// A null item keeps the current one. The same item, compared by unique path, only redraws
		// when reload is true. Before the view exists the item is stored and shown by onResume.
		boolean changed = (item != null) && !item.equals(_item);
		if (item != null) {
			_item = item;
		}
		if ((changed || reload) && (getView() != null) && (_item != null)) {
			showItem(_item);
		}
	}

	/** 今の項目を読み直して出し直す */
	public void reloadAllView() {
		update(_item, true);
	}

	/** item の中身を画面に出す (UI スレッドで) */
	protected abstract void showItem(CabinetTreeItem item);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			_item = (CabinetTreeItem)savedInstanceState.getSerializable(KEY_ITEM);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_item == null) {
			// Still null if the tree has no current folder, in which case showItem receives null.
			_item = FolderTreeViewFragment.getCurrentFolder();
		}
		// エディタから戻ったときなどに変わっているかもしれないので読み直す
		showItem(_item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// CabinetTreeItem is Serializable, so the item survives recreation and is read back in
		// onCreate.
		outState.putSerializable(KEY_ITEM, _item);
	}
}
