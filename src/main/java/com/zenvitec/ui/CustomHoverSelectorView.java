/*
 * Builds in code a floating panel with a band showing the current mode and a column of mode and
 * voice buttons, plus a show-bar button and a small voice palette. The three mode arrays are
 * parallel by index and drive button creation, caption lookup and enabling. The panel's position
 * lives in its left and top margins. Band dragging, the collabo bar width and restore data change
 * those margins, and movePanel keeps them inside the view. The editor calls notifyEnableCommand
 * and notifySelectCommand to keep the buttons in step with its commands.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;

/**
 * ホバーセレクタ: 編集画面の上に浮かぶ小さなパネル (タブレットで設定したとき)。
 * 帯 (今のモードの名前。引きずると動き、タップで畳む)、モード (閲覧・ペン・テキスト) と音声のボタン。
 * バーを隠したときのボタン (ShowBarButton) と音声の小さなパレットもここに置く。
 * 何もない所のタッチは下の編集画面へ通す。
 */
public class CustomHoverSelectorView extends FrameLayout {
	// モードのボタンの並び (DetailWindow, CustomMenuView の全画面のモード切替も使う)
	static final NtNoteController.NoteMode[] MODES = {
		NtNoteController.NoteMode.VIEW, NtNoteController.NoteMode.PEN, NtNoteController.NoteMode.TEXT };
	/**
	 * Parallel to MODES and MODE_CAPTIONS by index, and _modeButtons is sized from MODES. A new
	 * mode needs the same position in all three arrays.
	 */
	static final NtCommand[] MODE_COMMANDS = {
		NtCommand.CMD_CAN_NOTEMODE_VIEW, NtCommand.CMD_CAN_NOTEMODE_PEN, NtCommand.CMD_CAN_NOTEMODE_TEXT };
	static final int[] MODE_CAPTIONS = { R.string.Menu_Mode_View, R.string.Menu_Mode_Pen, R.string.Menu_Mode_Text };

	private final LinearLayout _panel;
	private final Button _band;
	/**
	 * Holds the mode buttons and the voice button, so collapsing hides them all while the band
	 * stays visible.
	 */
	private final LinearLayout _buttons;
	private final Button[] _modeButtons = new Button[MODES.length];
	private final Button _voice;
	private final ShowBarButton _showBar;
	private final UiTinyPalletViewGroup _pallet;
	/**
	 * Stays NONE until a mode selection or updateBandButtonImage sets it.
	 */
	private NtNoteController.NoteMode _mode = NtNoteController.NoteMode.NONE;
	private boolean _collapsed = false;
	// 帯を引きずっている間
	private float _dragX, _dragY;
	/**
	 * Set during one band gesture so that its release is not taken as a tap; reset on each
	 * ACTION_DOWN.
	 */
	private boolean _dragged = false;

	public CustomHoverSelectorView(Context context) {
		this(context, null);
	}

	public CustomHoverSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int pad = (int)CmUtils.dipToPx(4);
		int h = (int)CmUtils.dipToPx(40);

