/*
 * A horizontal bar of buttons that edits the text unit that has focus: bold, italic and underline
 * toggles, font size down and up, and a button that cycles the character color. Each click looks
 * up UnTextUnit.getFocusedTextUnit() and does nothing if no unit has focus. The last bar attached
 * to a window is kept in a static field, so that onTextUnitFocusChanged can show or hide it and
 * refresh its buttons on the UI thread.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;
import android.widget.Button;

import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.UnitStyles;

/**
 * テキスト入力の書式バー (太字・斜体・下線、文字を大きく・小さく、文字色)。
 * 編集中のテキストユニットに書式を付ける。エディタ画面のレイアウトに置き、テキストユニットの編集中に出す。
 */
public class NtTextUnitInputStyleBar extends LinearLayout {
	/** ユーザー設定: 書式バーを使う */
	static final String KEY_USE = "TextUnitInputStyleBarEnable";
	/**
	 * The color button cycles through these in order: black, blue, red and green.
	 */
	static final int[] COLORS = { 0xff000000, 0xff1565c0, 0xffc62828, 0xff2e7d32 };
	/**
	 * Each size click changes the font size by this amount.
	 */
	static final float FONT_STEP = 2;

	/**
	 * The bar most recently attached to a window, or null; it is set and cleared only on attach
	 * and detach.
	 */
	private static NtTextUnitInputStyleBar _shown = null;

	private final ToggleButton _bold;
	private final ToggleButton _italic;
	private final ToggleButton _underline;
	private final Button _color;

	public NtTextUnitInputStyleBar(Context context) {
		this(context, null);
	}

	public NtTextUnitInputStyleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		_bold = addToggle("B", Typeface.BOLD, "bold");
		_italic = addToggle("I", Typeface.ITALIC, "italic");
		// Typeface has no underline style, so the U label is drawn plain.
		_underline = addToggle("U", Typeface.NORMAL, "underline");
		// A negative step makes this the shrink button.
		addButton("A-", -FONT_STEP);
		addButton("A+", FONT_STEP);
		_color = new Button(context);
		_color.setText("A");
		_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnTextUnit unit = UnTextUnit.getFocusedTextUnit();
				if (unit != null) {
					UnitStyles styles = new UnitStyles();
					// The next color is the one after the current color's index, wrapping at the
					// end. For example, blue (index 1) becomes red (index 2), green (index 3)
					// becomes black (index 0), and a color not in the table counts as index 0, so
					// it becomes blue.
					styles.charColor = COLORS[(colorIndex(unit) + 1) % COLORS.length];
					unit.applyStyles(styles);
					// This refreshes the color button's text color to the color just applied.
					resetButtonStyle();
				}
			}
		});
		addView(_color);
	}

	private ToggleButton addToggle(String label, int face, final String flag) {
		ToggleButton b = new ToggleButton(getContext());
		b.setText(label);
		b.setTextOn(label);
		b.setTextOff(label);
		b.setTypeface(Typeface.DEFAULT, face);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnTextUnit unit = UnTextUnit.getFocusedTextUnit();
				if (unit != null) {
					// The toggle's own checked state after the click becomes the unit's flag
					// value.
					unit.setFlag(flag, ((ToggleButton)v).isChecked());
				}
			}
		});
		addView(b);
		return b;
	}

	private void addButton(String label, final float step) {
		Button b = new Button(getContext());
		b.setText(label);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnTextUnit unit = UnTextUnit.getFocusedTextUnit();
				if (unit != null) {
					UnitStyles styles = new UnitStyles();
					// The size never goes below 6. For example, 7 minus 2 gives 5, which is raised
					// to 6.
					styles.fontSize = Math.max(6, unit.getFontSize() + step);
					unit.applyStyles(styles);
				}
			}
		});
		addView(b);
	}

	private static int colorIndex(UnTextUnit unit) {
		// A unit with no "charColor" counts as black, which is index 0.
		int color = unit.getModel().getPropertyAsInt("charColor", Color.BLACK);
		for (int i = 0; i < COLORS.length; i++) {
			if (COLORS[i] == color) {
				return i;
			}
		}
		return 0;
	}

	/** 書式バーを出すとき true (ユーザー設定で使い、テキストユニットを編集している) */
	public static boolean beTextUnitInputStyleBarShown() {
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// If the user defaults are not initialized yet, the bar is treated as enabled.
		boolean use = ud == null || ud.getBoolValue(KEY_USE, true);
		return use && UnTextUnit.getFocusedTextUnit() != null;
	}

	/** ボタンの状態を編集中のテキストユニットの書式に合わせる */
	public void resetButtonStyle() {
		UnTextUnit unit = UnTextUnit.getFocusedTextUnit();
		boolean enabled = unit != null;
		_bold.setEnabled(enabled);
		_italic.setEnabled(enabled);
		_underline.setEnabled(enabled);
		_color.setEnabled(enabled);
		if (unit != null) {
			_bold.setChecked(unit.getFlag("bold"));
			_italic.setChecked(unit.getFlag("italic"));
			_underline.setChecked(unit.getFlag("underline"));
			_color.setTextColor(COLORS[colorIndex(unit)]);
		}
	}

	/** UnTextUnit から: 編集するユニットが変わった。画面にあるバーを出し入れする */
	public static void onTextUnitFocusChanged() {
		// The static field is copied to a final local so the posted Runnable uses the bar as it is
		// now, and posting runs the update on the bar's UI thread.
		final NtTextUnitInputStyleBar bar = _shown;
		if (bar != null) {
			bar.post(new Runnable() {
				@Override
				public void run() {
					// The bar is hidden when the user setting is off or no text unit has focus.
					bar.setVisibility(beTextUnitInputStyleBarShown() ? VISIBLE : GONE);
					bar.resetButtonStyle();
				}
			});
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A newer bar replaces an older one, so focus changes reach only the last one attached.
		_shown = this;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The field is cleared only if it still points to this bar, so detaching an old bar does
		// not unhook a newer one.
		if (_shown == this) {
			_shown = null;
		}
		super.onDetachedFromWindow();
	}
}
