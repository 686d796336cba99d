/*
 * Runs a text search over the main note's text units whenever the keyword changes, shows the hit
 * count, and steps through hits with wrapping previous and next buttons that jump to each hit's
 * page. Search state is the hit list plus the current index. Visibility drives the search: hiding
 * clears the word and showing searches again. Page-jump availability, reported through
 * processEnableCommand, turns the step buttons on or off.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.text.UnTextUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * ノートの中のテキスト検索バー (エディタ画面の上に出す)。
 * 語を打つとテキストユニットを探して件数を出し、頁の中の一致を強調させる。前・次でその頁へ移る。
 */
public class NtSearchTextBar extends LinearLayout {
	private final EditText _keyword;
	private final TextView _count;
	private final Button _prev;
	private final Button _next;
	private List<IModel> _hits = new ArrayList<IModel>();
	/**
	 * Index into _hits of the hit being shown, or -1 when there are no hits, which makes the count
	 * read 0/0.
	 */
	private int _index = -1;
	/**
	 * False while the page-jump command is disabled; both step buttons stay off then.
	 */
	private boolean _canJump = true;

	public NtSearchTextBar(Activity activity) {
		super(activity);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0xf0f5f5f5);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		setLayoutParams(lp);

		_keyword = new EditText(activity);
		_keyword.setId(R.id.stb_keyword);
		_keyword.setSingleLine(true);
		_keyword.setHint(R.string.Fx_SHOW_SEARCH_TEXT_BAR);
		_keyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Searches again after every edit, including deletions down to an empty string.
				search(s.toString());
			}
		});
		addView(_keyword, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		_count = new TextView(activity);
		_count.setTextColor(Color.DKGRAY);
		_count.setPadding(8, 0, 8, 0);
		addView(_count);
		_prev = addButton("\u25b2", -1);
		_next = addButton("\u25bc", 1);
		Button close = new Button(activity);
		close.setText("\u00d7");
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding goes through the override below, which clears the search.
				setVisibility(INVISIBLE);
			}
		});
		addView(close);
		updateCount();
	}

	private Button addButton(String label, final int step) {
		Button b = new Button(getContext());
		b.setText(label);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_hits.isEmpty()) {
					// Adding the size before the modulo keeps the index from going negative: with
					// 3 hits at index 0, stepping -1 gives (0-1+3)%3 = 2, the last hit.
					_index = (_index + step + _hits.size()) % _hits.size();
					updateCount();
					showPageOf(_hits.get(_index));
				}
			}
		});
		addView(b);
		return b;
	}

	/** 隠すと検索をやめ、出すと今の語で探し直す */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Skips the search for calls that arrive before the constructor has assigned _keyword.
		if (_keyword != null) {
			search(visibility == VISIBLE ? _keyword.getText().toString() : null);
		}
	}

	/** word でノートのテキストユニットを探し、頁の表示を更新させる */
	void search(String word) {
		// The word is set globally on UnTextUnit, as null when the bar is hidden, so the units
		// repaint their highlights from it.
		UnTextUnit.setSearchWord(word);
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		NtNoteController note = (window != null) ? window.getMainSheet() : null;
		_hits = (note != null && word != null) ? UnTextUnit.searchText(note.getModel(), word) : new ArrayList<IModel>();
		// A new search starts at the first hit without jumping to its page.
		_index = _hits.isEmpty() ? -1 : 0;
		updateCount();
		// Only a ready note's current page is told to redraw its highlights; other pages are not
		// notified here.
		if (note != null && note.isReady()) {
			note.getCurrentPage().broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
		}
	}

	private void updateCount() {
		_count.setText(String.format("%d/%d", _index + 1, _hits.size()));
		_prev.setEnabled(_canJump && !_hits.isEmpty());
		_next.setEnabled(_canJump && !_hits.isEmpty());
	}

	/** hit のある頁を出す */
	private void showPageOf(IModel hit) {
		IModel page = hit;
		// Walks up the model's parents until a page-kind model is found; a hit outside any page
		// leaves page null, and the jump is skipped.
		while (page != null && !NtDocumentTemplate.KIND_PAGE.equals(page.getKind())) {
			page = page.getParent();
		}
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		NtNoteController note = (window != null) ? window.getMainSheet() : null;
		int index = (page != null && note != null) ? note.indexOfPageId(page.getId()) : -1;
		if (index < 0) {
			return;
		}
		CmContext context = new CmContext();
		context.setExtData("index", index);
		window.getCommandManager().execCommand(NtCommand.CMD_PAGE_JUMP, context);
	}

	/** 頁移動が使えないときは前・次を押せなくする。検索バーのコマンドが使えなくなったら隠す */
	public void processEnableCommand(NtCommand command, boolean enabled) {
		if (command == NtCommand.CMD_PAGE_JUMP) {
			_canJump = enabled;
			updateCount();
		} else if (command == NtCommand.CMD_SHOW_SEARCH_TEXT_BAR && !enabled && getVisibility() == VISIBLE) {
			setVisibility(INVISIBLE);
		}
	}

	/** 上のバーが出ていれば (barShown) その下 (topAppBarHeight) に、でなければ上端に置く */
	public void updatePosition(boolean barShown, int topAppBarHeight) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp instanceof MarginLayoutParams) {
			((MarginLayoutParams)lp).topMargin = barShown ? topAppBarHeight : 0;
			setLayoutParams(lp);
		}
	}
}
