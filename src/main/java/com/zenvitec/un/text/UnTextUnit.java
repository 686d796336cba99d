/*
 * Edits and draws a text unit inside a drawing unit. Editing goes through an EditText whose text
 * color is 0 and whose cursor is hidden. What the user sees is drawn by the static paint from a
 * cached StaticLayout, using the EditText's text while this unit has focus. The class-wide
 * _focused field marks the one unit being edited. beginEditing takes it over and finishes the
 * previous unit. finishEditing clears it, commits, detaches the view and removes the unit if its
 * text is empty. Typed text reaches the model through commitText, either COMMIT_DELAY after the
 * last change or when editing finishes. Each commit is one undoable edit that also refits the
 * bounds height.
 */
package com.zenvitec.un.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.un.draw2.unit.DrObjects;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.model.UnitStyles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * テキストユニット (描画ユニットの子)。枠の位置と幅は "bounds"、文字は "text"、書式は
 * "fontSize" (pt)、"lineHeight" (倍率)、"charColor"、"bgColor"、"fontFamily"、
 * "ruledLine" / "border" (DataUtil の線の書き方)、"bold" / "italic" / "underline"。
 * フォーカスを受けると、ソフトキーボードの入力を受けるビュー (EditText) を画面に置いて編集する。
 * 打った文字は、入力が止まって少したつか、編集を終えたときにモデルに入る (アンドゥ1段)。
 */
public class UnTextUnit extends NtUnitController {
	/** 入力が止まってからモデルに入れるまで (ms) */
	static final int COMMIT_DELAY = 800;
	static final float DEFAULT_FONT_SIZE = 16;
	static final float DEFAULT_LINE_HEIGHT = 1.0f;
	static final int DEFAULT_CHAR_COLOR = 0xff000000;
	static final int HIGHLIGHT_COLOR = 0x80ffeb3b;
	static final int SELECTION_COLOR = 0x553478f6;

	/**
	 * The one unit being edited, or null. beginEditing and finishEditing change it under the class
	 * lock.
	 */
	private static UnTextUnit _focused = null;
	/**
	 * Highlighted by paint in every text unit; null or empty draws no highlight.
	 */
	private static String _searchWord = null;
	/**
	 * Per model: text, width, style key and the built Layout. The keys are weak, so an entry goes
	 * away once its model is no longer referenced elsewhere.
	 */
	private static final Map<IModel, Object[]> _layouts = new WeakHashMap<IModel, Object[]>();

	private EditText _input = null;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * The text watcher posts this and cancels it before each repost, so it runs only after typing
	 * pauses.
	 */
	private final Runnable _commit = new Runnable() {
		@Override
		public void run() {
			commitText();
		}
	};

	public UnTextUnit() {
	}

	/**
	 * 新しいテキストユニットのモデル。書式は、ノートが自分のテキスト設定を使うならそれ、
	 * でなければシステムのテキスト設定 (TextSettings が保存する TextUnitFontSize / TextUnitLineHeight / TextUnitFontColor)。
	 * 幅は areaWidth の半分 (文字の大きさの 8 倍以上)。
	 */
	public static IModel createModel(IModelManager mm, PointF at, String text, float areaWidth) {
		IModel m = mm.createModel(NtFactoryMaps.KIND_TEXT_UNIT);
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// System text settings are applied first; note settings below overwrite them when the note
		// does not use the system settings.
		m.setProperty("fontSize", ud.getFloatValue("TextUnitFontSize", DEFAULT_FONT_SIZE));
		m.setProperty("lineHeight", ud.getFloatValue("TextUnitLineHeight", DEFAULT_LINE_HEIGHT));
		m.setProperty("charColor", ud.getIntValue("TextUnitFontColor", DEFAULT_CHAR_COLOR));
		IModel settingsModel = mm.getRootModel().getPropertyAsModel(NtDocumentSettings.SETTINGS_NAME);
		if (settingsModel != null) {
			NtDocumentSettings settings = new NtDocumentSettings();
			settings.bindModel(settingsModel);
			if (!settings.getUseSystemTextSettings()) {
				applyNoteSettings(m, settings);
			}
		}
		// For example, font 16 with a 200-wide area gives max(128, 100) = 128.
		float width = Math.max(m.getPropertyAsFloat("fontSize", DEFAULT_FONT_SIZE) * 8, areaWidth / 2);
		m.setProperty("text", (text != null) ? text : "");
		// Bounds start with zero height; fitHeight then sets the bottom from the laid-out text.
		m.setProperty(DrObjects.PROP_BOUNDS, new float[] { at.x, at.y, at.x + width, at.y });
		fitHeight(m, text);
		return m;
	}

