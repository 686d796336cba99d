/*
 * Records that a library's page order awaits sync, by calling DmLibrarySyncData.put with the kind
 * 'index' and the action 'update'.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.DmLibraryType;

/**
 * ライブラリのページ並び (index.xml) の同期待ちを記録する
 */
public class DmLibraryIndexXMLSyncDataManager {

	private static final DmLibraryIndexXMLSyncDataManager _instance = new DmLibraryIndexXMLSyncDataManager();

	public static DmLibraryIndexXMLSyncDataManager getInstance() {
		return _instance;
	}

	public void putIndexXMLSyncDataForUpdate(String entityId, DmLibraryType libraryType) {
		DmLibrarySyncData.put("index", entityId, libraryType, "update");
	}
}
