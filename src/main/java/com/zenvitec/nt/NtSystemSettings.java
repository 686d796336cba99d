package com.zenvitec.nt;

import android.app.Activity;
import android.content.Context;

/**
 * アプリ全体のシステム設定 (ペン設定など)
 */
public class NtSystemSettings {
	private static NtSystemSettings _instance = null;

	private final Context _context;

	private NtSystemSettings(Context context) {
		_context = context;
	}

	/** 最初の呼び出しでインスタンスを作る。2 回目以降は何もしない */
	public static synchronized void initialize(Activity activity) {
		if (_instance == null) {
			_instance = new NtSystemSettings(activity.getApplicationContext());
		}
	}
}
