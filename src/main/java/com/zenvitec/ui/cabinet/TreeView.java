/*
 * Shows TreeAdapter rows in a ListView. After startDrag, touch moves go to _dragListener until the
 * finger lifts, and the list scrolls near its top and bottom edges. When the width is unspecified
 * (inside a horizontal scroll), the width is measured from the widest row and cached. A data-set
 * observer on the adapter clears that cache. The adapter must be given through setTreeAdapter,
 * because clicks, cancel handling and measuring use _treeAdapter.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * フォルダツリーの一覧 (TreeAdapter の行を並べる)。
 * startDrag からは、指を離すまで動きを _dragListener (FolderTreeViewFragment) に渡す。
 * 横スクロールの中に置くので、幅は一番広い行に合わせる。
 */
public class TreeView extends ListView {

	public interface OnTreeItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, Object target, int position);
	}

	/**
	 * Set from outside the class. While it is null, touches go to normal ListView handling even
	 * during a drag.
	 */
	FolderTreeViewFragment.TreeViewDragListener _dragListener;

	private TreeAdapter<CabinetTreeItem> _treeAdapter;
	/**
	 * Row where the current drag started, or -1 when no drag is active.
	 */
	private int _dragFrom = -1;
	private int _dragScrollX;
	/**
	 * Cached widest row width; -1 means it must be measured again.
	 */
	private int _contentWidth = -1;

	private final DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Any change to the rows can change the widest row.
			_contentWidth = -1;
		}

		@Override
		public void onInvalidated() {
			_contentWidth = -1;
		}
	};

	public TreeView(Context context) {
		super(context);
	}

	public TreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTreeAdapter(TreeAdapter<CabinetTreeItem> adapter) {
		if (_treeAdapter != null) {
			// Detaches the observer from the old adapter so its changes no longer clear this
			// view's cache.
			_treeAdapter.unregisterDataSetObserver(_observer);
		}
		_treeAdapter = adapter;
		_contentWidth = -1;
		if (adapter != null) {
			adapter.registerDataSetObserver(_observer);
		}
		setAdapter(adapter);
	}

	public void setOnTreeItemClickListener(final OnTreeItemClickListener listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// target is null when position is outside the adapter's rows.
				listener.onItemClick(parent, view, _treeAdapter.getTarget(position), position);
			}
		});
	}

	/**
	 * position の行のドラッグを始める。scrollX は外側の横スクロールの位置 (ドラッグの間はそこに留める)。
	 */
	public void startDrag(MotionEvent event, int position, int scrollX) {
		// event is not used. scrollX is passed to every listener call until the drag ends.
		_dragFrom = position;
		_dragScrollX = scrollX;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// ドラッグが始まったら行ではなく一覧が動きを受け取る
		return (_dragFrom >= 0) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_dragFrom < 0 || _dragListener == null) {
			return super.onTouchEvent(ev);
		}
		int y = (int)ev.getY();
		// pointToPosition gives -1 when y is over no row; the adapter then treats the position as
		// no target.
		int positionTo = pointToPosition((int)ev.getX(), y);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			scrollNearEdge(y);
			// Always a line drag with a null source drive.
			_dragListener.onDuringDrag(_dragFrom, positionTo, _dragScrollX, y, true, null);
			break;
		case MotionEvent.ACTION_UP:
			int from = _dragFrom;
			// Cleared before the listener runs, so the next touches go back to normal ListView
			// handling.
			_dragFrom = -1;
			_dragListener.onStopDrag(from, positionTo, _dragScrollX, y);
			break;
		case MotionEvent.ACTION_CANCEL:
			_dragFrom = -1;
			// A cancel does not call the listener; it only removes the adapter's drop mark.
			_treeAdapter.onStopDrag();
			break;
		default:
			break;
		}
		return true;
	}

	/** 上端・下端の近くでは一覧を送る */
	private void scrollNearEdge(int y) {
		// The edge is a tenth of the height. With a height of 500, y below 50 scrolls up and y
		// above 450 scrolls down, each by FOLDER_TREE_VIEW_HEIGHT over 100 ms.
		int edge = getHeight() / 10;
		if (y < edge) {
			smoothScrollBy(-CabinetDef.FOLDER_TREE_VIEW_HEIGHT, 100);
		} else if (y > getHeight() - edge) {
			smoothScrollBy(CabinetDef.FOLDER_TREE_VIEW_HEIGHT, 100);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 横スクロールの中では幅が決まらない: 一番広い行の幅にする (行が変わるまで覚えておく)
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && _treeAdapter != null) {
			if (_contentWidth < 0) {
				_contentWidth = 0;
				for (int i = 0; i < _treeAdapter.getCount(); i++) {
					// A null parent keeps the adapter from caching these measuring views.
					View row = _treeAdapter.getView(i, null, null);
					row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					_contentWidth = Math.max(_contentWidth, row.getMeasuredWidth());
				}
			}
			// Example: rows 180 and 240 wide with 8 px padding on each side give 256, unless the
			// suggested minimum is larger.
			int width = Math.max(_contentWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