		_panel = new LinearLayout(context);
		_panel.setOrientation(LinearLayout.VERTICAL);
		_panel.setBackgroundResource(R.drawable.editor_panel_bg);
		_panel.setPadding(pad, pad, pad, pad);
		// Fixed width. The position lives in these margins, which dragging and restore change.
		FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams((int)CmUtils.dipToPx(88), LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
		panelLp.leftMargin = (int)CmUtils.dipToPx(16);
		panelLp.topMargin = (int)CmUtils.dipToPx(120);
		addView(_panel, panelLp);

		// Shows the Pen caption until updateBandButtonImage sets the real mode.
		_band = makeButton(context, R.string.Menu_Mode_Pen);
		_band.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every action returns true, so the band consumes all of its touches itself.
				return onBandTouch(event);
			}
		});
		_panel.addView(_band, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));

		_buttons = new LinearLayout(context);
		_buttons.setOrientation(LinearLayout.VERTICAL);
		_panel.addView(_buttons);
		for (int i = 0; i < MODES.length; i++) {
			final NtNoteController.NoteMode mode = MODES[i];
			Button button = makeButton(context, MODE_CAPTIONS[i]);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NtEditorWindowController window = NtEditorWindowController.getInstance();
					// Acts only when the note is ready. The mode goes under "index", and the
					// buttons' selected state changes later through notifySelectCommand.
					if (window != null && window.isNotePrepared()) {
						CmContext options = new CmContext();
						options.setExtData("index", mode);
						window.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, options);
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
			lp.topMargin = pad;
			_buttons.addView(button, lp);
			_modeButtons[i] = button;
		}
		_voice = makeButton(context, R.string.Editor_Voice);
		_voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_pallet.voicePalletShow(v);
			}
		});
		LinearLayout.LayoutParams voiceLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
		voiceLp.topMargin = pad;
		_buttons.addView(_voice, voiceLp);

		_showBar = new ShowBarButton(context);
		FrameLayout.LayoutParams showLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h, Gravity.RIGHT | Gravity.TOP);
		showLp.rightMargin = (int)CmUtils.dipToPx(8);
		showLp.topMargin = (int)CmUtils.dipToPx(8);
		// Hidden until showShowBarBtn.
		_showBar.setVisibility(GONE);
		addView(_showBar, showLp);

		_pallet = new UiTinyPalletViewGroup(context);
		// Added last, so FrameLayout draws the palette above the panel.
		addView(_pallet, new FrameLayout.LayoutParams((int)CmUtils.dipToPx(120), LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
	}

	private static Button makeButton(Context context, int textId) {
		Button button = new Button(context);
		button.setText(textId);
		button.setAllCaps(false);
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.editor_btn_bg);
		return button;
	}

	/** モードの名前 (知らないモードなら 0) */
	static int modeCaption(NtNoteController.NoteMode mode) {
		for (int i = 0; i < MODES.length; i++) {
			if (MODES[i] == mode) {
				return MODE_CAPTIONS[i];
			}
		}
		// NONE and any mode not in MODES give 0, and updateBandButtonImage then leaves the band
		// text alone.
		return 0;
	}

	/** 帯: 引きずるとパネルを動かし、動かさずに離すと畳む・開く */
	private boolean onBandTouch(MotionEvent event) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_panel.getLayoutParams();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The offset between the finger and the panel corner is kept in raw screen
			// coordinates. A DOWN at (100, 200) with margins (16, 120) stores (84, 80); moving to
			// (130, 200) places the panel at (46, 120).
			_dragX = event.getRawX() - lp.leftMargin;
			_dragY = event.getRawY() - lp.topMargin;
			_dragged = false;
			_band.setPressed(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			int x = Math.round(event.getRawX() - _dragX);
			int y = Math.round(event.getRawY() - _dragY);
			// A step of more than 2 px, counting x plus y, from the current position marks the
			// gesture as a drag until the next DOWN.
			if (Math.abs(x - lp.leftMargin) + Math.abs(y - lp.topMargin) > 2) {
				_dragged = true;
			}
			movePanel(x, y);
			return true;
		case MotionEvent.ACTION_UP:
			_band.setPressed(false);
			if (!_dragged) {
				setCollapsed(!_collapsed);
			}
			return true;
		// A cancelled gesture clears the pressed look without toggling.
		case MotionEvent.ACTION_CANCEL:
			_band.setPressed(false);
			return true;
		default:
			return true;
		}
	}

	/** パネルを (x, y) へ。画面の中に収める */
	private void movePanel(int x, int y) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_panel.getLayoutParams();
		// The right padding, which collaboModeBarWidthChanged sets to the bar width, is
		// subtracted. With width 1000, panel width 200 and padding 100, maxX is 700.
		int maxX = Math.max(0, getWidth() - _panel.getWidth() - getPaddingRight());
		int maxY = Math.max(0, getHeight() - _panel.getHeight());
		// Before the view has a size, the position is used as given.
		lp.leftMargin = (getWidth() > 0) ? Math.max(0, Math.min(x, maxX)) : x;
		lp.topMargin = (getHeight() > 0) ? Math.max(0, Math.min(y, maxY)) : y;
		_panel.setLayoutParams(lp);
	}

	private void setCollapsed(boolean collapsed) {
		_collapsed = collapsed;
		_buttons.setVisibility(collapsed ? GONE : VISIBLE);
		if (collapsed) {
			// Collapsing also hides the palette; expanding does not reopen it.
			_pallet.setVisibility(GONE);
		}
	}

	//------------------------------------------------------------------------

	public void show() {
		_panel.setVisibility(VISIBLE);
	}

	public void hide() {
		_panel.setVisibility(GONE);
		// Hiding the panel also hides the palette.
		_pallet.setVisibility(GONE);
	}

	public boolean isShow() {
		return _panel.getVisibility() == VISIBLE;
	}

	/** パネルの場所 (ウィンドウの座標)。隠れていれば空 */
	public void getHoverPosition(Rect r) {
		if (!isShow()) {
			r.setEmpty();
			return;
		}
		int[] loc = new int[2];
		_panel.getLocationInWindow(loc);
		// Window coordinates, taken from the panel's current on-screen location.
		r.set(loc[0], loc[1], loc[0] + _panel.getWidth(), loc[1] + _panel.getHeight());
	}

	public View getShowBarBtn() {
		return _showBar;
	}

	public void showShowBarBtn() {
		_showBar.setVisibility(VISIBLE);
	}

	public void hideShowBarBtn() {
		_showBar.setVisibility(GONE);
	}

	public UiTinyPalletViewGroup getTinyPallet() {
		return _pallet;
	}

	/** 右に共同編集のバーが出た (幅 width)。その左へよける */
	public void collaboModeBarWidthChanged(int width) {
		// The right padding becomes the bar width, and the current position is then clamped again.
		setPadding(getPaddingLeft(), getPaddingTop(), width, getPaddingBottom());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_panel.getLayoutParams();
		movePanel(lp.leftMargin, lp.topMargin);
	}

	/** 作り直した画面へ渡す状態: 場所、表示、畳み */
	public int[] get_restorData() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_panel.getLayoutParams();
		// Order is [left, top, shown, collapsed], as read back by resume_restorData.
		return new int[] { lp.leftMargin, lp.topMargin, isShow() ? 1 : 0, _collapsed ? 1 : 0 };
	}

	public void resume_restorData(int[] data) {
		// Null or short arrays are ignored, leaving the current state.
		if (data == null || data.length < 4) {
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_panel.getLayoutParams();
		lp.leftMargin = data[0];
		lp.topMargin = data[1];
		// The restored margins are applied without clamping.
		_panel.setLayoutParams(lp);
		if (data[2] != 0) {
			show();
		} else {
			hide();
		}
		setCollapsed(data[3] != 0);
	}

	public void notifyEnableCommand(NtCommand command, boolean enabled) {
		for (int i = 0; i < MODE_COMMANDS.length; i++) {
			if (MODE_COMMANDS[i] == command) {
				// Matches by index, so the mode button at the same position as the command is
				// enabled or disabled.
				_modeButtons[i].setEnabled(enabled);
			}
		}
		if (command == NtCommand.CMD_VC_START_RECORDING) {
			_voice.setEnabled(enabled);
		}
	}

	/** モードの選択を映す。扱ったら true */
	public boolean notifySelectCommand(NtCommand command, final int result) {
		// The show-bar button is told about every command, even those this view ignores.
		_showBar.notifySelectCommand(command, result);
		if (command != NtCommand.CMD_SET_NOTEMODE) {
			return false;
		}
		// Posted so the buttons update on this view's thread after the current call returns, using
		// the captured result.
		post(new Runnable() {
			@Override
			public void run() {
				_mode = NtNoteController.NoteMode.valueOf(result);
				for (int i = 0; i < MODES.length; i++) {
					_modeButtons[i].setSelected(MODES[i] == _mode);
				}
				updateBandButtonImage();
			}
		});
		return true;
	}

	/** 帯に今のモードの名前を出す */
	public void updateBandButtonImage() {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		NtNoteController sheet = (window != null) ? window.getMainSheet() : null;
		if (sheet != null) {
			// The main sheet's mode wins when a sheet exists; otherwise the last known _mode is
			// kept.
			_mode = sheet.getNoteMode();
		}
		int caption = modeCaption(_mode);
		if (caption != 0) {
			_band.setText(caption);
		}
	}

	/** 共有中は共有の色のボタンにする */
	public void updateSharePallet(boolean isLayoutUpdate) {
		// Only the band, mode and voice buttons are recolored; the show-bar button and the palette
		// keep their backgrounds.
		int bg = NsCollaboManager.isShare() ? R.drawable.editor_btn_share_bg : R.drawable.editor_btn_bg;
		for (Button button : _modeButtons) {
			button.setBackgroundResource(bg);
		}
		_band.setBackgroundResource(bg);
		_voice.setBackgroundResource(bg);
		if (isLayoutUpdate) {
			requestLayout();
		}
	}
}
