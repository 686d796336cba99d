/*
 * Overlays the viewport with a view that forwards every touch to the viewport, so dragging still
 * scrolls, and treats a touch that ends without moving past the touch slop as a tap. A tap is
 * mapped into the active draw unit's coordinates and reported to the listener either as an
 * existing text unit or as a place for a new one, followed by tapped(false).
 */
package com.zenvitec.nt;

import android.app.Fragment;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfDocument;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.UnTextUnit;

/**
 * テキストユニットを置く位置を指定する画面 (Viewport の上に重ねる透明なビュー)。
 * 頁を押すと、そこにあるテキストユニットを知らせるか (tappedInTextUnit)、新しく作る位置を知らせる
 * (createTextUnit)。どちらのあとも tapped(false)。ドラッグは Viewport に渡してスクロールさせる。
 */
public class NtSetTextLocation extends Fragment {
	public interface NtSetTextLocationListener {
		/** 押した位置にテキストユニットがあった。option.location はユニットの座標 */
		void tappedInTextUnit(NtUnitController focusTextUnit, NtFocusOption option);

		/** 押し終えた (isCanceled なら指定をやめた) */
		void tapped(boolean isCanceled);

		/** 押した位置 (描画ユニットの座標) にテキストユニットを作る */
		void createTextUnit(PointF point);
	}

	private NtSetTextLocationListener _listener = null;
	private final PointF _down = new PointF();
	/**
	 * Set once a gesture moves beyond the touch slop or uses a second finger; reset on each new
	 * press.
	 */
	private boolean _dragging = false;

	public NtSetTextLocation() {
	}

	public void setTextLocationListener(NtSetTextLocationListener listener) {
		_listener = listener;
	}

	/** 指定をやめる (リスナーに tapped(true) を知らせる) */
	public void cancel() {
		NtSetTextLocationListener listener = _listener;
		if (listener != null) {
			listener.tapped(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new FrameLayout(inflater.getContext());
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				return onTouchOverlay(v, ev);
			}
		});
		return view;
	}

	private boolean onTouchOverlay(View overlay, MotionEvent ev) {
		DfDocument document = DfDocument.getWindowDocument();
		Viewport viewport = (document != null && document.getOwnerView() != null) ? document.getOwnerView().getViewport() : null;
		if (viewport == null) {
			return false;
		}
		// The event is copied, moved into viewport coordinates, passed on and recycled; the
		// original stays in overlay coordinates for the drag test below.
		PointF p = CmUtils.transformPoint(new PointF(ev.getX(), ev.getY()), overlay, viewport);
		MotionEvent forwarded = MotionEvent.obtain(ev);
		forwarded.setLocation(p.x, p.y);
		viewport.onTouchEvent(forwarded);
		forwarded.recycle();

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_down.set(ev.getX(), ev.getY());
			_dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_POINTER_DOWN:
			float slop = ViewConfiguration.get(overlay.getContext()).getScaledTouchSlop();
			// With a slop of, say, 24 px, a move from (100,100) to (110,120) is about 22 px and
			// still counts as a tap.
			_dragging |= ev.getPointerCount() > 1 || Math.hypot(ev.getX() - _down.x, ev.getY() - _down.y) > slop;
			break;
		case MotionEvent.ACTION_UP:
			if (!_dragging) {
				tappedAt(p);
			}
			break;
		}
		// Consumes every event once a viewport exists, so views under the overlay receive no
		// touches.
		return true;
	}

	/** Viewport の座標 p を押した */
	private void tappedAt(PointF p) {
		NtSetTextLocationListener listener = _listener;
		DrUnUnitController drawUnit = DrUnUnitController.getActive();
		PointF unitPoint = (drawUnit != null) ? drawUnit.viewToUnit(p.x, p.y) : null;
		// Without a listener or an active draw unit the tap is ignored, and tapped is not sent.
		if (listener == null || unitPoint == null) {
			return;
		}
		UnTextUnit unit = drawUnit.findTextUnitAt(unitPoint.x, unitPoint.y);
		if (unit != null) {
			listener.tappedInTextUnit(unit, new NtFocusOption(unitPoint, true));
		} else {
			listener.createTextUnit(unitPoint);
		}
		listener.tapped(false);
	}
}
