/*
 * Keeps an ordered list of handler entries, each optionally tagged with an owner, and calls them
 * in registration order on fire(). Registration and removal lock the listener, while fire() copies
 * the list under the lock and calls the handlers outside it.
 */
package com.zenvitec.cm;

import java.util.ArrayList;
import java.util.List;

/**
 * イベントのハンドラ一覧。fire() で登録順に呼び出す。
 * 持ち主 (owner) を付けて登録したハンドラは remove(owner) でまとめて外せる。
 */
public class CmEventListener<T> {
	private static class Entry<T> {
		/**
		 * Null for entries added through add(handler).
		 */
		final Object owner;
		final ICmEventHandler<T> handler;
		Entry(Object owner, ICmEventHandler<T> handler) {
			this.owner = owner;
			this.handler = handler;
		}
	}

	private final List<Entry<T>> _entries = new ArrayList<Entry<T>>();

	public CmEventListener() {
	}

	public void add(ICmEventHandler<T> handler) {
		add(null, handler);
	}

	public synchronized void add(Object owner, ICmEventHandler<T> handler) {
		_entries.add(new Entry<T>(owner, handler));
	}

	public synchronized void remove(ICmEventHandler<T> handler) {
		// Walks backwards so removing index i does not shift entries still to be checked; every
		// registration of the same handler goes.
		for (int i = _entries.size() - 1; i >= 0; i--) {
			if (_entries.get(i).handler == handler) {
				_entries.remove(i);
			}
		}
	}

	/** owner を付けて登録したハンドラをすべて外す */
	public synchronized void remove(Object owner) {
		for (int i = _entries.size() - 1; i >= 0; i--) {
			// Compared by identity; passing null removes every entry registered without an owner.
			if (_entries.get(i).owner == owner) {
				_entries.remove(i);
			}
		}
	}

	public synchronized void removeAll() {
		_entries.clear();
	}

	/**
	 * 呼び出し中にハンドラが増減してもよいように、一覧の写しに対して呼ぶ。
	 */
	public void fire(T arg) {
		List<Entry<T>> entries;
		synchronized (this) {
			entries = new ArrayList<Entry<T>>(_entries);
		}
		for (Entry<T> entry : entries) {
			// An exception from a handler leaves fire() and the remaining handlers are not called.
			entry.handler.invoke(arg);
		}
	}
}
