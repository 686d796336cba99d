package com.zenvitec.df.controller;

import com.zenvitec.cm.CmContext;

/**
 * コントローラの処理に渡すコンテキスト。
 * 中断 (cancel/isCancelled) は CmContext のもの。閉じる途中かどうか (closed) を持つ。
 */
public class ControllerContext extends CmContext {
	/**
	 * Volatile so a flag set on one thread is seen by processing running on another.
	 */
	private volatile boolean _closed = false;

	public ControllerContext() {
	}

	/** ドキュメントを閉じる途中の処理なら true にする */
	public void setClosed(boolean closed) {
		_closed = closed;
	}

	public boolean isClosed() {
		return _closed;
	}
}
