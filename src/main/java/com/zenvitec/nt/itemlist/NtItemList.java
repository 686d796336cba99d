/*
 * Base Fragment for the editor's side lists; a subclass supplies the rows, their label, image and
 * marks, and the action buttons. It builds a vertical layout of a Select button, a list and a
 * hidden action bar. Row taps either pick one row through onItemPicked or, in multi-select mode,
 * toggle marks kept in _checked. Subclasses reload rows through setItems, and RowAdapter reads
 * _items, _selectedIndex, _multiSelect and _checked each time it draws a row. updateListMargin
 * keeps the top and bottom margins equal to the heights of the activity's bars.
 */
package com.zenvitec.nt.itemlist;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * エディタの一覧 (頁の一覧、ジャンプの一覧) の土台。T は行の型。
 * 行をタップすると onItemPicked、「選択」で複数選択に入り、行のタップで印を付け外しして
 * 下の操作ボタン (addActions で作る) で印の行を扱う。
 * 一覧は編集画面の左に縦に出し、上下の余白をバーの高さに合わせる。
 */
public abstract class NtItemList<T> extends Fragment {
	/** 行の印: 情報あり */
	protected static final int MARK_INFO = 1;
	/** 行の印: タグ (ジャンプ) あり */
	protected static final int MARK_TAG = 2;

	/**
	 * Row data as last passed to setItems; indexes into this list are the positions used
	 * everywhere else.
	 */
	private final ArrayList<T> _items = new ArrayList<T>();
	/**
	 * Marked row indexes in the order they were tapped, not sorted. It is cleared whenever
	 * multi-select mode is left.
	 */
	private final ArrayList<Integer> _checked = new ArrayList<Integer>();
	/**
	 * Index of the current row, or -1 for none. It is shown as the row's selected state.
	 */
	private int _selectedIndex = -1;
	private boolean _multiSelect = false;
	/**
	 * When false, row taps are ignored. The Select and action buttons are not affected.
	 */
	private boolean _enabled = true;
	/**
	 * -1 means not yet known. updateListMargin then reads the action bar once and caches its
	 * height.
	 */
	private int _topBarHeight = -1;

	private ListView _listView;
	private Button _selectButton;
	private LinearLayout _actions;
	/**
	 * The adapter is created with the fragment, so it outlives view rebuilds. refreshRows can be
	 * called safely even when no view exists.
	 */
	private final RowAdapter _adapter = new RowAdapter();

	//------------------------------------------------------------------------
	// 行の中身 (派生で決める)

	/** 行の文字 */
	protected abstract String getItemLabel(int index, T item);

	/** 行の画像 (無ければ null で、画像は出さない) */
	protected abstract Bitmap getItemImage(int index, T item);

	/** 行の印 (MARK_INFO / MARK_TAG の和) */
	protected abstract int getItemMarks(int index, T item);

	/** 行をタップした (複数選択でないとき) */
	protected abstract void onItemPicked(int index);

	/** 複数選択の操作ボタンを作る */
	protected abstract void addActions(LinearLayout actions);

	//------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is built in code. The select button and action bar wrap their content, and
		// the list takes all the remaining height with weight 1.
		LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(getResources().getColor(R.color.editor_list_background, null));

