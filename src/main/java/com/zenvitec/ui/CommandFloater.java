/*
 * Shows undo and redo buttons that drive the editor's command manager. bind sets each button's
 * starting enabled state from the current editor window, if one exists.
 */
package com.zenvitec.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;

/**
 * 編集画面に浮かぶ「元に戻す」「やり直す」(R.id.floater_undo / floater_redo)。
 * ボタンの有効・無効はエディタが CMD_UNDO / CMD_REDO の可否で変える。
 */
public class CommandFloater extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.editor_command_floater, container, false);
		bind(view.findViewById(R.id.floater_undo), NtCommand.CMD_UNDO);
		bind(view.findViewById(R.id.floater_redo), NtCommand.CMD_REDO);
		return view;
	}

	private static void bind(View button, final NtCommand command) {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window != null) {
			button.setEnabled(window.getCommandManager().isCommandEnabled(command));
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looked up again at click time, so the click acts on whichever editor is current
				// then and does nothing when there is none.
				NtEditorWindowController window = NtEditorWindowController.getInstance();
				if (window == null) {
					return;
				}
				NtCommandManager commands = window.getCommandManager();
				// Checked again so a click on a stale, still-enabled button does not run a command
				// that has become unavailable.
				if (commands.isCommandEnabled(command)) {
					commands.execCommand(command, null);
				}
			}
		});
	}
}
