/*
 * Extends RadioGroup so choices are read and set by their position among the RadioButton children,
 * skipping any other child views, and so disabling the group also disables each direct child.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 選択肢を並び順の番号で読み書きするラジオグループ。
 * 使用不可にすると中のボタンもすべて使用不可になる。
 */
public class UiRadioGroup extends RadioGroup {

	public UiRadioGroup(Context context) {
		super(context);
	}

	public UiRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 選ばれているボタンの番号 (RadioButton だけを数える)。無ければ -1 */
	public int getCurrentButtonIndex() {
		// Counts only RadioButtons: with children [label, A, B] and B checked the result is 1;
		// with nothing checked no id matches and -1 is returned.
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof RadioButton) {
				if (v.getId() == getCheckedRadioButtonId()) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	/** 番号のボタンを選ぶ。範囲外なら選択を外す */
	public void setCurrentButtonIndex(int index) {
		int n = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof RadioButton) {
				if (n == index) {
					check(v.getId());
					return;
				}
				n++;
			}
		}
		// Reached when index is negative or past the last RadioButton, e.g. -1, so the group ends
		// with nothing checked.
		clearCheck();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}
}
