/*
 * Runs one delayed action on the main looper and keeps at most one pending Runnable in _pending,
 * guarded by the object's lock.
 */
package com.zenvitec.cm;

import android.os.Handler;
import android.os.Looper;

/**
 * UIスレッドで一度だけ動くタイマー。
 * schedule() し直すと前の予約は取り消される。
 */
public class UiTimer {
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private Runnable _pending = null;

	public UiTimer() {
	}

	/** delay ミリ秒後に action をUIスレッドで実行する */
	public synchronized void schedule(final Runnable action, int delay) {
		cancel();
		_pending = new Runnable() {
			@Override
			public void run() {
				synchronized (UiTimer.this) {
					// A Runnable that already left the queue when cancel or schedule replaced it
					// sees a different _pending and does nothing.
					if (_pending != this) {
						return;		// 取り消し済み
					}
					// Cleared first, so isEnabled is false during the action and the action may
					// schedule again.
					_pending = null;
				}
				action.run();
			}
		};
		_handler.postDelayed(_pending, delay);
	}

	public synchronized void cancel() {
		if (_pending != null) {
			_handler.removeCallbacks(_pending);
			_pending = null;
		}
	}

	/** 予約中 (まだ動いていない) なら true */
	public synchronized boolean isEnabled() {
		return _pending != null;
	}
}
