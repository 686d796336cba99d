/*
 * Dialog for the laser pointer color and thickness. The caller may preset both; the color radio
 * group and seek bar start from those values, their listeners update the fields, and onDone stores
 * them in NtUserDefaults.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiRadioGroup;

/**
 * レーザーポインターの色と太さ。完了でユーザー設定 (LaserPointerColor, LaserPointerThickness) に保存する。
 */
public class LaserPointerStyle extends UiDialog {

	/**
	 * Positions map straight to entries, so this order must match the order of RadioButtons in the
	 * color group.
	 */
	static final int[] COLORS = { 0xFFFF0000, 0xFF00C853, 0xFF2962FF, 0xFFFFD600 };
	static final int MIN_THICKNESS = 2;
	static final int MAX_THICKNESS = 40;

	private int _color = COLORS[0];
	private float _thickness = 10f;
	private TextView _thicknessLabel;

	public void set_color(int color) {
		_color = color;
	}

	public void set_thickness(float thickness) {
		_thickness = thickness;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_laserpointer;
		mTitleId = R.string.LaserPointer_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);

		UiRadioGroup colors = (UiRadioGroup)dlg.findViewById(R.id.laserpointer_color);
		// Exact match against the table; an unlisted color leaves index -1.
		int index = -1;
		for (int i = 0; i < COLORS.length; i++) {
			if (COLORS[i] == _color) {
				index = i;
			}
		}
		// 一覧にない色のときはどれも選ばず、その色のままにする
		colors.setCurrentButtonIndex(index);
		// Clearing the group reports -1, so the guard keeps the current color.
		colors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int i = ((UiRadioGroup)group).getCurrentButtonIndex();
				if (i >= 0) {
					_color = COLORS[i];
				}
			}
		});

		_thicknessLabel = (TextView)dlg.findViewById(R.id.laserpointer_thickness_value);
		SeekBar bar = (SeekBar)dlg.findViewById(R.id.laserpointer_thickness);
		// The bar runs 0 to 38, each step one unit above MIN_THICKNESS.
		bar.setMax(MAX_THICKNESS - MIN_THICKNESS);
		// Clamps then shifts: 10 gives progress 8, 50 gives 38, 1 gives 0. Set before the
		// listener, so a preset fraction such as 10.4 stays until the bar moves.
		bar.setProgress(Math.round(Math.max(MIN_THICKNESS, Math.min(MAX_THICKNESS, _thickness))) - MIN_THICKNESS);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				_thickness = MIN_THICKNESS + progress;
				showThickness();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		showThickness();
		return dlg;
	}

	private void showThickness() {
		_thicknessLabel.setText(String.valueOf(Math.round(_thickness)));
	}

	@Override
	public void onDone(View view) {
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		// The color is saved as an int and the thickness as a float.
		defaults.setValue("LaserPointerColor", _color);
		defaults.setValue("LaserPointerThickness", _thickness);
		super.onDone(view);
	}
}
