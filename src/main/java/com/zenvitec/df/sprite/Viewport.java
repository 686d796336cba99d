/*
 * Hosts a Stage on one Layer and turns touches into scrolling, pinch zoom and page turns. The
 * content offset is the stage point at the view's top-left. It is clamped to the stage size times
 * zoom plus the scrollable margins. Zoom is the stage's own scale, kept within 0.1..10. Any stage
 * invalidation ends in requestPaint, which either paints at once or posts one delayed paint. Layer
 * then calls paintStage to draw with the offset applied.
 */
package com.zenvitec.df.sprite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Random;

/**
 * Stage を表示するビュー。Layer (描画面) を1枚持つ。
 * 内容のオフセット (ビューの左上に来るステージ座標) でスクロールし、ステージの倍率でズームする。
 * 1本指のドラッグ (dragThreshold を越えてから) でスクロール、2本指でズームとスクロール。
 * ドラッグの終わりに横方向へ内容の端を panThreshold より越えて引いていれば、頁めくりを仲介者に頼む。
 * 入力を先に取りたいもの (ペンなど) は setOnTouchListener で受ける。
 */
public class Viewport extends FrameLayout {
	/** 頁めくりの仲介者 */
	public interface ITurnOverMediator {
		/** forward なら次の頁、でなければ前の頁へ。めくったら true */
		boolean turnOver(boolean forward);
	}

	private static final float MIN_ZOOM = 0.1f;
	private static final float MAX_ZOOM = 10f;

	private final Stage _stage;
	private final Layer _layer;
	private final PointF _contentOffset = new PointF();
	private float _dragThreshold = 8;
	private float _panThreshold = 32;
	private float _marginLeft = 0, _marginTop = 0, _marginRight = 0, _marginBottom = 0;
	private int _minPaintInterval = 0;
	private long _lastPaintTime = 0;
	private boolean _paintPosted = false;
	private ITurnOverMediator _turnOverMediator = null;
	/**
	 * Test sprite added by entanglement while it is shown, otherwise null.
	 */
	private Sprite _entanglement = null;

	// タッチの状態
	private final PointF _touchStart = new PointF();
	/**
	 * Content offset when the finger went down; drag offsets are measured from it.
	 */
	private final PointF _offsetAtStart = new PointF();
	private boolean _dragging = false;
	/**
	 * Requested minus clamped horizontal offset during a drag; positive means the content was
	 * pulled past its right end.
	 */
	private float _overscrollX = 0;
	private float _pinchDistance = 0;
	private float _pinchZoom = 1;
	/**
	 * Sprite point under the pinch centre; a non-null value marks a pinch until the gesture ends.
	 */
	private PointF _pinchSpritePoint = null;

	private final Runnable _paintRunnable = new Runnable() {
		@Override
		public void run() {
			// Cleared before painting so paint requests made during this paint post a new one.
			_paintPosted = false;
			_layer.paint();
		}
	};

