/*
 * Switch used across the app that draws at half opacity while disabled and at full opacity once
 * enabled again, by setting alpha on each setEnabled call.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * アプリ共通のオン／オフ切替。使用不可の間は薄く描く。
 */
public class UiSwitch extends Switch {

	public UiSwitch(Context context) {
		super(context);
	}

	public UiSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1.0f : 0.5f);
	}
}
