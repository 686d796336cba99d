package com.zenvitec.dm.fw;

/**
 * ドキュメント管理の共通ユーティリティ
 */
public class DmUtils {

	/**
	 * 現在日時を数値 (UNIX 時間, 秒, 小数部はミリ秒) で返す。メタデータの日付と同じ形。
	 */
	public static Double nowDateAsNumber() {
		// Example: 12345 ms gives 12.345 seconds.
		return Double.valueOf(System.currentTimeMillis() / 1000.0);
	}
}
