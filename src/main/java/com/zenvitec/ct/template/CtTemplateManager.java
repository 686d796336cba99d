package com.zenvitec.ct.template;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvitec.cm.CmUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * タグのテンプレート（ノートに付けるときに選べるタグ名の一覧）を管理する。
 */
public class CtTemplateManager {
	private static final String PREFS_NAME = "CtTemplateManager";
	private static final String KEY_TAGS = "templateTags";
	private static final CtTemplateManager _instance = new CtTemplateManager();

	public static CtTemplateManager instance() {
		return _instance;
	}

	private SharedPreferences prefs() {
		return CmUtils.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public List<String> getTemplateTags() {
		String tags = prefs().getString(KEY_TAGS, "");
		return tags.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(tags.split("\n")));
	}

	public void setTemplateTags(List<String> tags) {
		StringBuilder sb = new StringBuilder();
		for (String tag : tags) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(tag);
		}
		prefs().edit().putString(KEY_TAGS, sb.toString()).apply();
	}

	/** 設定をすべて初期状態に戻す */
	public void resetAllSettings() {
		prefs().edit().clear().apply();
	}
}
