/*
 * Builds the editor's view, pen and text mode buttons into the mode bar and keeps their enabled
 * and selected states in step with the editor's command manager. MODES, MODE_COMMANDS and
 * MODE_CAPTIONS are parallel arrays with the same indexes as _buttons, so index i links a mode to
 * its availability command and its caption. A click sends CMD_SET_NOTEMODE, and the selection is
 * shown by notifySelectCommand, which updateButtonState also calls with the sheet's current mode.
 * Updates are posted to the views' queues, so notifications can arrive from any thread. The static
 * helpers build state-list backgrounds for other bar buttons, drawing the press base under the
 * image for pressed or selected states.
 */
package com.zenvitec.noteanytime;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiTinyPalletViewGroup;
import com.zenvitec.ui.flexible.FxManagerDef;

/**
 * アクションバーのモードバー (R.id.editor_modebar): 閲覧・ペン・テキストのボタン。
 * 押すと CMD_SET_NOTEMODE を送り、選ばれたモードのボタンを選択表示にする。
 * CMD_CAN_NOTEMODE_* の可否でボタンを有効・無効にする。バーの画像ボタンの背景を作る共通の処理も持つ。
 */
public class EditorActivityModeBarController {
	/**
	 * The three arrays must line up entry by entry, and their length sets how many buttons are
	 * made.
	 */
	private static final NtNoteController.NoteMode[] MODES = {
		NtNoteController.NoteMode.VIEW, NtNoteController.NoteMode.PEN, NtNoteController.NoteMode.TEXT };
	private static final NtCommand[] MODE_COMMANDS = {
		NtCommand.CMD_CAN_NOTEMODE_VIEW, NtCommand.CMD_CAN_NOTEMODE_PEN, NtCommand.CMD_CAN_NOTEMODE_TEXT };
	private static final int[] MODE_CAPTIONS = { R.string.Menu_Mode_View, R.string.Menu_Mode_Pen, R.string.Menu_Mode_Text };

	private final EditorActivity _activity;
	private final LinearLayout _modeBar;
	private final Button[] _buttons = new Button[MODES.length];

