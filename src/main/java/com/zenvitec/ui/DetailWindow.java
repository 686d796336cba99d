/*
 * Builds a fragment panel of buttons for note modes, ink tools and several editor commands, each
 * run through the editor window's command manager. onCreateView creates the rows, keeping the mode
 * buttons by MODES index and the command buttons with their command as tag. refresh, called from
 * onStart, rereads the enabled state of each button and marks the current mode.
 * notifyEnableCommand and notifySelectCommand post their changes through the view so they run on
 * the UI thread.
 */
package com.zenvitec.ui;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtNoteController;

import java.util.ArrayList;

/**
 * 詳細操作ウィンドウ (下のバーの「詳細」): モード、ペンのツール、元に戻す・やり直す、ズーム、検索、頁の追加のボタンを
 * 一枚に並べる。ボタンの有効・無効はコマンドの可否、モードのボタンは今のモードを選択表示にする。
 */
public class DetailWindow extends Fragment {
	/** モード以外のボタン: コマンドと文字 */
	private static final NtCommand[] COMMANDS = {
		NtCommand.CMD_UNDO, NtCommand.CMD_REDO, NtCommand.CMD_ZOOM_ENTIRE_PAPER, NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH,
		NtCommand.CMD_SHOW_SEARCH_TEXT_BAR, NtCommand.CMD_NEW_PAGE };
	/**
	 * Paired with COMMANDS by index; both arrays must stay the same length.
	 */
	private static final int[] CAPTIONS = {
		R.string.Fx_UNDO, R.string.Fx_REDO, R.string.Fx_ZOOM_ENTRE_PAPER, R.string.Fx_ZOOM_FIT_PAPER_WIDTH,
		R.string.Fx_SHOW_SEARCH_TEXT_BAR, R.string.Fx_NEW_PAGE };

	private static final int[] TOOLS = { NtInkManager.TOOL_PEN, NtInkManager.TOOL_ERASER, NtInkManager.TOOL_SELECT };
	/**
	 * Paired with TOOLS by index.
	 */
	private static final int[] TOOL_CAPTIONS = { R.string.Menu_Mode_Pen, R.string.Editor_Tool_Eraser, R.string.Fx_TEXT_CTX_SELECT };

