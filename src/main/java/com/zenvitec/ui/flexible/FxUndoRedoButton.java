/*
 * One bar button that stands for both undo and redo: its image carries both words, and a click
 * hands the button itself to FxManager.onClick. notifyEnableCommand keeps it enabled while either
 * command is available. setSize fixes the measured size, and setButtonImage builds the backgrounds
 * for each state.
 */
package com.zenvitec.ui.flexible;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.zenvitec.nt.NtCommand;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

/**
 * スマートフォンのバーの「元に戻す／やり直し」ボタン。
 * 押すと FxManager が元に戻す・やり直しのメニューを開く。
 * どちらかが使えるうちは使用可。
 */
public class FxUndoRedoButton extends View implements View.OnClickListener {

	/**
	 * An alpha of 80 out of 255 lays a light purple over the button image.
	 */
	static final int SHARE_TINT = Color.argb(80, 123, 31, 162);	// 共有中は紫がかる
	/**
	 * A half-transparent white laid over the normal image marks the pressed state.
	 */
	static final int PUSH_TINT = Color.argb(127, 255, 255, 255);

	private final FxManager _fxmanager;
	private int _width;
	private int _height;
	/**
	 * Both start true, so the button is usable until a command reports otherwise.
	 */
	private boolean _undoEnabled = true;
	private boolean _redoEnabled = true;

	public FxUndoRedoButton(Activity activity, FxManager fxmanager) {
		super(activity);
		_fxmanager = fxmanager;
		setOnClickListener(this);
	}

	public void setSize(int w, int h) {
		_width = w;
		_height = h;
		requestLayout();
	}

	/** 通常／押下／使用不可の画像を resid から作り、「元に戻す」「やり直し」の語を書く。share なら共有中の色を重ねる */
	public void setButtonImage(int resid, int w, int h, boolean share) {
		// The pressed image is made from n after the share tint, so it keeps the shared color too.
		Bitmap n = HoverCm.makeImage(w, h, resid);
		HoverCm.drawTitle(new Canvas(n), w, h, FxManagerDef.getTitleText(FxId.FXUIID_UNDO) + " " + FxManagerDef.getTitleText(FxId.FXUIID_REDO));
		if (share) {
			n = HoverCm.makePushImage(n, SHARE_TINT);
		}
		Bitmap p = HoverCm.makePushImage(n, PUSH_TINT);
		StateListDrawable bk = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so pressed-and-enabled must
		// come before enabled. The empty set last catches the disabled state with the normal
		// image, which notifyEnableCommand dims through alpha.
		bk.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, new BitmapDrawable(getResources(), p));
		bk.addState(new int[] { android.R.attr.state_enabled }, new BitmapDrawable(getResources(), n));
		bk.addState(new int[] {}, new BitmapDrawable(getResources(), n));
		setBackground(bk);
	}

	public void notifyEnableCommand(NtCommand command, boolean enabled) {
		// Commands other than undo and redo return without changing anything.
		if (command == NtCommand.CMD_UNDO) {
			_undoEnabled = enabled;
		} else if (command == NtCommand.CMD_REDO) {
			_redoEnabled = enabled;
		} else {
			return;
		}
		boolean any = _undoEnabled || _redoEnabled;
		setEnabled(any);
		// Example: with undo off and redo on, the button stays enabled at full alpha; with both
		// off, it is disabled and drawn at half alpha.
		setAlpha(any ? 1.0f : 0.5f);
	}

	@Override
	public void onClick(View v) {
		_fxmanager.onClick(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until setSize has given a width and height above zero, the normal measuring is used.
		if (_width > 0 && _height > 0) {
			setMeasuredDimension(_width, _height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