	/** ノートのテキスト設定のうち、あるものをモデルに入れる */
	private static void applyNoteSettings(IModel m, NtDocumentSettings settings) {
		// Font family, ruled line and border are set unconditionally. Size, line height and colors
		// are set only when present or parseable.
		m.setProperty("fontFamily", settings.getTextUnitFontFamily());
		if (settings.getTextUnitFontSize() != null) {
			m.setProperty("fontSize", settings.getTextUnitFontSize());
		}
		if (settings.getTextUnitLineHeight() != null) {
			m.setProperty("lineHeight", settings.getTextUnitLineHeight());
		}
		Integer color = DataUtil.createUIColorWithCSSColorString(settings.getTextUnitFontColor());
		if (color != null) {
			m.setProperty("charColor", color);
		}
		Integer bg = DataUtil.createUIColorWithCSSColorString(settings.getTextUnitBackgroundColor());
		if (bg != null) {
			// Background alpha is a fraction scaled to 0–255, e.g. 0.25 gives 64.
			m.setProperty("bgColor", ColorUtils.colorWithAlpha(bg, Math.round(settings.getTextUnitBackgroundColorAlpha() * 255)));
		}
		m.setProperty("ruledLine", settings.getTextUnitRuledLineStyle());
		m.setProperty("border", settings.getTextUnitBorderStyle());
	}

	/** 今フォーカスのある (編集中の) テキストユニット。無ければ null */
	public static synchronized UnTextUnit getFocusedTextUnit() {
		return _focused;
	}

	/** 今の文字 (編集中なら打った文字) */
	public String getText() {
		EditText input = _input;
		// The typed text is returned only while this unit holds focus. Otherwise it is the model
		// text, which can lag typing by up to COMMIT_DELAY.
		if (input != null && _focused == this) {
			return input.getText().toString();
		}
		return getModel().getPropertyAsString("text", "");
	}

	//------------------------------------------------------------------------
	// フォーカスと編集
	//------------------------------------------------------------------------

