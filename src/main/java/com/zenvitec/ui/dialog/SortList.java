/*
 * Lets the user pick the note list's sort key and direction with two radio groups. onCreateDialog
 * sets the buttons from MainActivity's current values, and onDone writes the choices back before
 * the base class closes the dialog. The key group's button order must match SORT_KEYS.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiRadioGroup;

/**
 * ノート一覧の並び: キー (更新日時・作成日時・最後に開いた日時・表題) と昇順/降順を選び、MainActivity に渡す。
 */
public class SortList extends UiDialog {

	/** ラジオボタンの並びと同じ順のキー (DmDocumentSearchCondition の並びのキー) */
	static final String[] SORT_KEYS = { "update", "create", "lastaccess", "title" };

	private UiRadioGroup _keyGroup;
	private UiRadioGroup _orderGroup;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_sort_list;
		mTitleId = R.string.SortList_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		_keyGroup = (UiRadioGroup)dlg.findViewById(R.id.sort_list_key);
		_orderGroup = (UiRadioGroup)dlg.findViewById(R.id.sort_list_order);
		// A stored key that is not in SORT_KEYS leaves index 0, which selects "update".
		int key = 0;
		for (int i = 0; i < SORT_KEYS.length; i++) {
			if (SORT_KEYS[i].equals(MainActivity.getNoteListSortKey())) {
				key = i;
			}
		}
		_keyGroup.setCurrentButtonIndex(key);
		// 0 = 新しい順 (降順), 1 = 古い順 (昇順)
		_orderGroup.setCurrentButtonIndex(MainActivity.getNoteListAscending() ? 1 : 0);
		// This runs after the defaults are set, so state saved before a rotation overrides them.
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	@Override
	public void onDone(View view) {
		// Math.max turns a negative button index into 0, so that case falls back to the first key
		// instead of indexing outside the array.
		MainActivity.setNoteListSortKey(SORT_KEYS[Math.max(0, _keyGroup.getCurrentButtonIndex())]);
		MainActivity.setNoteListAscending(_orderGroup.getCurrentButtonIndex() == 1);
		super.onDone(view);
	}
}
