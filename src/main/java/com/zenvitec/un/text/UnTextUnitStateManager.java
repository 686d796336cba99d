/*
 * A single shared instance tracks typing statistics between onDocumentEditStart and
 * onDocumentEditEnd, and keeps the info view in step with the focused text unit. The counts grow
 * only while _editing is true. Ending an edit logs the counts with the elapsed seconds and clears
 * the focus. Each state change holds the monitor only briefly and then calls updateInfoView, which
 * posts work to the view; that work shows the view only while some unit has focus.
 */
package com.zenvitec.un.text;

import android.os.SystemClock;
import android.view.View;

import com.zenvitec.cm.CmLog;

/**
 * テキスト入力の状態: ノートを開いている間の文字統計 (入力・削除した文字数と入力の時間) と、
 * それを見せる UnTextEditUserInfoView の表示。
 */
public class UnTextUnitStateManager {
	private static final UnTextUnitStateManager _instance = new UnTextUnitStateManager();

	private boolean _editing = false;
	private long _startTime = 0;
	private int _typed = 0;
	private int _deleted = 0;
	private UnTextUnit _focused = null;
	private UnTextEditUserInfoView _infoView = null;

	private UnTextUnitStateManager() {
	}

	public static UnTextUnitStateManager sharedInstance() {
		return _instance;
	}

	/** ノートの編集を始めた: 統計を取り始める */
	public synchronized void onDocumentEditStart() {
		_editing = true;
		// Uptime is in milliseconds since boot and does not count deep sleep, so the logged
		// duration leaves out time spent with the device asleep.
		_startTime = SystemClock.uptimeMillis();
		_typed = 0;
		_deleted = 0;
	}

	/** ノートの編集を終えた: 統計をログに出して止める */
	public synchronized void onDocumentEditEnd() {
		if (_editing) {
			// The integer division truncates: a start of 10000 ms and an end of 75500 ms log as 65
			// s.
			CmLog.info("UnTextUnitStateManager: typed %d, deleted %d characters in %d s", _typed, _deleted,
				(SystemClock.uptimeMillis() - _startTime) / 1000);
		}
		_editing = false;
		_focused = null;
		updateInfoView();
	}

	/** 画面を作り直したあと: フォーカスのあるテキストユニットがあれば情報を出し直す */
	public void checkRestoreEditUserInfo() {
		// The focused unit is read before the monitor is taken, so the lock is not held during the
		// UnTextUnit call.
		UnTextUnit unit = UnTextUnit.getFocusedTextUnit();
		synchronized (this) {
			_focused = unit;
		}
		updateInfoView();
	}

	/** UnTextUnit から: テキストユニットのフォーカスが変わった (外れたら null) */
	void onFocusChanged(UnTextUnit unit) {
		synchronized (this) {
			_focused = unit;
		}
		updateInfoView();
	}

	/** UnTextUnit から: 文字を added 文字入れ、removed 文字消した */
	void onTextChanged(int added, int removed) {
		synchronized (this) {
			// Changes made outside a start/end window are dropped, but the view is still refreshed
			// below.
			if (_editing) {
				_typed += added;
				_deleted += removed;
			}
		}
		updateInfoView();
	}

	public synchronized int getTypedCount() {
		return _typed;
	}

	public synchronized int getDeletedCount() {
		return _deleted;
	}

	/** UnTextEditUserInfoView から (画面に付いた・外れた) */
	void setInfoView(UnTextEditUserInfoView view) {
		synchronized (this) {
			_infoView = view;
		}
		updateInfoView();
	}

	synchronized UnTextUnit getFocused() {
		return _focused;
	}

	/**
	 * The view reference is copied under the lock and posted outside it. The Runnable calls
	 * getFocused only when it runs, so several quick posts all draw the latest focus rather than
	 * the focus at post time.
	 */
	private void updateInfoView() {
		final UnTextEditUserInfoView view;
		synchronized (this) {
			view = _infoView;
		}
		if (view != null) {
			view.post(new Runnable() {
				@Override
				public void run() {
					UnTextUnit unit = getFocused();
					view.setVisibility(unit != null ? View.VISIBLE : View.GONE);
					view.update(unit);
				}
			});
		}
	}
}