	/** ソフトキーボードの入力を受けるビュー (無ければ作る) */
	public View getViewForSoftInput() {
		// Created once per editing session and seeded from the model text. finishEditing drops it,
		// so the next session builds a new one.
		if (_input == null) {
			Viewport viewport = getViewport();
			_input = new EditText((viewport != null) ? viewport.getContext() : CmUtils.getApplicationContext());
			_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			_input.setBackground(null);
			// With a transparent text color and a hidden cursor the EditText shows nothing; paint
			// draws the text, selection and caret instead.
			_input.setTextColor(0);
			_input.setCursorVisible(false);
			_input.setText(getModel().getPropertyAsString("text", ""));
			_input.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// count is the number of characters inserted and before the number replaced;
					// the manager receives both for its typed and deleted counts.
					UnTextUnitStateManager.sharedInstance().onTextChanged(count, before);
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Removing before reposting restarts the wait on each keystroke, so a burst of
					// typing commits once.
					_handler.removeCallbacks(_commit);
					_handler.postDelayed(_commit, COMMIT_DELAY);
					invalidate();
				}
			});
		}
		return _input;
	}

	public void focusToViewForSoftInputAndShowSoftInput() {
		focusToViewForSoftInputAndShowSoftInput(true);
	}

	/**
	 * このユニットを編集する (ノートのフォーカスもこのユニットにする)。
	 * showSoftInput ならソフトキーボードを出す。
	 */
	public void focusToViewForSoftInputAndShowSoftInput(boolean showSoftInput) {
		NtNoteController note = getNote();
		// If another unit holds the note's focus, the change goes through the note's focus
		// request. Otherwise, or with no note, editing starts directly.
		if (note != null && note.getFocusUnit() != this) {
			note.requestSetFocus(this, new NtFocusOption(null, showSoftInput));
		} else {
			beginEditing(showSoftInput);
		}
	}

	/** フォーカスを受けたら option の位置にカーソルを置いて編集を始め、外れたら編集を終える */
	@Override
	public void onFocusChanged(boolean focused, NtFocusOption option) {
		super.onFocusChanged(focused, option);
		if (!focused) {
			finishEditing();
			return;
		}
		// A null option counts as asking for the keyboard.
		beginEditing(option == null || option.showSoftInput);
		if (option != null && option.location != null) {
			// The tapped unit point becomes a text offset, clamped to the text length.
			_input.setSelection(Math.min(offsetAt(option.location.x, option.location.y), _input.length()));
		}
	}

	/** 編集を終える (ノートのフォーカスも外す) */
	public void endEditing() {
		NtNoteController note = getNote();
		// Goes through the note when it has this unit in focus; otherwise editing is finished
		// directly.
		if (note != null && note.getFocusUnit() == this) {
			note.requestSetFocus(null);
		} else {
			finishEditing();
		}
	}

	/** 入力ビューを画面 (エディタ画面、無ければ Viewport) に置いてフォーカスを移す */
	private void beginEditing(boolean showSoftInput) {
		UnTextUnit previous;
		// Swapping under the class lock leaves a single _focused unit. The previous unit is
		// finished after the lock is released.
		synchronized (UnTextUnit.class) {
			previous = _focused;
			_focused = this;
		}
		if (previous != null && previous != this) {
			// This commits the previous unit's text and may delete that unit if it is empty.
			previous.finishEditing();
		}
		View input = getViewForSoftInput();
		INtEditor editor = editor();
		Viewport viewport = getViewport();
		// The view is attached only when it has no parent. It goes to the editor delegate if there
		// is one, else into the Viewport as a 1×1 view.
		if (input.getParent() == null) {
			if (editor != null) {
				editor.attachViewForSoftInput(input);
			} else if (viewport != null) {
				viewport.addView(input, new FrameLayout.LayoutParams(1, 1));
			}
		}
		input.requestFocus();
		if (showSoftInput) {
			NtEditorWindowController window = NtEditorWindowController.getInstance();
			if (window != null) {
				window.showSoftInput(input, null);
			} else {
				InputMethodManager imm = (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, 0);
			}
		}
		// Listeners are told after _focused is set, so they see this unit. invalidate then redraws
		// the frame and caret.
		UnTextUnitStateManager.sharedInstance().onFocusChanged(this);
		NtTextUnitInputStyleBar.onTextUnitFocusChanged();
		invalidate();
	}

	/** 打った文字をモデルに入れ、入力ビューを外す。空になったユニットは消す */
	private void finishEditing() {
		synchronized (UnTextUnit.class) {
			// _focused is cleared only if it still points here, so a unit that already lost focus
			// does not clear its successor.
			if (_focused == this) {
				_focused = null;
			}
		}
		if (_input == null) {
			return;
		}
		// Must run while _input is still set, because commitText reads the text from it.
		commitText();
		View input = _input;
		_input = null;
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window != null) {
			window.hideSoftInput(input);
		} else {
			InputMethodManager imm = (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
		INtEditor editor = editor();
		if (editor != null) {
			editor.detachViewForSoftInput(input);
		} else if (input.getParent() instanceof ViewGroup) {
			((ViewGroup)input.getParent()).removeView(input);
		}
		TextCursors cursors = TextCursors.getCurrent();
		if (cursors != null) {
			cursors.hide();
		}
		UnTextUnitStateManager.sharedInstance().onFocusChanged(null);
		NtTextUnitInputStyleBar.onTextUnitFocusChanged();
		IModel model = getModel();
		// An empty unit is removed as one undoable edit. Then the parent drawing unit restores its
		// children from the model.
		if (model.getPropertyAsString("text", "").length() == 0 && model.getParent() != null) {
			EditContext edit = beginEdit(null);
			try {
				model.getParent().removeChild(model);
			} finally {
				endEdit(edit);
			}
			if (getParent() != null) {
				getParent().restoreChildren(getControllerContext());
			}
		}
		invalidate();
	}

	/** 編集中は、切り取り・コピー・貼り付けを打っている文字に行う */
	@Override
	public boolean performCommand(NtCommand command, CmContext options) {
		EditText input = _input;
		// Cut, copy and paste map to the EditText's context-menu ids. Other commands, and any
		// command while not editing, go to the base class.
		int id = (command == NtCommand.CMD_CUT) ? android.R.id.cut : (command == NtCommand.CMD_COPY) ? android.R.id.copy
			: (command == NtCommand.CMD_PASTE) ? android.R.id.paste : 0;
		if (input != null && id != 0) {
			return input.onTextContextMenuItem(id);
		}
		return super.performCommand(command, options);
	}

	/** 編集中は、文字を選んでいなければ切り取り・コピーはできない */
	@Override
	public boolean processInhibitCommand(NtCommand command) {
		EditText input = _input;
		if (input != null && (command == NtCommand.CMD_CUT || command == NtCommand.CMD_COPY)) {
			// Inhibited when the selection is empty, that is, when start equals end.
			return input.getSelectionStart() == input.getSelectionEnd();
		}
		return super.processInhibitCommand(command);
	}

	/** 打った文字がモデルと違えばモデルに入れる (アンドゥ1段) */
	void commitText() {
		// Cancels any pending delayed commit so it does not run again after this one.
		_handler.removeCallbacks(_commit);
		EditText input = _input;
		IModel model = getModel();
		// There is nothing to commit when not editing or when the model has no parent.
		if (input == null || model == null || model.getParent() == null) {
			return;
		}
		String text = input.getText().toString();
		// Unchanged text makes no edit, so no empty undo step is recorded.
		if (text.equals(model.getPropertyAsString("text", ""))) {
			return;
		}
		EditContext edit = beginEdit(null);
		try {
			model.setProperty("text", text);
			fitHeight(model, text);
		} finally {
			endEdit(edit);
		}
	}

	@Override
	public void preDestroyController(ControllerContext context) {
		// Pending typing is committed and the view detached before the base teardown runs.
		if (_focused == this) {
			endEditing();
		}
		super.preDestroyController(context);
	}

	@Override
	public void destroyController(ControllerContext context) {
		// Drops any pending commit and clears _focused, so paint and getFocusedTextUnit stop
		// seeing this unit.
		_handler.removeCallbacks(_commit);
		synchronized (UnTextUnit.class) {
			if (_focused == this) {
				_focused = null;
			}
		}
		super.destroyController(context);
	}

	private DrUnUnitController getDrawUnit() {
		return (getParent() instanceof DrUnUnitController) ? (DrUnUnitController)getParent() : null;
	}

	private Viewport getViewport() {
		return (getDocument() != null && getDocument().getOwnerView() != null) ? getDocument().getOwnerView().getViewport() : null;
	}

	private INtEditor editor() {
		NtNoteController note = getNote();
		return (note != null && note.getDocument() != null) ? note.getDocument().getEditorDelegate() : null;
	}

	/**
	 * Repaints the parent drawing unit's sprite, which draws this text, and moves the handles.
	 */
	private void invalidate() {
		DrUnUnitController parent = getDrawUnit();
		if (parent != null) {
			parent.getSprite().invalidate();
		}
		updateCursors();
	}

	//------------------------------------------------------------------------
	// 書式
	//------------------------------------------------------------------------

	/** null でない項目をこのユニットの書式にする (アンドゥ1段) */
	public void applyStyles(UnitStyles styles) {
		// Pending typing is committed first as its own edit, so the style change is a separate
		// undo step.
		commitText();
		IModel m = getModel();
		EditContext edit = beginEdit(null);
		try {
			if (styles.fontFamilyName != null) {
				m.setProperty("fontFamily", styles.fontFamilyName);
			}
			if (styles.fontSize != null) {
				m.setProperty("fontSize", styles.fontSize);
			}
			if (styles.lineHeight != null) {
				m.setProperty("lineHeight", styles.lineHeight);
			}
			if (styles.charColor != null) {
				m.setProperty("charColor", styles.charColor);
			}
			if (styles.bgColor != null) {
				m.setProperty("bgColor", styles.bgColor);
			}
			if (styles.ruledLineStyle != null) {
				m.setProperty("ruledLine", DataUtil.createRuledLineStyleString(styles.ruledLineStyle));
			}
			if (styles.unitBorderStyle != null) {
				m.setProperty("border", DataUtil.createTextUnitBorderStyleString(styles.unitBorderStyle));
			}
			// Size and line-height changes alter the laid-out height, so the bounds are refit
			// within the same edit.
			fitHeight(m, getText());
		} finally {
			endEdit(edit);
		}
		invalidate();
	}

	/** "bold" / "italic" / "underline" */
	public boolean getFlag(String name) {
		return getModel().getPropertyAsBool(name, false);
	}

	public void setFlag(String name, boolean on) {
		EditContext edit = beginEdit(null);
		try {
			getModel().setProperty(name, on);
		} finally {
			endEdit(edit);
		}
		invalidate();
	}

	public float getFontSize() {
		return getModel().getPropertyAsFloat("fontSize", DEFAULT_FONT_SIZE);
	}

	//------------------------------------------------------------------------
	// 描画
	//------------------------------------------------------------------------

	/** テキストユニットのモデル m を描く (編集中のユニットなら打っている文字とカーソルも) */
	public static void paint(Canvas canvas, IModel m) {
		UnTextUnit focused = getFocusedTextUnit();
		// Counts as editing only if the focused unit owns this model and still has its input view;
		// only then is the typed text drawn.
		boolean editing = focused != null && focused.getModel() == m && focused._input != null;
		String text = editing ? focused._input.getText().toString() : m.getPropertyAsString("text", "");
		float[] b = DrObjects.getRawBounds(m);
		if (b == null) {
			return;
		}
		Layout layout = getLayout(m, text);
		// The frame is at least as tall as the laid-out text, so overflowing text still gets
		// background and border.
		RectF r = new RectF(b[0], b[1], b[2], Math.max(b[3], b[1] + layout.getHeight()));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (m.hasProperty("bgColor")) {
			paint.setColor(m.getPropertyAsInt("bgColor", 0));
			canvas.drawRect(r, paint);
		}
		UnitStyles.LineStyle ruled = DataUtil.createRuledLineStyleFromString(m.getPropertyAsString("ruledLine"));
		if (ruled != null && ruled.isVisible()) {
			setLine(paint, ruled);
			for (int i = 0; i < layout.getLineCount(); i++) {
				// One ruled line at the bottom of each laid-out line, measured from the frame top.
				float y = r.top + layout.getLineBottom(i);
				canvas.drawLine(r.left, y, r.right, y, paint);
			}
		}
		UnitStyles.LineStyle border = DataUtil.createBorderStyleFromString(m.getPropertyAsString("border"));
		// While editing, a frame is always drawn: the visible border if there is one, otherwise a
		// gray dashed 1-unit line.
		if (editing || (border != null && border.isVisible())) {
			setLine(paint, (border != null && border.isVisible()) ? border : new UnitStyles.LineStyle("dashed", 1, 0xff9e9e9e));
			canvas.drawRect(r, paint);
		}
		int save = canvas.save();
		canvas.translate(r.left, r.top);
		// The line drawing above left the paint in stroke mode with a dash effect, so both are
		// reset for fills.
		paint.setStyle(Paint.Style.FILL);
		paint.setPathEffect(null);
		String word = _searchWord;
		if (word != null && word.length() > 0) {
			paint.setColor(HIGHLIGHT_COLOR);
			String lower = text.toLowerCase(Locale.getDefault());
			String w = word.toLowerCase(Locale.getDefault());
			// The search is case-insensitive, and each new search starts after the previous match.
			// For example, "aa" in "aaa" highlights only offsets 0 to 2.
			for (int i = lower.indexOf(w); i >= 0; i = lower.indexOf(w, i + w.length())) {
				highlight(canvas, layout, i, i + w.length(), paint);
			}
		}
		if (editing) {
			int start = focused._input.getSelectionStart();
			int end = focused._input.getSelectionEnd();
			// A range is shaded. A collapsed selection draws a 1.5-wide caret from line top to
			// line bottom. A start of -1 draws nothing.
			if (start != end) {
				paint.setColor(SELECTION_COLOR);
				highlight(canvas, layout, Math.min(start, end), Math.max(start, end), paint);
			} else if (start >= 0) {
				int line = layout.getLineForOffset(start);
				float x = layout.getPrimaryHorizontal(start);
				paint.setColor(0xff3478f6);
				canvas.drawRect(x - 0.75f, layout.getLineTop(line), x + 0.75f, layout.getLineBottom(line), paint);
			}
		}
		// Text is drawn last, so the highlights lie beneath it.
		layout.draw(canvas);
		canvas.restoreToCount(save);
	}

	private static void setLine(Paint paint, UnitStyles.LineStyle style) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(style.color);
		paint.setStrokeWidth(style.width);
		// Dashed means 4 on and 3 off, dotted means 1 on and 2 off; any other type is solid.
		paint.setPathEffect("dashed".equals(style.type) ? new DashPathEffect(new float[] { 4, 3 }, 0)
			: "dotted".equals(style.type) ? new DashPathEffect(new float[] { 1, 2 }, 0) : null);
	}

	private static void highlight(Canvas canvas, Layout layout, int start, int end, Paint paint) {
		Path path = new Path();
		layout.getSelectionPath(start, end, path);
		canvas.drawPath(path, paint);
	}

	/** 文字のレイアウト (同じ文字・書式なら前のものを使う) */
	public static Layout getLayout(IModel m, String text) {
		float[] b = DrObjects.getRawBounds(m);
		// The width is the absolute bounds width, at least 1; with no bounds it is 100.
		int width = Math.max(1, Math.round((b != null) ? Math.abs(b[2] - b[0]) : 100));
		// Key built from every property that affects layout; a change in any of them rebuilds the
		// layout.
		Object style = m.getPropertyAsObject("fontSize") + "/" + m.getPropertyAsObject("lineHeight") + "/"
			+ m.getPropertyAsObject("charColor") + "/" + m.getPropertyAsObject("fontFamily") + "/"
			+ m.getPropertyAsBool("bold", false) + m.getPropertyAsBool("italic", false) + m.getPropertyAsBool("underline", false);
		synchronized (_layouts) {
			Object[] cached = _layouts.get(m);
			// A cached layout is reused only if text, width and key all match. Otherwise the
			// model's entry is replaced, so only its latest layout is kept.
			if (cached != null && cached[0].equals(text) && cached[1].equals(width) && cached[2].equals(style)) {
				return (Layout)cached[3];
			}
			TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(m.getPropertyAsFloat("fontSize", DEFAULT_FONT_SIZE));
			paint.setColor(m.getPropertyAsInt("charColor", DEFAULT_CHAR_COLOR));
			int face = (m.getPropertyAsBool("bold", false) ? Typeface.BOLD : 0) | (m.getPropertyAsBool("italic", false) ? Typeface.ITALIC : 0);
			paint.setTypeface(Typeface.create(m.getPropertyAsString("fontFamily"), face));
			paint.setUnderlineText(m.getPropertyAsBool("underline", false));
			Layout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setLineSpacing(0, m.getPropertyAsFloat("lineHeight", DEFAULT_LINE_HEIGHT)).build();
			_layouts.put(m, new Object[] { text, width, style, layout });
			return layout;
		}
	}

	/** "bounds" の高さを文字に合わせる */
	private static void fitHeight(IModel m, String text) {
		float[] b = DrObjects.getRawBounds(m);
		if (b != null) {
			// The height is at least one font size, e.g. 16 by default for empty text.
			float h = Math.max(getLayout(m, (text != null) ? text : "").getHeight(), m.getPropertyAsFloat("fontSize", DEFAULT_FONT_SIZE));
			// Bounds are written only when the bottom changes, so unchanged text sets no property.
			if (b[3] != b[1] + h) {
				m.setProperty(DrObjects.PROP_BOUNDS, new float[] { b[0], b[1], b[2], b[1] + h });
			}
		}
	}

	/** ユニットの座標 (x, y) に一番近い文字の位置 */
	int offsetAt(float x, float y) {
		float[] b = DrObjects.getRawBounds(getModel());
		Layout layout = getLayout(getModel(), getText());
		if (b == null) {
			return 0;
		}
		// The point is made relative to the layout by subtracting the bounds origin.
		int line = layout.getLineForVertical(Math.round(y - b[1]));
		return layout.getOffsetForHorizontal(line, x - b[0]);
	}

	/** カーソルのつまみを編集位置に出す */
	private void updateCursors() {
		TextCursors cursors = TextCursors.getCurrent();
		DrUnUnitController parent = getDrawUnit();
		EditText input = _input;
		if (cursors == null || parent == null || input == null || _focused != this) {
			return;
		}
		float[] b = DrObjects.getRawBounds(getModel());
		Layout layout = getLayout(getModel(), input.getText().toString());
		View anchor = (View)cursors._ins.getParent();
		Viewport viewport = getViewport();
		if (b == null || anchor == null || viewport == null) {
			return;
		}
		// A negative selection offset is treated as 0.
		int start = Math.max(0, input.getSelectionStart());
		int end = Math.max(0, input.getSelectionEnd());
		// Each handle sits at the bottom of its offset's line. The point is mapped from unit
		// coordinates to view coordinates, then to the handles' parent.
		PointF p1 = toAnchor(parent, viewport, anchor, b[0] + layout.getPrimaryHorizontal(start), b[1] + layout.getLineBottom(layout.getLineForOffset(start)));
		PointF p2 = toAnchor(parent, viewport, anchor, b[0] + layout.getPrimaryHorizontal(end), b[1] + layout.getLineBottom(layout.getLineForOffset(end)));
		if (p1 == null || p2 == null) {
			return;
		}
		if (start == end) {
			cursors.showInsertion(p1.x, p1.y);
		} else {
			cursors.showSelection(p1.x, p1.y, p2.x, p2.y);
		}
	}

	private static PointF toAnchor(DrUnUnitController unit, Viewport viewport, View anchor, float x, float y) {
		PointF p = unit.unitToView(x, y);
		return (p != null) ? CmUtils.transformPoint(p, viewport, anchor) : null;
	}

	//------------------------------------------------------------------------
	// 文字の取り出し・検索・結合
	//------------------------------------------------------------------------

	/** テキストユニットの文字を上から順に改行でつなぐ */
	public static String extractTextInTextUnits(ArrayList<UnTextUnit> textUnits) {
		List<UnTextUnit> sorted = new ArrayList<UnTextUnit>(textUnits);
		Collections.sort(sorted, new Comparator<UnTextUnit>() {
			@Override
			public int compare(UnTextUnit a, UnTextUnit b) {
				// Ordered by bounds top, with units that have no bounds counting as 0. The sort is
				// stable, so equal tops keep their input order.
				return Float.compare(top(a.getModel()), top(b.getModel()));
			}
		});
		StringBuilder sb = new StringBuilder();
		for (UnTextUnit unit : sorted) {
			// A newline goes between units, not after the last one; an empty list gives "".
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(unit.getText());
		}
		return sb.toString();
	}

	private static float top(IModel m) {
		float[] b = DrObjects.getRawBounds(m);
		return (b != null) ? b[1] : 0;
	}

	/** 検索語 (テキストユニットが強調して描く)。null で消す */
	public static void setSearchWord(String word) {
		_searchWord = word;
	}

	/** root の下で word を含むテキストユニットのモデル (木の順、大文字小文字を区別しない) */
	public static List<IModel> searchText(IModel root, String word) {
		List<IModel> hits = new ArrayList<IModel>();
		if (word != null && word.length() > 0) {
			collect(root, word.toLowerCase(Locale.getDefault()), hits);
		}
		return hits;
	}

	private static void collect(IModel m, String word, List<IModel> hits) {
		if (NtFactoryMaps.KIND_TEXT_UNIT.equals(m.getKind())) {
			UnTextUnit focused = getFocusedTextUnit();
			// For the focused unit its typed text is searched, so uncommitted typing is found.
			String text = (focused != null && focused.getModel() == m) ? focused.getText() : m.getPropertyAsString("text", "");
			if (text.toLowerCase(Locale.getDefault()).contains(word)) {
				hits.add(m);
			}
		}
		// Depth-first, each node before its children, so hits come in tree order.
		for (IModel c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
			collect(c, word, hits);
		}
	}

	/** 画面の描画ユニットで、テキストユニットを2つ以上選んでいれば true */
	public static boolean canPerformTextUnitCombine() {
		return selectedTextUnits().size() >= 2;
	}

	/** 選んだテキストユニットを、上のものにまとめる (アンドゥ1段) */
	public static void commandTextUnitCombine() {
		List<UnTextUnit> units = selectedTextUnits();
		if (units.size() < 2) {
			return;
		}
		String text = extractTextInTextUnits(new ArrayList<UnTextUnit>(units));
		IModel first = units.get(0).getModel();
		// The topmost unit is kept. With a strict <, ties keep the one earlier in selection order.
		for (UnTextUnit u : units) {
			if (top(u.getModel()) < top(first)) {
				first = u.getModel();
			}
		}
		DrUnUnitController drawUnit = units.get(0).getDrawUnit();
		// One edit on the drawing unit covers the removals and the new text, so a single undo
		// restores them all.
		EditContext edit = drawUnit.beginEdit(null);
		try {
			for (UnTextUnit u : units) {
				if (u.getModel() != first) {
					first.getParent().removeChild(u.getModel());
				}
			}
			first.setProperty("text", text);
			fitHeight(first, text);
		} finally {
			drawUnit.endEdit(edit);
		}
		// Child controllers are rebuilt from the model, then the kept unit becomes the only
		// selection.
		drawUnit.restoreChildren(drawUnit.getControllerContext());
		List<IModel> selection = new ArrayList<IModel>();
		selection.add(first);
		drawUnit.select(selection);
	}

	/** 画面の描画ユニットで選んでいるテキストユニット */
	public static List<UnTextUnit> selectedTextUnits() {
		List<UnTextUnit> units = new ArrayList<UnTextUnit>();
		// Only the active drawing unit's selection counts; with none active the list is empty.
		DrUnUnitController drawUnit = DrUnUnitController.getActive();
		if (drawUnit != null) {
			for (NtUnitController c : drawUnit.getSelectedUnitControllers()) {
				if (c instanceof UnTextUnit) {
					units.add((UnTextUnit)c);
				}
			}
		}
		return units;
	}
}
