/*
 * Edits the defaults for new text with three radio groups that map button indexes to FONT_SIZES,
 * LINE_HEIGHTS and COLORS. onCreateDialog selects the button that matches each stored value, and
 * onDone writes the entries at the chosen indexes back to NtUserDefaults under the same keys. Each
 * group's button order must match its array.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiRadioGroup;

/**
 * テキストモードの設定 (システム設定から開く)。
 * 新しいテキストの文字の大きさ・行間・文字色の既定値を NtUserDefaults に保存する。
 */
public class TextSettings extends UiDialog {

	/**
	 * Positions in these arrays are the radio button positions, so reordering an array without
	 * reordering its layout changes what each button saves.
	 */
	static final float[] FONT_SIZES = { 12f, 16f, 24f };
	static final float[] LINE_HEIGHTS = { 1.0f, 1.5f, 2.0f };
	static final int[] COLORS = { 0xFF000000, 0xFF1565C0, 0xFFC62828 };

	private UiRadioGroup mGroupSize;
	private UiRadioGroup mGroupLine;
	private UiRadioGroup mGroupColor;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_textsettings;
		mTitleId = R.string.TextSettings_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		NtUserDefaults def = NtUserDefaults.getInstance();
		mGroupSize = (UiRadioGroup)dlg.findViewById(R.id.group_text_fontsize);
		mGroupLine = (UiRadioGroup)dlg.findViewById(R.id.group_text_lineheight);
		mGroupColor = (UiRadioGroup)dlg.findViewById(R.id.group_text_color);
		// An unset font size defaults to 16 and an unset line height to 1.0. A negative index from
		// indexOf is clamped to 0, which selects the first button rather than the default.
		mGroupSize.setCurrentButtonIndex(Math.max(0, DocumentSettingsBase.indexOf(FONT_SIZES, def.getFloatValue("TextUnitFontSize", FONT_SIZES[1]))));
		mGroupLine.setCurrentButtonIndex(Math.max(0, DocumentSettingsBase.indexOf(LINE_HEIGHTS, def.getFloatValue("TextUnitLineHeight", LINE_HEIGHTS[0]))));
		int color = def.getIntValue("TextUnitFontColor", COLORS[0]);
		int ci = 0;
		// A stored color that is not in COLORS leaves ci at 0, which selects black.
		for (int i = 0; i < COLORS.length; i++) {
			if (COLORS[i] == color) {
				ci = i;
			}
		}
		mGroupColor.setCurrentButtonIndex(ci);
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	@Override
	public void onDone(View view) {
		NtUserDefaults def = NtUserDefaults.getInstance();
		// Each index is clamped to 0 before it is used, so a negative button index saves the first
		// entry instead of indexing outside the array.
		def.setValue("TextUnitFontSize", FONT_SIZES[Math.max(0, mGroupSize.getCurrentButtonIndex())]);
		def.setValue("TextUnitLineHeight", LINE_HEIGHTS[Math.max(0, mGroupLine.getCurrentButtonIndex())]);
		def.setValue("TextUnitFontColor", COLORS[Math.max(0, mGroupColor.getCurrentButtonIndex())]);
		super.onDone(view);
	}
}