	public EditorActivityModeBarController(EditorActivity activity) {
		_activity = activity;
		_modeBar = (LinearLayout)activity.findViewById(R.id.editor_modebar);
		for (int i = 0; i < MODES.length; i++) {
			final NtNoteController.NoteMode mode = MODES[i];
			Button button = new Button(activity);
			button.setText(MODE_CAPTIONS[i]);
			button.setAllCaps(false);
			button.setTextColor(Color.WHITE);
			button.setBackgroundResource(R.drawable.editor_btn_bg);
			button.setMinWidth((int)CmUtils.dipToPx(48));	// 文字の幅まで (既定の 88dp ではスマートフォンのバーに収まらない)
			// Also clears the View-level minimum, so the 48dp minimum set just above is what
			// limits the width.
			button.setMinimumWidth(0);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Captures this iteration's mode. The click does nothing while no note is
					// prepared (see selectMode).
					selectMode(mode);
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)CmUtils.dipToPx(40));
			lp.leftMargin = (int)CmUtils.dipToPx(2);
			_modeBar.addView(button, lp);
			_buttons[i] = button;
		}
	}

	private void selectMode(NtNoteController.NoteMode mode) {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		// The request is dropped without feedback when there is no editor window or the note is
		// not ready yet.
		if (window == null || !window.isNotePrepared()) {
			return;
		}
		CmContext options = new CmContext();
		// The mode goes under the "index" key of the command options. Button selection is not
		// changed here; it changes when notifySelectCommand is called.
		options.setExtData("index", mode);
		window.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, options);
	}

	/** モードバーを出す・隠す (タブレットでタイトルを横にスワイプ) */
	public void changeModeBarVisible(boolean visible) {
		_modeBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 作り直した画面でバーとパレットの表示を戻す。
	 * toolBarShown: アクションバーが出ていた、palletShown: 音声パレットが出ていた。
	 */
	public void resumeEtc(boolean toolBarShown, boolean palletShown) {
		if (!toolBarShown) {
			_activity.hideEditorBars();
		}
		if (palletShown) {
			// The pallet is restored only when both the pallet and its voice anchor exist.
			final UiTinyPalletViewGroup pallet = _activity.getHover().getTinyPallet();
			final View anchor = _activity.getFxmanager().getVoiceAnchor();
			if (pallet != null && anchor != null) {
				// ボタンが並んでから出す
				anchor.post(new Runnable() {
					@Override
					public void run() {
						pallet.voicePalletShow(anchor);
					}
				});
			}
		}
	}

	/** 共同編集の状態が変わった: 共有中はボタンの選択色を共有の色にする */
	public void collaboModeChanged() {
		boolean share = NsCollaboManager.isShare();
		for (Button button : _buttons) {
			// Every button gets the new background. The selected state stays with the view, so the
			// new drawable shows it at once.
			button.setBackgroundResource(share ? R.drawable.editor_btn_share_bg : R.drawable.editor_btn_bg);
		}
	}

	/** コマンドの可否とノートのモードからボタンの状態を揃える */
	public void updateButtonState() {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window == null) {
			return;
		}
		NtCommandManager commands = window.getCommandManager();
		for (int i = 0; i < MODES.length; i++) {
			// MODE_COMMANDS[i] decides whether the button for MODES[i] is enabled.
			_buttons[i].setEnabled(commands.isCommandEnabled(MODE_COMMANDS[i]));
		}
		NtNoteController sheet = window.getMainSheet();
		if (sheet != null) {
			// Goes through notifySelectCommand, so the selection is set by the same posted update
			// as a reported mode change.
			notifySelectCommand(NtCommand.CMD_SET_NOTEMODE, sheet.getNoteMode().intValue());
		}
	}

	public void notifyEnableCommand(final NtCommand command, final boolean enabled) {
		// Matches by identity against the three availability commands; any other command leaves
		// the buttons alone. Each change is posted to its button, so callers off the UI thread are
		// supported.
		for (int i = 0; i < MODE_COMMANDS.length; i++) {
			if (MODE_COMMANDS[i] == command) {
				final Button button = _buttons[i];
				button.post(new Runnable() {
					@Override
					public void run() {
						button.setEnabled(enabled);
					}
				});
			}
		}
	}

	public void notifySelectCommand(NtCommand command, final int result) {
		if (command != NtCommand.CMD_SET_NOTEMODE) {
			return;
		}
		_modeBar.post(new Runnable() {
			@Override
			public void run() {
				NtNoteController.NoteMode mode = NtNoteController.NoteMode.valueOf(result);
				for (int i = 0; i < MODES.length; i++) {
					// One button is selected when the mode is one of MODES; otherwise none is.
					_buttons[i].setSelected(MODES[i] == mode);
				}
			}
		});
	}

	//------------------------------------------------------------------------
	// バーのボタンの背景 (FxManager、キャビネットの画面も使う)

	/**
	 * 画像リソース resid を w x h に描いた背景を view に付ける。view のタグが FxId なら、
	 * その表題を画像に書く。押している間は押下の下地 (share なら共有の色) に重ねる。
	 */
	public static void setEtc(View view, int resid, int w, int h, boolean share) {
		// Nothing is built for a zero or negative size, so the view keeps its current background.
		if (w <= 0 || h <= 0) {
			return;
		}
		Resources res = view.getResources();
		Bitmap normal = HoverCm.makeImage(w, h, resid);
		Bitmap disabled = HoverCm.makePushImage(normal, 0x99FFFFFF);
		String title = FxManagerDef.getTitleText(view.getTag());
		// The title goes on both bitmaps, so the label is still drawn when the button is disabled.
		HoverCm.drawTitle(new Canvas(normal), w, h, title);
		HoverCm.drawTitle(new Canvas(disabled), w, h, title);
		// StateListDrawable uses the first state set that matches. Pressed therefore wins over
		// disabled, and the empty set added last is the fallback.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, onBase(res, normal, share));
		states.addState(new int[] { -android.R.attr.state_enabled }, new BitmapDrawable(res, disabled));
		states.addState(new int[] {}, new BitmapDrawable(res, normal));
		view.setBackground(states);
	}

	/**
	 * 選択できるボタン (一覧表示の切り替えなど): 選択中と押下中は押下の下地に画像を重ねる。
	 */
	public static void setSelectBtn(Button button, Bitmap image, int w, int h, boolean share) {
		Resources res = button.getResources();
		// Sizes are raised to at least 1 pixel because createScaledBitmap rejects widths or
		// heights below 1.
		Bitmap sized = Bitmap.createScaledBitmap(image, Math.max(1, w), Math.max(1, h), true);
		Drawable selected = onBase(res, sized, share);
		StateListDrawable states = new StateListDrawable();
		// Selected and pressed share one composite drawable; the plain scaled image covers every
		// other state.
		states.addState(new int[] { android.R.attr.state_selected }, selected);
		states.addState(new int[] { android.R.attr.state_pressed }, selected);
		states.addState(new int[] {}, new BitmapDrawable(res, sized));
		button.setBackground(states);
		// The button is sized to the raw w and h, not to the clamped bitmap size.
		button.setWidth(w);
		button.setHeight(h);
	}

	/** 押下の下地 (bar_btn_base_push[_share]) の上に image を描いたもの */
	private static Drawable onBase(Resources res, Bitmap image, boolean share) {
		// The composite has the image's size. The base is stretched to fill it, and the image
		// drawn at the origin covers it exactly.
		Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable base = res.getDrawable(share ? R.drawable.bar_btn_base_push_share : R.drawable.bar_btn_base_push, null);
		base.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		base.draw(canvas);
		canvas.drawBitmap(image, 0, 0, null);
		return new BitmapDrawable(res, bitmap);
	}
}
