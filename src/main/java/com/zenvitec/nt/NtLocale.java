package com.zenvitec.nt;

/**
 * アプリが扱うロケール
 */
public enum NtLocale {
	ja("ja"),
	en("en");

	/** サーバーに送るロケール文字列 */
	private final String _localeString;

	NtLocale(String localeString) {
		_localeString = localeString;
	}

	public String localeString() {
		return _localeString;
	}
}
