/*
 * A process-wide ordered list of live activities, whose last entry is the one that dialogs use.
 * All access is synchronized, so any thread may register, unregister or query.
 */
package com.zenvitec.ui;

import android.app.Activity;

import java.util.LinkedList;

/**
 * 表示中の Activity を覚えておく。
 * Activity は onResume などで登録し、onPause で外す。現在の Activity は最後に登録されて、まだ外されていないもの。
 */
public class UiCurrentActivityManager {
	private static final UiCurrentActivityManager _instance = new UiCurrentActivityManager();

	private final LinkedList<Activity> _activities = new LinkedList<Activity>();

	public static UiCurrentActivityManager getInstance() {
		return _instance;
	}

	public synchronized void registerActivity(Activity activity) {
		// Removing first keeps each activity in the list at most once, and registering it again
		// moves it to the end.
		_activities.remove(activity);
		_activities.addLast(activity);
	}

	public synchronized void unregisterActivity(Activity activity) {
		_activities.remove(activity);
	}

	/** なければ null */
	public synchronized Activity getCurrentActivity() {
		return _activities.isEmpty() ? null : _activities.getLast();
	}
}
