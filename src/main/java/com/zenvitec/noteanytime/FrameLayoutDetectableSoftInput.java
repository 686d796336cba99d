/*
 * Detects the soft keyboard from this layout's size changes. onSizeChanged keeps the tallest
 * height seen at the current width and treats a drop of at least 100dp below it as the keyboard
 * showing. _softInputVisible always follows that test. The listener is called only when the state
 * changes, only while detection is on and a listener is set, and only later through post.
 */
package com.zenvitec.noteanytime;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * エディタのルートのレイアウト。ウィンドウは adjustResize なので、ソフトキーボードが出ると
 * このビューの高さが縮む。同じ幅で見た一番高い高さより閾値以上低ければ「キーボード表示中」とし、
 * 変わったときにリスナへ知らせる (レイアウトの後に UI スレッドへ投げる)。
 */
public class FrameLayoutDetectableSoftInput extends FrameLayout {

	/** ソフトキーボードの表示・非表示の通知 */
	public interface OnShowHideSoftInputListener {
		void onShowSoftInput();
		void onHideSoftInput();
	}

	/** これより (dp) 低くなればキーボードとみなす */
	private static final float MIN_KEYBOARD_HEIGHT_DP = 100;

	private OnShowHideSoftInputListener _listener = null;
	private boolean _detectable = true;
	private boolean _softInputVisible = false;
	private int _fullHeight = 0;
	private int _fullHeightWidth = 0;

	public FrameLayoutDetectableSoftInput(Context context) {
		super(context);
	}

	public FrameLayoutDetectableSoftInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnShowHideSoftInputListener(OnShowHideSoftInputListener listener) {
		_listener = listener;
	}

	/** false の間は高さが変わっても知らせない (表示状態は追いかける) */
	public void setDetectable(boolean detectable) {
		_detectable = detectable;
	}

	public boolean isSoftInputVisible() {
		return _softInputVisible;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 幅が変われば (回転) 高さの基準を取り直す
		if (w != _fullHeightWidth) {
			// A new width makes the current height the starting reference for that width.
			_fullHeightWidth = w;
			_fullHeight = h;
		}
		_fullHeight = Math.max(_fullHeight, h);
		// For example, at density 3.0 the threshold is 300px, so a full height of 2000 and a
		// current height of 1650 give a 350px drop, which counts as the keyboard showing.
		float threshold = MIN_KEYBOARD_HEIGHT_DP * getResources().getDisplayMetrics().density;
		boolean visible = (_fullHeight - h) >= threshold;
		if (visible == _softInputVisible) {
			return;
		}
		_softInputVisible = visible;
		if (_detectable && _listener != null) {
			// レイアウト中にバーの表示を変えないよう、後で知らせる
			post(new Runnable() {
				@Override
				public void run() {
					// The listener and the state are read when the runnable runs, not when it was
					// posted. A listener cleared in between gets no call.
					OnShowHideSoftInputListener listener = _listener;
					if (listener == null) {
						return;
					}
					if (_softInputVisible) {
						listener.onShowSoftInput();
					} else {
						listener.onHideSoftInput();
					}
				}
			});
		}
	}
}
