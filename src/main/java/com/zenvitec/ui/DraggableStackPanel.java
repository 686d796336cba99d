/*
 * Keeps an ordered list of HistoryTab views laid out left to right on a FrameLayout by setting
 * each one's left margin. A long press marks a tab as dragging, but only when there is more than
 * one tab. A shared touch listener records the raw x on each down, shifts the dragged tab by
 * translation, and on release calls drop, which picks the target slot from the tab's centre and
 * reorders the list. insertChild and removeChild attach or detach both listeners and lay the tabs
 * out again.
 */
package com.zenvitec.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * FrameLayout の子 (HistoryTab) を左から順に並べるパネル。長押しした子を横にドラッグして
 * 落とした位置へ動かし、OnItemDropListener に知らせる。
 */
public class DraggableStackPanel implements IDraggableContainer {
	private final FrameLayout _canvas;
	/**
	 * This list's order is the display order; the canvas's own child order can differ after
	 * bringToFront.
	 */
	private final ArrayList<HistoryTab> _children = new ArrayList<HistoryTab>();
	private OnItemDropListener _listener = null;

	// ドラッグ中の子とその開始位置
	private HistoryTab _dragging = null;
	/**
	 * Set on every ACTION_DOWN, before a long press can fire, so the drag offset counts from the
	 * finger's first contact.
	 */
	private float _dragStartRawX = 0;

	private final View.OnLongClickListener _onLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (_dragging == null && _children.size() > 1) {
				_dragging = (HistoryTab)v;
				_dragging.bringToFront();
				_dragging.setAlpha(0.7f);
			}
			// The long press is consumed even when no drag starts.
			return true;
		}
	};

	private final View.OnTouchListener _onTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				_dragStartRawX = event.getRawX();
				// Returning false lets the down still reach the tab's own click and long-press
				// handling.
				return false;
			}
			if (v != _dragging) {
				return false;
			}
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				v.setTranslationX(event.getRawX() - _dragStartRawX);
				return true;
			case MotionEvent.ACTION_UP:
				drop(event.getRawX() - _dragStartRawX);
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture drops at zero offset, which puts the tab back in its own
				// slot.
				drop(0);
				return true;
			default:
				return true;
			}
		}
	};

	public DraggableStackPanel(FrameLayout canvas) {
		_canvas = canvas;
	}

	@Override
	public View asView() {
		return _canvas;
	}

	@Override
	public boolean isDragging() {
		return _dragging != null;
	}

	@Override
	public void setOnItemDropListener(OnItemDropListener listener) {
		_listener = listener;
	}

	public int getChildCount() {
		return _children.size();
	}

	/** 範囲外なら null */
	public Object getChildAt(int index) {
		return (index >= 0 && index < _children.size()) ? _children.get(index) : null;
	}

	public void addChild(HistoryTab child) {
		insertChild(_children.size(), child);
	}

	public void insertChild(int index, HistoryTab child) {
		// Out-of-range indexes are clamped: -3 becomes 0, and anything past the end appends.
		index = Math.max(0, Math.min(index, _children.size()));
		_children.add(index, child);
		child.setOnLongClickListener(_onLongClick);
		child.setOnTouchListener(_onTouch);
		_canvas.addView(child);
		relayout();
	}

	public void removeChild(int index) {
		if (index < 0 || index >= _children.size()) {
			return;
		}
		HistoryTab child = _children.remove(index);
		if (child == _dragging) {
			_dragging = null;
		}
		child.setOnLongClickListener(null);
		child.setOnTouchListener(null);
		_canvas.removeView(child);
		relayout();
	}

	public void moveChild(int from, int to) {
		if (from < 0 || from >= _children.size() || to < 0 || to >= _children.size() || from == to) {
			return;
		}
		// e.g. [A, B, C] with moveChild(0, 2): removing A gives [B, C], and inserting at 2 gives
		// [B, C, A].
		_children.add(to, _children.remove(from));
		relayout();
	}

	/** ドラッグを終える: 動かした距離から落とす位置を決めて並べ替える */
	private void drop(float dx) {
		HistoryTab child = _dragging;
		_dragging = null;
		child.setTranslationX(0);
		child.setAlpha(1f);
		int from = _children.indexOf(child);
		// e.g. three 100-wide slots, dragging from 0 with dx 160: centre 0 + 160 + 50 = 210 passes
		// slot ends 100 and 200, so to becomes 2.
		float center = left(from) + dx + slotWidth(child) / 2f;
		int to = 0;
		// The loop stops at the last index, so a centre beyond every slot still lands on a valid
		// position.
		while (to < _children.size() - 1 && center > left(to) + slotWidth(_children.get(to))) {
			to++;
		}
		// from is -1 only when the tab is no longer in the list; then the tabs are just laid out
		// again.
		if (from >= 0 && to != from) {
			moveChild(from, to);
			if (_listener != null) {
				_listener.onItemMoved(child, from, to);
			}
		} else {
			// relayout restores every tab's margin in the unchanged order.
			relayout();
		}
	}

	private static int slotWidth(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		// A fixed width from the layout params is preferred; otherwise the laid-out width is used,
		// which is 0 before the first layout.
		int width = (lp != null && lp.width > 0) ? lp.width : child.getWidth();
		// Only the right margin counts as spacing, because relayout overwrites the left margin.
		int margin = (lp instanceof ViewGroup.MarginLayoutParams) ? ((ViewGroup.MarginLayoutParams)lp).rightMargin : 0;
		return width + margin;
	}

	/** index 番目の子の左端 */
	private int left(int index) {
		int x = 0;
		for (int i = 0; i < index && i < _children.size(); i++) {
			x += slotWidth(_children.get(i));
		}
		return x;
	}

	/** 並び順に左から置く */
	private void relayout() {
		int x = 0;
		for (HistoryTab child : _children) {
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Existing FrameLayout params are reused; any other params are replaced, keeping their
			// width.
			FrameLayout.LayoutParams flp = (lp instanceof FrameLayout.LayoutParams) ? (FrameLayout.LayoutParams)lp
					: new FrameLayout.LayoutParams(lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			flp.leftMargin = x;
			child.setLayoutParams(flp);
			x += slotWidth(child);
		}
	}
}
