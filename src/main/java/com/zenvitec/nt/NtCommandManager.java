/*
 * Keeps a set of disabled commands and lets the owning processor veto the rest. A command runs
 * only if it is not in the set and processInhibitCommand returns false. Enable changes reach the
 * processor with that combined result, so the screen also reflects inhibition. The set is locked
 * for each access, but processor calls happen outside the lock on the caller's thread.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;

import java.util.EnumSet;

/**
 * コマンドの実行窓口。
 * コマンドごとの有効状態 (enableCommand) を持ち、持ち主 (ICommandProcessor) の閉塞判定と合わせて、
 * 有効で閉塞されていないコマンドだけを持ち主に実行させる。呼んだスレッドで実行する。
 */
public class NtCommandManager {
	/** enableCommand の指定 */
	public enum Grayout {
		/** 有効 (閉塞の判定に任せる) */
		AUTO,
		/** 無効 */
		DISABLE
	}

	private final ICommandProcessor _processor;
	/**
	 * Starts empty, so every command counts as enabled until disabled.
	 */
	private final EnumSet<NtCommand> _disabled = EnumSet.noneOf(NtCommand.class);

	public NtCommandManager(ICommandProcessor processor) {
		_processor = processor;
	}

	/** すべてのコマンドを有効に戻す (ドキュメントを開くたびに呼ぶ) */
	public void init() {
		synchronized (_disabled) {
			_disabled.clear();
		}
	}

	/**
	 * コマンドを実行する。無効か閉塞されているコマンドは実行しない。
	 */
	public void execCommand(NtCommand command, CmContext options) {
		// Inhibition is asked again on each execution, since it can change without any
		// enableCommand call.
		if (!isCommandSurelyEnabled(command)) {
			CmLog.debug("NtCommandManager: %s is disabled or inhibited.", command);
			return;
		}
		// The processor's boolean result is ignored.
		_processor.performCommand(command, options);
	}

	/** 有効状態を変え、閉塞も含めた結果を画面に伝える */
	public void enableCommand(NtCommand command, Grayout grayout) {
		synchronized (_disabled) {
			if (grayout == Grayout.DISABLE) {
				_disabled.add(command);
			} else {
				_disabled.remove(command);
			}
		}
		// Example: AUTO on a command the processor inhibits still reports false to the screen.
		_processor.processEnableCommand(command, isCommandSurelyEnabled(command));
	}

	/** enableCommand で無効にされていなければ true (閉塞は見ない) */
	public boolean isCommandEnabled(NtCommand command) {
		synchronized (_disabled) {
			return !_disabled.contains(command);
		}
	}

	/** 有効で、閉塞もされていなければ true */
	public boolean isCommandSurelyEnabled(NtCommand command) {
		return isCommandEnabled(command) && !_processor.processInhibitCommand(command);
	}

	/** 選択状態 (true なら 1、false なら 0) を画面に伝える */
	public void selectCommand(NtCommand command, boolean selected) {
		selectCommand(command, selected ? 1 : 0);
	}

	/** 選択状態 (モードの番号など) を画面に伝える */
	public void selectCommand(NtCommand command, int selected) {
		_processor.processSelectCommand(command, selected);
	}
}