	/**
	 * Indexed like CustomHoverSelectorView.MODES, MODE_CAPTIONS and MODE_COMMANDS.
	 */
	private final Button[] _modeButtons = new Button[CustomHoverSelectorView.MODES.length];
	/**
	 * Each button's tag holds its NtCommand, which refresh and notifyEnableCommand match on.
	 */
	private final ArrayList<Button> _commandButtons = new ArrayList<Button>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout panel = new LinearLayout(inflater.getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundResource(R.drawable.editor_panel_bg);
		int pad = (int)CmUtils.dipToPx(8);
		panel.setPadding(pad, pad, pad, pad);
		// A clickable background consumes taps on the panel's gaps, so they do not fall through to
		// the views beneath.
		panel.setClickable(true);

		TextView title = new TextView(inflater.getContext());
		title.setText(R.string.Editor_DetailWindow);
		title.setTextColor(Color.WHITE);
		panel.addView(title);

		LinearLayout modes = new LinearLayout(inflater.getContext());
		panel.addView(modes);
		for (int i = 0; i < CustomHoverSelectorView.MODES.length; i++) {
			final NtNoteController.NoteMode mode = CustomHoverSelectorView.MODES[i];
			_modeButtons[i] = addButton(modes, CustomHoverSelectorView.MODE_CAPTIONS[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmContext options = new CmContext();
					// The chosen mode is passed under the key "index", the same key
					// CustomMenuView.makeModeRow uses.
					options.setExtData("index", mode);
					exec(NtCommand.CMD_SET_NOTEMODE, options);
				}
			});
		}
		// ペンのツール: ペン・消しゴム・選択 (ペンモードにして描画ユニットが読むツールを変える)
		LinearLayout tools = new LinearLayout(inflater.getContext());
		panel.addView(tools);
		for (int i = 0; i < TOOLS.length; i++) {
			final int tool = TOOLS[i];
			addButton(tools, TOOL_CAPTIONS[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tool is set before the mode command is executed, so it is already in
					// place when pen mode takes effect.
					NtInkManager.setTool(tool);
					CmContext options = new CmContext();
					options.setExtData("index", NtNoteController.NoteMode.PEN);
					exec(NtCommand.CMD_SET_NOTEMODE, options);
				}
			});
		}
		LinearLayout row = null;
		for (int i = 0; i < COMMANDS.length; i++) {
			// Starts a new row at every even index, giving two buttons per row: six commands make
			// three rows, and index 0 guarantees row is set before use.
			if (i % 2 == 0) {
				row = new LinearLayout(inflater.getContext());
				panel.addView(row);
			}
			final NtCommand command = COMMANDS[i];
			Button button = addButton(row, CAPTIONS[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exec(command, null);
				}
			});
			button.setTag(command);
			_commandButtons.add(button);
		}

		// 右下、下のバーの上
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)CmUtils.dipToPx(280), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
		lp.rightMargin = pad;
		lp.bottomMargin = (int)CmUtils.dipToPx(56);
		panel.setLayoutParams(lp);
		return panel;
	}

	@Override
	public void onStart() {
		super.onStart();
		refresh();
	}

	private Button addButton(LinearLayout row, int textId, View.OnClickListener listener) {
		Button button = new Button(row.getContext());
		button.setText(textId);
		button.setAllCaps(false);
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.editor_btn_bg);
		button.setOnClickListener(listener);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int)CmUtils.dipToPx(40), 1);
		// These margins are raw pixels, unlike the dp sizes elsewhere.
		lp.setMargins(2, 4, 2, 0);
		row.addView(button, lp);
		return button;
	}

	private static void exec(NtCommand command, CmContext options) {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		// The command is silently dropped while there is no editor window or the note is not
		// prepared.
		if (window != null && window.isNotePrepared()) {
			window.getCommandManager().execCommand(command, options);
		}
	}

	/** ボタンの可否と今のモードを読み直す */
	public void refresh() {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		// A null view means onCreateView has not built the buttons yet, so there is nothing to
		// update.
		if (window == null || getView() == null) {
			return;
		}
		NtCommandManager commands = window.getCommandManager();
		for (int i = 0; i < CustomHoverSelectorView.MODES.length; i++) {
			_modeButtons[i].setEnabled(commands.isCommandEnabled(CustomHoverSelectorView.MODE_COMMANDS[i]));
		}
		for (Button button : _commandButtons) {
			button.setEnabled(commands.isCommandEnabled((NtCommand)button.getTag()));
		}
		NtNoteController sheet = window.getMainSheet();
		if (sheet != null) {
			// Without a main sheet only the enabled states are updated; the mode selection stays
			// as it was.
			selectMode(sheet.getNoteMode());
		}
	}

	private void selectMode(NtNoteController.NoteMode mode) {
		for (int i = 0; i < CustomHoverSelectorView.MODES.length; i++) {
			_modeButtons[i].setSelected(CustomHoverSelectorView.MODES[i] == mode);
		}
	}

	public void notifyEnableCommand(final NtCommand command, final boolean enabled) {
		final View view = getView();
		if (view == null) {
			return;
		}
		view.post(new Runnable() {
			@Override
			public void run() {
				// Every entry whose command matches is updated, not only the first one.
				for (int i = 0; i < CustomHoverSelectorView.MODE_COMMANDS.length; i++) {
					if (CustomHoverSelectorView.MODE_COMMANDS[i] == command) {
						_modeButtons[i].setEnabled(enabled);
					}
				}
				for (Button button : _commandButtons) {
					if (button.getTag() == command) {
						button.setEnabled(enabled);
					}
				}
			}
		});
	}

	/** モードの選択を映す。扱ったら true */
	public boolean notifySelectCommand(NtCommand command, final int result) {
		final View view = getView();
		// Any command other than mode selection, or a missing view, returns false with nothing
		// done.
		if (command != NtCommand.CMD_SET_NOTEMODE || view == null) {
			return false;
		}
		view.post(new Runnable() {
			@Override
			public void run() {
				// True is returned once this update is queued, before the mode is actually shown.
				selectMode(NtNoteController.NoteMode.valueOf(result));
			}
		});
		return true;
	}
}
