package com.zenvitec.tle;

/**
 * 手書きと文字の変換の種類。
 * ToFont: 選択したインクを文字に、ToStroke: 選択した文字をインクに (All は頁の全体)。
 */
public enum TextLineExtractType {
	/**
	 * The manager treats ToFont and ToFontAll alike and needs a recognizer for both.
	 */
	ToFont,
	ToFontAll,
	ToStroke,
	ToStrokeAll;
}
