/*
 * An image button for the action bar that reports press and release to the hosting screen and,
 * after the long-press delay, shows its content description as a label just below itself.
 * onTouchEvent sets _down and schedules _showHint on an enabled ACTION_DOWN. On up or cancel,
 * release removes that runnable and any label, and reports the release only if a press was
 * reported. The hosting screen is found by casting the Context, so reports and the label are
 * skipped when the Context is not an IActionBarContainer. onDraw paints a title over the image
 * after the normal drawing.
 */
package com.zenvitec.noteanytime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.flexible.FxManagerDef;

/**
 * アクションバーの画像ボタン。押している間は画面 (IActionBarContainer) に押下の表示を頼み、
 * 長押しするとボタンの説明 (contentDescription) をボタンの下に出す (画面のボタン用レイヤに置く)。
 * 画像の上にボタンの語 (タグの FxId の表題、無ければ contentDescription) を書く。
 */
public class ActionBarButton extends ImageView {

	/** ボタンを置く画面 */
	public interface IActionBarContainer {
		/** 押された (pressed) / 離された。anchorPos は押した位置 (ボタンの座標) */
		void setActionBarButtonPressed(View anchorView, PointF anchorPos, boolean pressed);
		/** 説明のラベルを置くレイヤ (無ければ null) */
		ViewGroup getActionBarButtonsLayer();
	}

	/**
	 * Label currently added to the container's layer, or null. showHint adds one only while this
	 * is null, so a button has at most one label up.
	 */
	private TextView _hint = null;
	/**
	 * True from an enabled ACTION_DOWN until the next up or cancel. It stops release from
	 * reporting a release when no press was reported, such as for a touch that began while
	 * disabled.
	 */
	private boolean _down = false;

	/**
	 * Kept as a single instance so removeCallbacks can cancel exactly the delay that was posted.
	 */
	private final Runnable _showHint = new Runnable() {
		@Override
		public void run() {
			showHint();
		}
	};

	public ActionBarButton(Context context) {
		super(context);
		init();
	}

	public ActionBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClickable(true);
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The FxId title has priority; the content description is used only when getTitleText
		// returns null.
		String title = FxManagerDef.getTitleText(getTag());
		HoverCm.drawTitle(canvas, getWidth(), getHeight(), (title != null) ? title : getContentDescription());
	}

	private IActionBarContainer getContainer() {
		Context ctx = getContext();
		return (ctx instanceof IActionBarContainer) ? (IActionBarContainer)ctx : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		IActionBarContainer container = getContainer();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A disabled button neither reports a press nor schedules the label, but the event
			// still reaches super below.
			if (isEnabled()) {
				_down = true;
				if (container != null) {
					container.setActionBarButtonPressed(this, new PointF(event.getX(), event.getY()), true);
				}
				// Fires after the system long-press timeout unless release or onDetachedFromWindow
				// removes it first.
				postDelayed(_showHint, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			release(container, event);
			break;
		default:
			break;
		}
		// Passing the event on keeps ImageView's click and pressed-state handling, so click
		// listeners still fire after the bookkeeping above.
		return super.onTouchEvent(event);
	}

	private void release(IActionBarContainer container, MotionEvent event) {
		// Cancel first, so a pending label cannot appear after the finger is lifted.
		removeCallbacks(_showHint);
		hideHint();
		if (_down) {
			_down = false;
			if (container != null) {
				container.setActionBarButtonPressed(this, new PointF(event.getX(), event.getY()), false);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// A view leaving the window may never get up or cancel, so the pending runnable and any
		// label in the container's layer are dropped here.
		removeCallbacks(_showHint);
		hideHint();
		super.onDetachedFromWindow();
	}

	private void showHint() {
		CharSequence text = getContentDescription();
		IActionBarContainer container = getContainer();
		ViewGroup layer = (container != null) ? container.getActionBarButtonsLayer() : null;
		// Gives up when the press has ended, there is no text, there is no layer, or a label is
		// already shown.
		if (!_down || text == null || text.length() == 0 || layer == null || _hint != null) {
			return;
		}
		_hint = new TextView(getContext());
		_hint.setText(text);
		_hint.setTextColor(Color.WHITE);
		_hint.setBackgroundColor(0xE0263238);
		int pad = (int)CmUtils.dipToPx(6);
		_hint.setPadding(pad, pad / 2, pad, pad / 2);
		// ボタンの下、左端をそろえる (レイヤの座標で)
		int[] me = new int[2];
		int[] base = new int[2];
		// Both positions are window coordinates, so their difference is the button's offset inside
		// the layer. For example, a button at (300, 40) and a layer at (0, 24) with height 48 give
		// leftMargin 300 and topMargin 64.
		getLocationInWindow(me);
		layer.getLocationInWindow(base);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = me[0] - base[0];
		lp.topMargin = me[1] - base[1] + getHeight();
		layer.addView(_hint, lp);
	}

	private void hideHint() {
		if (_hint != null) {
			// Detaches the label only while it still has a parent. The field is cleared either
			// way, so showHint can add a new label.
			ViewGroup parent = (ViewGroup)_hint.getParent();
			if (parent != null) {
				parent.removeView(_hint);
			}
			_hint = null;
		}
	}
}
