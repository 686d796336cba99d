/*
 * Draws a scaled-down page with a translucent rectangle for the part the viewport shows, and pans
 * the viewport when the map is touched or dragged. Binding hooks the note's page-change event and
 * the viewport's pre-draw pass. Both lead to refresh, which caches the visible rectangle and the
 * page size, decides visibility and invalidates. onMeasure and onDraw use only those cached
 * values, so the map keeps the page's aspect ratio with its longer side at 110 dp. unbind detaches
 * both hooks.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtUserDefaults;

/**
 * 位置マップ: 頁全体の縮図と、いま画面に見えている範囲の枠。マップをなぞるとその場所へ送る。
 * 頁が画面に収まらないときだけ出す。設定 DungeonMapState (出すか)、DungeonMapPos (16 なら右上、他は右下)。
 */
public class UiDungeonMapView extends android.view.View implements ViewTreeObserver.OnPreDrawListener {
	private static final float MAP_SIZE_DP = 110;

	private DfNoteController _sheet = null;
	private Viewport _viewport = null;
	private final Paint _pagePaint = new Paint();
	private final Paint _framePaint = new Paint();
	private final Paint _borderPaint = new Paint();
	// 前に描いたときの状態 (変わったら描き直す)
	private final RectF _lastVisible = new RectF();
	/**
	 * These are -1 before the first refresh, so the first pre-draw always counts as a change.
	 */
	private float _lastPageW = -1, _lastPageH = -1;

