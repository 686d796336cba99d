/*
 * Writes one pending-sync row for a library entity, stamped with the current time in epoch
 * milliseconds, and logs any Exception from the write instead of throwing it.
 */
package com.zenvitec.dm.impl.metadata;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmLibraryType;

/**
 * 同期待ち記録 (種類ごとに entityId 1 件, 最後の操作で上書き)
 */
class DmLibrarySyncData {

	static void put(String kind, String entityId, DmLibraryType libraryType, String action) {
		try {
			ContentValues values = new ContentValues();
			// A null libraryType throws NullPointerException here; the catch below logs it, so no
			// row is written.
			values.put("library_type", libraryType.getName());
			values.put("entity_id", entityId);
			values.put("kind", kind);
			values.put("action", action);
			values.put("date", System.currentTimeMillis());
			// A row that clashes with an existing one on the table's unique constraint replaces it
			// instead of failing the insert.
			DmLibraryDatabase.get().insertWithOnConflict(DmLibraryDatabase.TABLE_SYNC, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			CmLog.error(e, "[DmLibrarySyncData] put " + kind + " " + entityId);
		}
	}
}
