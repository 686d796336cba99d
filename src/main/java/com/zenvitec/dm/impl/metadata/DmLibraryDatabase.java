/*
 * Opens library.db through SQLiteOpenHelper and, on first use, creates a metadata table and a
 * sync-record table. Both tables are keyed first by library type, so all types share one file. get
 * returns a writable database from one shared helper.
 */
package com.zenvitec.dm.impl.metadata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvitec.cm.CmUtils;

/**
 * ライブラリのメタデータと同期待ち記録の SQLite データベース (library.db)
 */
class DmLibraryDatabase extends SQLiteOpenHelper {

	static final String TABLE_META = "library_meta";
	static final String TABLE_SYNC = "library_sync";

	private static DmLibraryDatabase _instance = null;
	private final Context _context;

	private DmLibraryDatabase(Context context) {
		super(context, "library.db", null, 1);
		_context = context;
	}

	// アプリのコンテキストが変わったら (テスト等) 開き直す
	static synchronized SQLiteDatabase get() {
		Context ctx = CmUtils.getApplicationContext();
		// Contexts are compared by identity. On a change, the old helper is closed and a new one
		// is built for the current context.
		if (_instance == null || _instance._context != ctx) {
			if (_instance != null) {
				_instance.close();
			}
			_instance = new DmLibraryDatabase(ctx);
		}
		return _instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_META + " ("
				+ "library_type TEXT NOT NULL, entity_id TEXT NOT NULL, type TEXT, name TEXT,"
				+ " create_date INTEGER, update_date INTEGER, last_access INTEGER, use_date INTEGER,"
				+ " bookmarked INTEGER, download_date INTEGER, product_id TEXT, product_name TEXT,"
				+ " creator_id TEXT, creator_name TEXT, is_free INTEGER, is_trial INTEGER,"
				+ " PRIMARY KEY (library_type, entity_id))");
		// Each type, entity and kind gets one row, so an entity can hold separate 'contents' and
		// 'index' records.
		db.execSQL("CREATE TABLE " + TABLE_SYNC + " ("
				+ "library_type TEXT NOT NULL, entity_id TEXT NOT NULL, kind TEXT NOT NULL,"
				+ " action TEXT NOT NULL, date INTEGER,"
				+ " PRIMARY KEY (library_type, entity_id, kind))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
