/*
 * TextView whose getText returns the shown text as a String, a narrowing of the CharSequence
 * return type, and which draws at half opacity while disabled.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * アプリ共通のラベル。getText は String を返す (書式文字列として読む呼び出し側のため)。
 * 使用不可の間は薄く描く。
 */
public class UiTextView extends TextView {

	public UiTextView(Context context) {
		super(context);
	}

	public UiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String getText() {
		return super.getText().toString();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1.0f : 0.5f);
	}
}
