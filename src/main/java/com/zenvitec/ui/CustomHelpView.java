/*
 * Full-screen overlay that asks the help controller to draw over its whole area, and closes the
 * help when a touch is released on it while visible.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvitec.ui.help.HelpController;

/**
 * ヒントヘルプを重ねて描く画面全体のビュー。
 * 吹き出しは HelpController が描き、案内ページへのボタンは子ビューとして載る。
 * 表示中に吹き出しの外をタップするとヘルプを閉じる。
 */
public class CustomHelpView extends FrameLayout {

	private HelpController _controller;
	private final Rect _rect = new Rect();

	public CustomHelpView(Context context) {
		super(context);
		// A FrameLayout skips onDraw by default, so this is needed for the help drawing to appear.
		setWillNotDraw(false);
	}

	public CustomHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setHelpController(HelpController controller) {
		_controller = controller;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Children draw after onDraw, so buttons appear above the help drawing.
		super.onDraw(canvas);
		if (_controller != null) {
			_rect.set(0, 0, getWidth(), getHeight());
			_controller.drawRect(canvas, _rect);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While visible with a controller, every touch not taken by a child is consumed, so it
		// never reaches the views below.
		if (getVisibility() != VISIBLE || _controller == null) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			_controller.hideHelp();
		}
		return true;
	}
}
