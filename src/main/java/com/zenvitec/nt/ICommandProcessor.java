package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;

/**
 * NtCommandManager の持ち主。コマンドの実行と、有効・選択状態の通知、閉塞の判定を受け持つ。
 */
public interface ICommandProcessor {
	/** コマンドを実行する。処理したら true */
	boolean performCommand(NtCommand command, CmContext options);

	/** 有効状態が変わったことを画面に伝える */
	boolean processEnableCommand(NtCommand command, boolean enabled);

	/** 選択状態 (モードの番号など) が変わったことを画面に伝える */
	boolean processSelectCommand(NtCommand command, int selected);

	/** 今の状態で実行できないコマンドなら true */
	boolean processInhibitCommand(NtCommand command);
}
