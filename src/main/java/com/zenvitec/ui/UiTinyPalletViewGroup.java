/*
 * Builds a hidden vertical panel of four voice command buttons that voicePalletShow opens beneath
 * an anchor view, or closes if it is already open. Each button sends its NtCommand through the
 * editor window's command manager. Before each opening, updateDetailView asks that manager which
 * commands are enabled. The most recently built instance is held through a weak static reference
 * so other code can reach it with getPallet. notifySelectCommand marks the record button from the
 * recording command's result.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;

import java.lang.ref.WeakReference;

/**
 * 小さなパレット (音声): 録音、インデックス、再生、一覧のボタン。アンカーのボタンの下に開き、
 * もう一度開こうとすると閉じる。ホバーセレクタ (CustomHoverSelectorView) が持つ。
 */
public class UiTinyPalletViewGroup extends LinearLayout {
	/**
	 * COMMANDS, CAPTIONS and _buttons are parallel by index, so they must keep the same length and
	 * order. Index 0 must stay the recording command because notifySelectCommand highlights
	 * _buttons[0].
	 */
	private static final NtCommand[] COMMANDS = {
		NtCommand.CMD_VC_START_RECORDING, NtCommand.CMD_VC_ADD_INDEX,
		NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, NtCommand.CMD_VC_SHOW_PLAYLIST };
	private static final int[] CAPTIONS = {
		R.string.Editor_Voice_Record, R.string.Editor_Voice_Index, R.string.Editor_Voice_Play, R.string.Editor_Voice_List };

	/** いまの画面のパレット */
	private static WeakReference<UiTinyPalletViewGroup> s_pallet = new WeakReference<UiTinyPalletViewGroup>(null);

	private final Button[] _buttons = new Button[COMMANDS.length];

	public UiTinyPalletViewGroup(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.editor_panel_bg);
		int pad = (int)CmUtils.dipToPx(4);
		setPadding(pad, pad, pad, pad);
		// Starts hidden, so getVoicePalletShown is false until the first voicePalletShow.
		setVisibility(GONE);
		for (int i = 0; i < COMMANDS.length; i++) {
			// Copied into a final local so each anonymous listener captures its own command rather
			// than the loop index.
			final NtCommand command = COMMANDS[i];
			Button button = new Button(context);
			button.setText(CAPTIONS[i]);
			button.setAllCaps(false);
			button.setTextColor(Color.WHITE);
			button.setBackgroundResource(R.drawable.editor_btn_bg);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NtEditorWindowController window = NtEditorWindowController.getInstance();
					// With no editor window the click does nothing.
					if (window != null) {
						window.getCommandManager().execCommand(command, null);
					}
				}
			});
			LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)CmUtils.dipToPx(40));
			lp.topMargin = pad;
			addView(button, lp);
			_buttons[i] = button;
		}
		// Each new pallet replaces the previous one as the reachable instance. Once the pallet is
		// collected, getPallet returns null.
		s_pallet = new WeakReference<UiTinyPalletViewGroup>(this);
	}

	/** いまの画面のパレット (無ければ null) */
	public static UiTinyPalletViewGroup getPallet() {
		return s_pallet.get();
	}

	public boolean getVoicePalletShown() {
		return getVisibility() == VISIBLE;
	}

	/** anchor の下に音声のパレットを開く (開いていれば閉じる) */
	public void voicePalletShow(View anchor) {
		if (getVoicePalletShown()) {
			setVisibility(GONE);
			return;
		}
		updateDetailView();
		// The pallet is moved only when its parent is a ViewGroup and its layout params are
		// FrameLayout params. Otherwise it opens wherever its layout already puts it.
		if (anchor != null && getParent() instanceof ViewGroup && getLayoutParams() instanceof FrameLayout.LayoutParams) {
			int[] a = new int[2];
			int[] p = new int[2];
			anchor.getLocationInWindow(a);
			((ViewGroup)getParent()).getLocationInWindow(p);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			// Both locations are in window coordinates, so their difference is the anchor's offset
			// inside the parent. An anchor at (300, 120) with height 40, in a parent at (0, 80),
			// gives left 300 and top 120 - 80 + 40 = 80, just under the anchor. Only the left
			// margin is clamped at 0.
			lp.leftMargin = Math.max(0, a[0] - p[0]);
			lp.topMargin = a[1] - p[1] + anchor.getHeight();
			setLayoutParams(lp);
		}
		setVisibility(VISIBLE);
		// Raised above its siblings so the frame draws it over the editor content.
		bringToFront();
	}

	/** コマンドの可否でボタンを有効・無効にする */
	public void updateDetailView() {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window == null) {
			return;
		}
		NtCommandManager commands = window.getCommandManager();
		for (int i = 0; i < COMMANDS.length; i++) {
			_buttons[i].setEnabled(commands.isCommandEnabled(COMMANDS[i]));
		}
	}

	/** 録音中は録音のボタンを選択表示にする */
	public void notifySelectCommand(NtCommand command, final int result) {
		if (command != NtCommand.CMD_VC_START_RECORDING) {
			return;
		}
		// Posted to the view's queue so the button is touched on the UI thread whichever thread
		// notifies. A result of 0 clears the selection and any other value selects it.
		post(new Runnable() {
			@Override
			public void run() {
				_buttons[0].setSelected(result != 0);
			}
		});
	}
}