		_selectButton = makeButton(R.string.Editor_List_Select);
		_selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMultiSelectMode(!_multiSelect);
			}
		});
		root.addView(_selectButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		_listView = new ListView(inflater.getContext());
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClicked(position);
			}
		});
		root.addView(_listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		_actions = new LinearLayout(inflater.getContext());
		_actions.setOrientation(LinearLayout.HORIZONTAL);
		_actions.setVisibility(View.GONE);
		// Subclass buttons are added while the view is built, so each rebuilt view gets a fresh
		// set. The bar stays GONE until setMultiSelectMode(true).
		addActions(_actions);
		root.addView(_actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return root;
	}

	@Override
	public void onDestroyView() {
		// Clearing these references makes setMultiSelectMode, selectItem and onCreateView's
		// listeners skip view work after the view is gone, while the list state is kept.
		_listView = null;
		_selectButton = null;
		_actions = null;
		super.onDestroyView();
	}

	/** 操作ボタン (文字つき) を作る */
	protected Button makeButton(int textId) {
		Button button = new Button(getActivity());
		button.setText(textId);
		button.setAllCaps(false);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		button.setTextColor(getResources().getColor(R.color.editor_bar_text, null));
		button.setBackgroundResource(R.drawable.editor_btn_bg);
		return button;
	}

	/** 操作ボタンを actions に並べる (幅は等分) */
	protected void addAction(LinearLayout actions, int textId, View.OnClickListener listener) {
		Button button = makeButton(textId);
		button.setOnClickListener(listener);
		// Width 0 with weight 1 gives every action button an equal share of the bar, whatever its
		// text.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(2, 2, 2, 2);
		actions.addView(button, lp);
	}

	//------------------------------------------------------------------------
	// 行

	/** 行を入れ替える。selected は今の行 (無ければ -1)。範囲外の印は外す */
	protected void setItems(List<T> items, int selected) {
		_items.clear();
		_items.addAll(items);
		// An out-of-range selected value becomes -1. For example, selected 5 with 5 items leaves
		// no current row.
		_selectedIndex = (selected >= 0 && selected < _items.size()) ? selected : -1;
		// Walks backwards so that removing an entry does not shift entries not yet visited. For
		// example, shrinking to 3 rows turns marks [1,4,3] into [1].
		for (int i = _checked.size() - 1; i >= 0; i--) {
			if (_checked.get(i) >= _items.size()) {
				_checked.remove(i);
			}
		}
		refreshRows();
	}

	protected int getItemCount() {
		return _items.size();
	}

	/** エディタでコマンドを実行する (行のタップと操作ボタンから。使えないコマンドは NtCommandManager が断る) */
	protected static void exec(NtCommand command, CmContext options) {
		// If no editor window exists, the command is dropped without any error.
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window != null) {
			window.getCommandManager().execCommand(command, options);
		}
	}

	/** 行を描き直す (印や画像が変わった) */
	protected void refreshRows() {
		_adapter.notifyDataSetChanged();
	}

	private void onRowClicked(int position) {
		// Also guards against a tap arriving for a position that a concurrent setItems just
		// removed.
		if (!_enabled || position < 0 || position >= _items.size()) {
			return;
		}
		if (_multiSelect) {
			// Boxing the position makes the next call remove(Object). With a plain int it would
			// call remove(int) and delete by list position instead.
			Integer index = Integer.valueOf(position);
			// Toggles the mark: remove returns false when the row was unmarked, so the row is then
			// added.
			if (!_checked.remove(index)) {
				_checked.add(index);
			}
			refreshRows();
		} else {
			// The current row is updated and redrawn before the subclass reacts, so onItemPicked
			// sees the new getSelectedIndex.
			_selectedIndex = position;
			refreshRows();
			onItemPicked(position);
		}
	}

	//------------------------------------------------------------------------
	// 選択

	public int getSelectedIndex() {
		return _selectedIndex;
	}

	/**
	 * index の行を今の行にする。scroll なら見える所まで送る。silent なら印を付けるだけで
	 * onItemPicked を呼ばない (作り直した画面で元の選択を戻すとき)。
	 */
	public void selectItem(int index, boolean scroll, boolean silent) {
		// Out-of-range indexes are ignored entirely, and the previous selection stays.
		if (index < 0 || index >= _items.size()) {
			return;
		}
		_selectedIndex = index;
		refreshRows();
		// Scrolling needs the view. Without it only the stored index changes, and the next draw
		// shows it.
		if (scroll && _listView != null) {
			_listView.setSelection(index);
		}
		if (!silent) {
			onItemPicked(index);
		}
	}

	public boolean isMultiSelectMode() {
		return _multiSelect;
	}

	/** 印の付いた行 (昇順) */
	public ArrayList<Integer> getSelectedItemIndexes() {
		// Returns a sorted copy, so callers can change it freely. For example, taps on 3, then 0,
		// then 2 give [0,2,3].
		ArrayList<Integer> result = new ArrayList<Integer>(_checked);
		Collections.sort(result);
		return result;
	}

	/** 複数選択にして、selections の行に印を付ける (作り直した画面で戻すとき) */
	public void setMultiselections(ArrayList<Integer> selections) {
		_checked.clear();
		if (selections != null) {
			for (Integer i : selections) {
				// Drops nulls, out-of-range indexes and duplicates. For example, [2,2,-1,9] with 5
				// rows keeps [2].
				if (i != null && i >= 0 && i < _items.size() && !_checked.contains(i)) {
					_checked.add(i);
				}
			}
		}
		// Always enters multi-select mode, even when nothing valid was marked.
		setMultiSelectMode(true);
	}

	protected void setMultiSelectMode(boolean multi) {
		_multiSelect = multi;
		// Leaving multi-select mode forgets every mark. Action buttons therefore read
		// getSelectedItemIndexes before switching the mode off.
		if (!multi) {
			_checked.clear();
		}
		if (_selectButton != null) {
			_selectButton.setText(multi ? R.string.Editor_List_Done : R.string.Editor_List_Select);
		}
		if (_actions != null) {
			_actions.setVisibility(multi ? View.VISIBLE : View.GONE);
		}
		refreshRows();
	}

	/** 行のタップを受けるか */
	public void enableView(boolean enabled) {
		_enabled = enabled;
		View view = getView();
		if (view != null) {
			// Only the look changes. Taps are blocked by _enabled in onRowClicked.
			view.setAlpha(enabled ? 1f : 0.5f);
		}
	}

	//------------------------------------------------------------------------
	// 余白

	/** 上のバーの高さが変わった (隠れたら 0) */
	public void handleMenuBarStateChanged(int barHeight) {
		_topBarHeight = barHeight;
		updateListMargin();
	}

	/** 上下の余白を上のバーと下のバー (見えていれば) の高さに合わせる */
	public void updateListMargin() {
		View view = getView();
		Activity activity = getActivity();
		// The margins need both the view and the activity, and layout params that support margins.
		// Otherwise nothing is changed.
		if (view == null || activity == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
			return;
		}
		// The action bar is read only while the height is still unknown. After that, only
		// handleMenuBarStateChanged updates it.
		if (_topBarHeight < 0) {
			View top = activity.findViewById(R.id.actionbar);
			_topBarHeight = (top != null && top.isShown()) ? top.getHeight() : 0;
		}
		View bottom = activity.findViewById(R.id.bottombar);
		// The bottom bar is measured on every call; a hidden or missing bar counts as 0.
		int bottomHeight = (bottom != null && bottom.isShown()) ? bottom.getHeight() : 0;
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		// Layout params are reassigned only when a margin actually differs, which avoids
		// triggering a new layout on every call.
		if (lp.topMargin != _topBarHeight || lp.bottomMargin != bottomHeight) {
			lp.topMargin = _topBarHeight;
			lp.bottomMargin = bottomHeight;
			view.setLayoutParams(lp);
		}
	}

	/** 行を捨てる (画面を閉じるとき) */
	public void destroy() {
		// Clears rows and marks but leaves the multi-select mode and the margins as they were.
		_items.clear();
		_checked.clear();
		_selectedIndex = -1;
		refreshRows();
	}

	//------------------------------------------------------------------------

	private class RowAdapter extends BaseAdapter {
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
			// Row ids are just positions, so an id does not follow an item after setItems reorders
			// it.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows come from makeRow, so their children are fixed: 0 image, 1 label, 2
			// info icon, 3 tag icon.
			LinearLayout row = (LinearLayout)convertView;
			if (row == null) {
				row = makeRow(parent);
			}
			T item = _items.get(position);
			ImageView image = (ImageView)row.getChildAt(0);
			Bitmap bitmap = getItemImage(position, item);
			image.setImageBitmap(bitmap);
			// A row with no image hides the ImageView, so the label starts at the left edge.
			image.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
			((TextView)row.getChildAt(1)).setText(getItemLabel(position, item));
			int marks = getItemMarks(position, item);
			// Each mark icon is shown when its bit is set. For example, marks 3 shows both the
			// info and the tag icon.
			row.getChildAt(2).setVisibility((marks & MARK_INFO) != 0 ? View.VISIBLE : View.GONE);
			row.getChildAt(3).setVisibility((marks & MARK_TAG) != 0 ? View.VISIBLE : View.GONE);
			// The current row uses the selected state and a marked row uses the activated state,
			// so the row background can draw them differently.
			row.setSelected(position == _selectedIndex);
			row.setActivated(_multiSelect && _checked.contains(position));
			return row;
		}

		private LinearLayout makeRow(ViewGroup parent) {
			LinearLayout row = new LinearLayout(parent.getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setBackgroundResource(R.drawable.editor_list_item_bg);
			// Sizes are given in dp and converted to pixels: 6dp padding and a 44dp minimum row
			// height.
			int pad = (int)CmUtils.dipToPx(6);
			row.setPadding(pad, pad, pad, pad);
			row.setMinimumHeight((int)CmUtils.dipToPx(44));

			ImageView image = new ImageView(parent.getContext());
			image.setAdjustViewBounds(true);
			// Thumbnails keep their aspect ratio within 72dp by 96dp.
			image.setMaxHeight((int)CmUtils.dipToPx(96));
			image.setMaxWidth((int)CmUtils.dipToPx(72));
			row.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView label = new TextView(parent.getContext());
			label.setTextColor(getResources().getColor(R.color.editor_list_text, null));
			label.setPadding(pad, 0, pad, 0);
			row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			int size = (int)CmUtils.dipToPx(12);
			ImageView info = new ImageView(parent.getContext());
			info.setImageResource(R.drawable.editor_icon_info);
			row.addView(info, new LinearLayout.LayoutParams(size, size));
			ImageView tag = new ImageView(parent.getContext());
			tag.setImageResource(R.drawable.editor_icon_tag);
			row.addView(tag, new LinearLayout.LayoutParams(size, size));
			return row;
		}
	}
}
