/*
 * A full-screen button that opens the full-screen menu, anchored at itself, through the current
 * editor's flexible-UI manager. It starts with the show-bar label. When the note-mode command
 * reports a new mode, it switches to that mode's caption.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;

/**
 * バーを隠したとき (全画面) に出るボタン。今のモードの名前を出し、押すと全画面のメニュー
 * (ツールとモード、「バーを出す」) を開く。
 */
public class ShowBarButton extends Button {

	public ShowBarButton(Context context) {
		super(context);
		init();
	}

	public ShowBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setAllCaps(false);
		setTextColor(Color.WHITE);
		setBackgroundResource(R.drawable.editor_btn_bg);
		setText(R.string.Editor_Show_Bar);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no editor, or an editor without a manager, the tap does nothing.
				INtEditor editor = NtEditorWindowController.editorDelegate();
				FxManager fxmanager = (editor != null) ? editor.getFxmanager() : null;
				if (fxmanager != null) {
					fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_FULLSCREEN_MENU, v, null, FxManager.FxAnchorState.TOP);
				}
			}
		});
	}

	/** モードが変わったらその名前にする */
	public void notifySelectCommand(NtCommand command, final int selected) {
		if (command != NtCommand.CMD_SET_NOTEMODE) {
			return;
		}
		// post runs the text change on the view's thread, so the notification may come from any
		// thread.
		post(new Runnable() {
			@Override
			public void run() {
				int caption = CustomHoverSelectorView.modeCaption(NtNoteController.NoteMode.valueOf(selected));
				// A mode that has no caption (0) falls back to the show-bar label.
				setText(caption != 0 ? caption : R.string.Editor_Show_Bar);
			}
		});
	}
}
