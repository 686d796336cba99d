/*
 * A plain view that feeds its touches to a GestureDetector built from the listener given to
 * setOnGestureListener. Without a listener it behaves like any view.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * フォルダツリーと一覧の間の仕切り。横のフリックを setOnGestureListener の相手に渡す。
 */
public class CabinetSeparatorView extends View {

	private GestureDetector _detector;

	public CabinetSeparatorView(Context context) {
		super(context);
	}

	public CabinetSeparatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
		// Passing null removes the detector, so touches go back to the default handling.
		_detector = (listener != null) ? new GestureDetector(getContext(), listener) : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_detector != null) {
			_detector.onTouchEvent(event);
			// 押し始めを受け取らないと続くフリックが届かない
			return true;
		}
		return super.onTouchEvent(event);
	}
}
