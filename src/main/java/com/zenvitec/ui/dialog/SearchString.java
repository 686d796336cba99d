/*
 * Edits the title and body-text search conditions that MainActivity holds. The fields start from
 * MainActivity's current strings. When the shared-drive argument is set, the text field is emptied
 * and disabled. onDone sends the trimmed strings back with the existing tags, and an empty string
 * becomes null.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;

/**
 * 表題・本文の文字でノートを絞り込む条件を入れ、MainActivity に渡す (タグの条件はそのまま)。
 * 共有ドライブのノートは本文で探せないので、本文の欄は使えない。
 */
public class SearchString extends UiDialog {

	private static final String ARG_SHARED_DRIVE = "SearchString.sharedDrive";

	private EditText _title;
	private EditText _text;

	/** 画面の作り直し用 */
	public SearchString() {
	}

	/**
	 * Keeps the flag in the arguments so it survives recreation through the no-argument
	 * constructor.
	 */
	public SearchString(boolean isSharedDrive) {
		Bundle args = new Bundle();
		args.putBoolean(ARG_SHARED_DRIVE, isSharedDrive);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_search_string;
		mTitleId = R.string.SearchString_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		_title = (EditText)dlg.findViewById(R.id.search_title_text);
		_text = (EditText)dlg.findViewById(R.id.search_text_text);
		_title.setText(MainActivity.getSearchTitleString());
		_text.setText(MainActivity.getSearchTextString());
		// Without arguments, as after the no-argument constructor, the text field stays usable.
		boolean sharedDrive = (getArguments() != null) && getArguments().getBoolean(ARG_SHARED_DRIVE);
		_text.setEnabled(!sharedDrive);
		if (sharedDrive) {
			_text.setText(null);
			_text.setHint(R.string.SearchString_Text_NotInDrive);
		}
		// Called after the fields are filled, so whatever it restores replaces those starting
		// values.
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	@Override
	public void onDone(View view) {
		String title = _title.getText().toString().trim();
		// A disabled field counts as empty, so the text condition is cleared.
		String text = _text.isEnabled() ? _text.getText().toString().trim() : "";
		// Empty strings become null, which the search condition takes as no condition; the tags
		// are passed through unchanged.
		MainActivity.setSearchCondition(MainActivity.getSearchTags(),
				title.isEmpty() ? null : title, text.isEmpty() ? null : text, false);
		super.onDone(view);
	}
}
