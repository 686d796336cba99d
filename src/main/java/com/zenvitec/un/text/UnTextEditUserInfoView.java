/*
 * Registers itself with the state manager while attached to a window and unregisters on detach, so
 * the manager holds it only while it is on screen. update clears the text for a null unit.
 * Otherwise it formats the unit's current text length with the manager's typed and deleted counts.
 */
package com.zenvitec.un.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

/**
 * テキスト入力の情報 (フォーカスのあるテキストユニットの文字数と、この編集で入力・削除した文字数)。
 * エディタ画面のレイアウトに置く。表示は UnTextUnitStateManager が決める。
 */
public class UnTextEditUserInfoView extends TextView {
	public UnTextEditUserInfoView(Context context) {
		super(context);
	}

	public UnTextEditUserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		UnTextUnitStateManager.sharedInstance().setInfoView(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		UnTextUnitStateManager.sharedInstance().setInfoView(null);
		super.onDetachedFromWindow();
	}

	void update(UnTextUnit unit) {
		if (unit == null) {
			setText(null);
			return;
		}
		UnTextUnitStateManager state = UnTextUnitStateManager.sharedInstance();
		setText(getResources().getString(R.string.TextEditUserInfo_Format, unit.getText().length(),
			state.getTypedCount(), state.getDeletedCount()));
	}
}
