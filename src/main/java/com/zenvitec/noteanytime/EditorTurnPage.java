/*
 * Connects the viewport's page-turn gesture to the page forward and page back commands. turnOver
 * returns false when there is no editor window, the activity is closing, the note is not prepared,
 * or the command is not surely enabled. In every other case it runs the command and returns true,
 * so the result tells the viewport whether a page turn happened.
 */
package com.zenvitec.noteanytime;

import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;

/**
 * 頁めくりのジェスチャ (ビューポートの端を越えて横に引く) を頁送りのコマンドにする。
 * コマンドが使えない (最初・最後の頁、共同編集で止められている、ノートの準備中) ならめくらない。
 */
public class EditorTurnPage implements Viewport.ITurnOverMediator {
	private final EditorActivity _activity;

	public EditorTurnPage(EditorActivity activity) {
		_activity = activity;
	}

	@Override
	public boolean turnOver(boolean forward) {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window == null || _activity.isClosing() || !window.isNotePrepared()) {
			return false;
		}
		NtCommand command = forward ? NtCommand.CMD_PAGE_FORW : NtCommand.CMD_PAGE_BACKW;
		NtCommandManager commands = window.getCommandManager();
		if (!commands.isCommandSurelyEnabled(command)) {
			return false;
		}
		commands.execCommand(command, null);
		return true;
	}
}
