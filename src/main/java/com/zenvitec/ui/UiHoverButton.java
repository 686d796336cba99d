/*
 * A View button whose size comes from setSize instead of the layout specs, with a caption painted
 * over its background from the title of the FxId in its tag. Until both sizes are positive it
 * measures like a plain View.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.ui.flexible.FxManagerDef;

/**
 * パレット (UiMenuToolLayoutView など) の画像ボタン。大きさは setSize で決め、親がその大きさで並べる。
 * 画像は状態つきの背景 (通常／押下／無効) で持ち、タグの FxId の表題をその上に書く。
 */
public class UiHoverButton extends View {
	private int _layoutWidth = 0;
	private int _layoutHeight = 0;

	public UiHoverButton(Context context) {
		super(context);
		setClickable(true);
	}

	public UiHoverButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/** ボタンの大きさ (px) */
	public void setSize(int width, int height) {
		_layoutWidth = width;
		_layoutHeight = height;
		requestLayout();
	}

	public int get_layoutwidth() {
		return _layoutWidth;
	}

	public int get_layoutheight() {
		return _layoutHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// super draws the state background first, so the caption lands on top of the image. An
		// empty or null title draws nothing.
		HoverCm.drawTitle(canvas, getWidth(), getHeight(), FxManagerDef.getTitleText(getTag()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A fixed size ignores the parent's measure specs entirely.
		if (_layoutWidth > 0 && _layoutHeight > 0) {
			setMeasuredDimension(_layoutWidth, _layoutHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