	public Viewport(Context context) {
		super(context);
		_stage = new Stage(this);
		_layer = new Layer(context, this);
		addView(_layer.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public Stage getStage() {
		return _stage;
	}

	/** ビューの左上に来るステージ座標 (写し) */
	public PointF getContentOffset() {
		return new PointF(_contentOffset.x, _contentOffset.y);
	}

	/** スクロールできる範囲に収めて設定する */
	public void setContentOffset(PointF offset) {
		_contentOffset.set(clampX(offset.x), clampY(offset.y));
		requestPaint();
	}

	public float getZoom() {
		return _stage.getScaleX();
	}

	/** ズームを変える。ビューの左上のスプライト座標は変えない */
	public void setZoom(float zoom) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		// Example with the stage at the origin: offset (100, 50) at zoom 1 is sprite (100, 50),
		// and zoom 2 then gives offset (200, 100), keeping that point at the top-left before
		// clamping.
		PointF topLeft = _stage.stageToSprite(_contentOffset);
		_stage.setScale(zoom, zoom);
		setContentOffset(new PointF(topLeft.x * zoom, topLeft.y * zoom));
	}

	/** この距離 (px) 動くまではドラッグにしない */
	public void setDragThreshold(float threshold) {
		_dragThreshold = threshold;
	}

	/** 内容の端をこの距離 (px) より越えて引くと頁めくり */
	public void setPanThreshold(float threshold) {
		_panThreshold = threshold;
	}

	/** 内容の外へスクロールできる幅 (px) */
	public void setScrollableMargin(float left, float top, float right, float bottom) {
		_marginLeft = left;
		_marginTop = top;
		_marginRight = right;
		_marginBottom = bottom;
	}

	/** 描き直しの最短間隔 (ms、0 なら制限なし) */
	public void setMinPaintInterval(int interval) {
		_minPaintInterval = interval;
	}

	public void setTurnOverMediator(ITurnOverMediator mediator) {
		_turnOverMediator = mediator;
	}

	private float clampX(float x) {
		float min = -_marginLeft;
		// Example: stage width 1000 at zoom 2, no margins and a view 800 wide allow 0..1200; with
		// no margins, content narrower than the view pins the offset at 0.
		float max = Math.max(min, _stage.getWidth() * getZoom() + _marginRight - getWidth());
		return Math.max(min, Math.min(max, x));
	}

	private float clampY(float y) {
		float min = -_marginTop;
		float max = Math.max(min, _stage.getHeight() * getZoom() + _marginBottom - getHeight());
		return Math.max(min, Math.min(max, y));
	}

	/**
	 * 描き直しを求める (どのスレッドからでもよい)。前の描画から最短間隔が経っていなければ待つ。
	 */
	public void requestPaint() {
		long wait;
		// The flag is tested and set under the lock so concurrent callers leave at most one paint
		// pending.
		synchronized (_paintRunnable) {
			if (_paintPosted) {
				return;
			}
			// Example: interval 33, last paint at 100 ms and now 110 ms give a 23 ms wait, so the
			// paint is posted for later.
			wait = _lastPaintTime + _minPaintInterval - SystemClock.uptimeMillis();
			// Calls made off the main thread are always posted, because Layer.paint must run on
			// the UI thread.
			_paintPosted = wait > 0 || Looper.myLooper() != Looper.getMainLooper();
		}
		if (_paintPosted) {
			postDelayed(_paintRunnable, Math.max(0, wait));
		} else {
			_layer.paint();
		}
	}

	/** Layer から呼ぶ: ステージを canvas に描く */
	void paintStage(Canvas canvas) {
		// Recorded for the minimum-interval check in requestPaint.
		_lastPaintTime = SystemClock.uptimeMillis();
		int save = canvas.save();
		canvas.translate(-_contentOffset.x, -_contentOffset.y);
		_stage.paint(canvas);
		canvas.restoreToCount(save);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Re-clamps the current offset, since the scroll limits depend on the view size.
		setContentOffset(_contentOffset);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_touchStart.set(ev.getX(), ev.getY());
			_offsetAtStart.set(_contentOffset);
			_dragging = false;
			_overscrollX = 0;
			_pinchSpritePoint = null;
			// Returning true claims the gesture so later MOVE and UP events arrive here.
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (ev.getPointerCount() == 2) {
				// 2本指: 指の間の点のスプライト座標を指の間に保ってズームする
				_dragging = false;
				// Kept at least 1 so the zoom ratio in MOVE never divides by zero.
				_pinchDistance = Math.max(1, distance(ev));
				_pinchZoom = getZoom();
				// Adding the offset turns the focus into stage coordinates, and stageToSprite then
				// turns it into sprite coordinates.
				_pinchSpritePoint = _stage.stageToSprite(new PointF(focusX(ev) + _contentOffset.x, focusY(ev) + _contentOffset.y));
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (_pinchSpritePoint != null && ev.getPointerCount() >= 2) {
				float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, _pinchZoom * distance(ev) / _pinchDistance));
				_stage.setScale(zoom, zoom);
				// Example: start zoom 1 and fingers spreading from 100 to 200 px give zoom 2;
				// sprite point (300, 200) under focus (150, 100) gives offset (450, 300), keeping
				// that point between the fingers.
				setContentOffset(new PointF(_pinchSpritePoint.x * zoom - focusX(ev), _pinchSpritePoint.y * zoom - focusY(ev)));
			} else if (_pinchSpritePoint == null) {
				float dx = ev.getX() - _touchStart.x;
				float dy = ev.getY() - _touchStart.y;
				// Movement below the threshold never scrolls, so small jitter at touch-down leaves
				// the content still.
				if (!_dragging && Math.hypot(dx, dy) >= _dragThreshold) {
					_dragging = true;
				}
				if (_dragging) {
					float x = _offsetAtStart.x - dx;
					setContentOffset(new PointF(x, _offsetAtStart.y - dy));
					// Example: limit 1200, start offset 1180 and a finger moved 80 px left ask for
					// 1260, which is clamped to 1200 and leaves an overscroll of 60.
					_overscrollX = x - _contentOffset.x;
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			// With the default threshold of 32, that overscroll of 60 turns forward; pulling past
			// the left end gives a negative overscroll and turns back.
			if (_dragging && _turnOverMediator != null && Math.abs(_overscrollX) > _panThreshold) {
				_turnOverMediator.turnOver(_overscrollX > 0);
			}
			_dragging = false;
			_pinchSpritePoint = null;
			return true;
		case MotionEvent.ACTION_CANCEL:
			_dragging = false;
			_pinchSpritePoint = null;
			return true;
		}
		// Other actions go to the default FrameLayout handling.
		return super.onTouchEvent(ev);
	}

	private static float distance(MotionEvent ev) {
		return (float)Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
	}

	private static float focusX(MotionEvent ev) {
		return (ev.getX(0) + ev.getX(1)) / 2;
	}

	private static float focusY(MotionEvent ev) {
		return (ev.getY(0) + ev.getY(1)) / 2;
	}

	/**
	 * 描画の試験: 見えている範囲に乱数の線を絡ませたスプライトを重ねる。もう一度呼ぶと外す。
	 */
	public void entanglement() {
		if (_entanglement != null) {
			_stage.removeChild(_entanglement);
			_entanglement = null;
			return;
		}
		_entanglement = new Sprite();
		Graphics g = _entanglement.getGraphics();
		g.setLineWidth(3);
		// The lines cover the visible area in sprite coordinates, which is the top-left point plus
		// the view size divided by zoom.
		PointF origin = _stage.stageToSprite(_contentOffset);
		float w = getWidth() / getZoom();
		float h = getHeight() / getZoom();
		Random random = new Random();
		for (int i = 0; i < 100; i++) {
			// Each of the 100 lines gets a random hue at full saturation and value.
			g.setLinePaint(new PaintSolid(Color.HSVToColor(new float[] { random.nextInt(360), 1, 1 })));
			g.drawLine(origin.x + random.nextFloat() * w, origin.y + random.nextFloat() * h,
				origin.x + random.nextFloat() * w, origin.y + random.nextFloat() * h);
		}
		_stage.addChild(_entanglement);
	}
}
