package com.zenvitec.nt;

import java.util.Locale;

/**
 * アプリで使う言語 (ロケール) のユーティリティ
 */
public class NtLocaleUtils {

	/**
	 * 現在の言語。端末のロケールから言語だけを取り出したもの (ja_JP なら ja)。
	 */
	public static Locale getCurrentLocale() {
		// Country and variant are dropped, so en_US gives en.
		return new Locale(Locale.getDefault().getLanguage());
	}

	/**
	 * サーバやサンプル定義で使う言語文字列 ("ja", "en" ...)
	 */
	public static String localeStringFromLocale(Locale locale) {
		return locale.getLanguage();
	}
}