	private final ICmEventHandler<PageEventContext> _onPageChanged = new ICmEventHandler<PageEventContext>() {
		@Override
		public void invoke(PageEventContext arg) {
			// refresh changes view state, so it is run through the UI-thread task helper whatever
			// thread raised the event.
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	};

	public UiDungeonMapView(Context context) {
		super(context);
		_pagePaint.setColor(0xFFFFFFFF);
		_borderPaint.setColor(0xFF607D8B);
		_borderPaint.setStyle(Paint.Style.STROKE);
		_borderPaint.setStrokeWidth(CmUtils.dipToPx(1));
		_framePaint.setColor(0x661E88E5);
		setVisibility(GONE);
	}

	/** 位置を示すノート */
	public void bind(DfNoteController sheet) {
		// Any earlier note is detached first, so binding again never leaves two sets of hooks.
		// sheet must not be null.
		unbind();
		_sheet = sheet;
		_viewport = sheet.getViewport();
		sheet.onPageChangedEventListener.add(this, _onPageChanged);
		if (_viewport != null) {
			// The pre-draw hook catches scrolls and zooms that raise no page event.
			_viewport.getViewTreeObserver().addOnPreDrawListener(this);
		}
		refresh();
	}

	public void unbind() {
		if (_sheet != null) {
			_sheet.onPageChangedEventListener.remove(this);
		}
		if (_viewport != null) {
			_viewport.getViewTreeObserver().removeOnPreDrawListener(this);
		}
		_sheet = null;
		_viewport = null;
		setVisibility(GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Placement is applied only under a RelativeLayout and is read once per attach, so a
		// changed position setting takes effect the next time the view is attached.
		if (getParent() instanceof RelativeLayout) {
			// Only a value of exactly 16 means top. Both margins are set, so whichever edge is
			// aligned gets 96 dp at the top or 64 dp at the bottom.
			boolean top = NtUserDefaults.getInstance().getIntValue("DungeonMapPos", 0) == 16;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(top ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
			int margin = (int)CmUtils.dipToPx(top ? 96 : 64);
			lp.rightMargin = (int)CmUtils.dipToPx(8);
			lp.topMargin = margin;
			lp.bottomMargin = margin;
			setLayoutParams(lp);
		}
	}

	@Override
	public boolean onPreDraw() {
		// ビューポートが描き直されるとき、位置が変わっていればマップも描き直す
		if (_viewport != null) {
			RectF visible = visibleRect();
			if (!visible.equals(_lastVisible) || pageWidth() != _lastPageW || pageHeight() != _lastPageH) {
				refresh();
			}
		}
		// Returning true lets the viewport's draw go ahead.
		return true;
	}

	private float pageWidth() {
		return _viewport.getStage().getWidth();
	}

	private float pageHeight() {
		return _viewport.getStage().getHeight();
	}

	/** 見えている範囲 (頁の座標) */
	private RectF visibleRect() {
		// The offset is in zoomed pixels, so dividing by zoom gives page units. Example: zoom 2,
		// offset (400, 0) and an 800x600 viewport give (200, 0)-(600, 300).
		float zoom = _viewport.getZoom();
		PointF offset = _viewport.getContentOffset();
		return new RectF(offset.x / zoom, offset.y / zoom,
				(offset.x + _viewport.getWidth()) / zoom, (offset.y + _viewport.getHeight()) / zoom);
	}

	/** 頁が見えている範囲に収まっていないときだけ出して、描き直す */
	private void refresh() {
		if (_viewport == null) {
			return;
		}
		_lastVisible.set(visibleRect());
		_lastPageW = pageWidth();
		_lastPageH = pageHeight();
		boolean enabled = NtUserDefaults.getInstance().getBoolValue("DungeonMapState", true);
		// A page with no size counts as fitting, so the map hides. Otherwise the page fits only
		// when the visible rectangle covers all four of its edges.
		boolean fits = _lastPageW <= 0 || _lastPageH <= 0
				|| (_lastVisible.left <= 0 && _lastVisible.top <= 0 && _lastVisible.right >= _lastPageW && _lastVisible.bottom >= _lastPageH);
		int visibility = (enabled && !fits) ? VISIBLE : GONE;
		// Layout is requested only when visibility flips. Otherwise invalidate alone repaints the
		// frame.
		if (getVisibility() != visibility) {
			setVisibility(visibility);
			requestLayout();
		}
		invalidate();
	}

	/** マップ上の倍率 (頁の座標 → マップの px) */
	private float mapScale() {
		float size = CmUtils.dipToPx(MAP_SIZE_DP);
		// The longer page side maps to 110 dp. Example: with 110 dp = 330 px, a 2000x1000 page
		// gives a scale of 0.165 and a 330x165 map.
		return size / Math.max(_lastPageW, _lastPageH);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (_viewport == null || _lastPageW <= 0 || _lastPageH <= 0) {
			setMeasuredDimension(0, 0);
			return;
		}
		float scale = mapScale();
		// The floor of 1 keeps a very thin page from measuring as zero.
		setMeasuredDimension(Math.max(1, Math.round(_lastPageW * scale)), Math.max(1, Math.round(_lastPageH * scale)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_viewport == null || _lastPageW <= 0) {
			return;
		}
		float scale = mapScale();
		// The white page is drawn first, then its outline, then the translucent visible-area frame
		// on top.
		canvas.drawRect(0, 0, getWidth(), getHeight(), _pagePaint);
		canvas.drawRect(0, 0, getWidth(), getHeight(), _borderPaint);
		RectF v = new RectF(_lastVisible.left * scale, _lastVisible.top * scale, _lastVisible.right * scale, _lastVisible.bottom * scale);
		canvas.drawRect(v, _framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_viewport == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// 触った点が画面の中央に来るように送る
			float scale = mapScale();
			float zoom = _viewport.getZoom();
			// This reverses the drawing: map x divided by scale gives page units, times zoom gives
			// content pixels, and subtracting half the viewport width puts the touched point at
			// the center. Example: scale 0.165, zoom 1, touch x 33 and width 800 give 200 - 400 =
			// -200.
			float x = event.getX() / scale * zoom - _viewport.getWidth() / 2f;
			float y = event.getY() / scale * zoom - _viewport.getHeight() / 2f;
			_viewport.setContentOffset(new PointF(x, y));
			refresh();
			return true;
		default:
			// Every other action is consumed too, so the whole gesture stays with the map.
			return true;
		}
	}
}
