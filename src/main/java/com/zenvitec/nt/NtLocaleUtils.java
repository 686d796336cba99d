package com.zenvitec.nt;

import java.util.Locale;

/**
 * ロケールのユーティリティ
 */
public class NtLocaleUtils {
	/** 端末の言語に対応するロケール (日本語以外は英語) */
	public static NtLocale getCurrentLocale() {
		String language = Locale.getDefault().getLanguage();
		return "ja".equals(language) ? NtLocale.ja : NtLocale.en;
	}

	/** サーバーやデータに書くロケール文字列 ("ja", "en") */
	public static String localeStringFromLocale(NtLocale locale) {
		return locale.localeString();
	}
}
