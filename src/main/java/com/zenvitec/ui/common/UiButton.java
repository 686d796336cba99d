/*
 * Button that sets its alpha to 1.0 when enabled and 0.5 when disabled on every setEnabled call.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * アプリ共通のボタン。使用不可の間は薄く描く。
 */
public class UiButton extends Button {

	public UiButton(Context context) {
		super(context);
	}

	public UiButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1.0f : 0.5f);
	}
}
