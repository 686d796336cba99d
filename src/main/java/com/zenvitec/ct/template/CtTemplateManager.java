/*
 * Singleton over a private SharedPreferences file for tag templates; the file is looked up through
 * the application context on every call.
 */
package com.zenvitec.ct.template;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvitec.cm.CmUtils;

/**
 * タグのテンプレート（ノートに付けるときに選べるタグ名の一覧）を管理する。
 */
public class CtTemplateManager {
	private static final String PREFS_NAME = "CtTemplateManager";
	private static final CtTemplateManager _instance = new CtTemplateManager();

	public static CtTemplateManager instance() {
		return _instance;
	}

	private SharedPreferences prefs() {
		return CmUtils.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** 設定をすべて初期状態に戻す */
	public void resetAllSettings() {
		// apply clears the in-memory values at once and writes the file in the background.
		prefs().edit().clear().apply();
	}
}
