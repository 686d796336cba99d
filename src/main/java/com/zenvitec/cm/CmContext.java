/*
 * Carries per-operation extra data in a synchronized map, plus a cancellation flag that background
 * work polls.
 */
package com.zenvitec.cm;

import java.util.HashMap;
import java.util.Map;

/**
 * コマンドや処理に渡すコンテキスト。
 * 任意の追加データ (ExtData) と、バックグラウンド処理の中断フラグを持つ。
 */
public class CmContext {
	private final Map<String, Object> _extData = new HashMap<String, Object>();
	/**
	 * Volatile so a cancel() from one thread is seen by a task polling isCancelled() on another.
	 */
	private volatile boolean _cancelled = false;

	public CmContext() {
	}

	public synchronized void setExtData(String key, Object value) {
		_extData.put(key, value);
	}

	/** 登録されていなければ null */
	public synchronized Object getExtData(String key) {
		return _extData.get(key);
	}

	/** 登録されていなければ defValue */
	@SuppressWarnings("unchecked")
	public synchronized <T> T getExtData(String key, T defValue) {
		// A key stored with a null value returns null, not defValue; the cast is unchecked, so a
		// wrong type fails where the caller uses the result.
		return _extData.containsKey(key) ? (T)_extData.get(key) : defValue;
	}

	/** 処理の中断を要求する。実行中の処理は isCancelled() を見て止まる。 */
	public void cancel() {
		_cancelled = true;
	}

	public boolean isCancelled() {
		return _cancelled;
	}
}
