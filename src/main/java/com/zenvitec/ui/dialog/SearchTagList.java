/*
 * Lets the user pick tags for the note filter from a list of names. The constructor turns the
 * given tag objects into unique names stored in the arguments. onCreateDialog shows them as a
 * multiple-choice list, checking those already in MainActivity's tag condition. onDone gathers the
 * checked names in list order and sets them as the new tag condition, keeping the title and text
 * conditions as they are.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * タグでノートを絞り込む: 渡されたタグ (今のフォルダのノートのタグ) から選び、MainActivity に渡す
 * (表題・本文の条件はそのまま)。何も選ばなければタグの条件を外す。
 */
public class SearchTagList extends UiDialog {

	private static final String ARG_TAGS = "SearchTagList.tags";

	private ListView _list;

	/** 画面の作り直し用 */
	public SearchTagList() {
	}

	/** tagInfoList: TdTagInfoBean, SdTagBean またはタグ名 (null は飛ばす) */
	public SearchTagList(ArrayList<Object> tagInfoList) {
		Bundle args = new Bundle();
		// Only the names go into the arguments, so the list survives recreation.
		args.putStringArrayList(ARG_TAGS, tagNames(tagInfoList));
		setArguments(args);
	}

	/** タグの名前の並び (重なりなし) */
	static ArrayList<String> tagNames(List<?> tags) {
		ArrayList<String> names = new ArrayList<String>();
		if (tags != null) {
			for (Object tag : tags) {
				String name = null;
				if (tag instanceof TdTagInfoBean) {
					name = ((TdTagInfoBean)tag).tagName;
				} else if (tag instanceof SdTagBean) {
					name = ((SdTagBean)tag).tagName;
				} else if (tag != null) {
					name = tag.toString();
				}
				if (name != null && !names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_tag_list;
		mTitleId = R.string.SearchTagList_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// The add-tag row of the shared layout has no use here.
		dlg.findViewById(R.id.tag_list_add_row).setVisibility(View.GONE);
		ArrayList<String> names = (getArguments() != null) ? getArguments().getStringArrayList(ARG_TAGS) : null;
		if (names == null) {
			names = new ArrayList<String>();
		}
		((TextView)dlg.findViewById(R.id.tag_list_info)).setText(names.isEmpty() ? R.string.SearchTagList_NoTags : R.string.SearchTagList_Info);
		_list = (ListView)dlg.findViewById(R.id.tag_list_view);
		_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		_list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
		ArrayList<Object> current = MainActivity.getSearchTags();
		// A tag starts checked only when the current tag condition contains that exact name.
		for (int i = 0; i < names.size(); i++) {
			_list.setItemChecked(i, current != null && current.contains(names.get(i)));
		}
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	@Override
	public void onDone(View view) {
		ArrayList<Object> selected = new ArrayList<Object>();
		SparseBooleanArray checked = _list.getCheckedItemPositions();
		// Walks every row rather than the sparse array, so the result keeps the list order.
		for (int i = 0; i < _list.getCount(); i++) {
			if (checked.get(i)) {
				selected.add(_list.getItemAtPosition(i));
			}
		}
		// No checked tag sets the condition to null, clearing it; the title and text conditions
		// are read back and passed unchanged.
		MainActivity.setSearchCondition(selected.isEmpty() ? null : selected,
				MainActivity.getSearchTitleString(), MainActivity.getSearchTextString(), false);
		super.onDone(view);
	}
}
