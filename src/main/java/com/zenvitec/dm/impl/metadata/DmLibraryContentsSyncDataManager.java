/*
 * Records that a library item's content awaits sync. It calls DmLibrarySyncData.put with the kind
 * 'contents', the item id, its library type and the action 'update' or 'delete'.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.DmLibraryType;

/**
 * ライブラリ項目の内容の同期待ち (更新/削除) を記録する
 */
public class DmLibraryContentsSyncDataManager {

	private static final DmLibraryContentsSyncDataManager _instance = new DmLibraryContentsSyncDataManager();

	public static DmLibraryContentsSyncDataManager getInstance() {
		return _instance;
	}

	public void putContentsSyncDataForUpdate(String entityId, DmLibraryType libraryType) {
		DmLibrarySyncData.put("contents", entityId, libraryType, "update");
	}

	public void putContentsSyncDataForDelete(String entityId, DmLibraryType libraryType) {
		DmLibrarySyncData.put("contents", entityId, libraryType, "delete");
	}
}
