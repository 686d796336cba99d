package com.zenvitec.lb;

/**
 * ライブラリ共通の定数
 */
public class LbConstants {

	// ライブラリのページ種別 (タブの並び)
	public enum LbPageType {
		/**
		 * The order is the tab order. Inserting a constant shifts the ordinal of every constant
		 * after it.
		 */
		LbPageType_HISTORY,
		LbPageType_BOOKMARK,
		LbPageType_USER,
		LbPageType_SYSTEM,
		LbPageType_DOWNLOAD,
		LbPageType_STORE,
		LbPageType_MAX,		// 全種別を表す
	}

	// ストアページの状態 (ページデータの "g_pageStatus")
	public enum StorePageStatus {
		SERVER_MAINTENANCE_CHECKING,	// ストアは使わないので初期状態のまま
	}
}
