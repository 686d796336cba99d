/*
 * Creates or reopens the SQLite database behind a SqlModelManager and keeps a registry of open
 * managers, so their models can be fully loaded before closing. createModelManager builds a fresh
 * file with its tables and root; restoreModelManager opens an existing file and loads its model
 * rows. On failure both log, close the database and return null. Managers join the registry when
 * opened and leave it through closed, which SqlModelManager.close calls.
 */
package com.zenvitec.sqldb;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModelManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * SQLite のモデルストア（.state ファイル）を作る・開く。
 */
public class SqlModelCreator {
	/** 開いているストア */
	private static final LinkedHashSet<SqlModelManager> _openManagers = new LinkedHashSet<SqlModelManager>();

	/** 新しいストアを作る（既存のファイルは消す）。失敗したら null */
	public static IModelManager createModelManager(File stateFile, String rootKind) {
		// Declared outside the try so a failure after opening can still close it.
		SQLiteDatabase db = null;
		try {
			// Any database already at this path is removed first, so creation always starts empty.
			SQLiteDatabase.deleteDatabase(stateFile);
			File dir = stateFile.getParentFile();
			if (dir != null) {
				// Parent directories are made so the database file can be created.
				dir.mkdirs();
			}
			db = open(stateFile, true);
			SqlModelManager manager = new SqlModelManager(stateFile, db);
			// initialize makes the tables and root and saves at once, so a returned manager
			// already has a complete file.
			manager.initialize(rootKind);
			opened(manager);
			return manager;
		} catch (RuntimeException ex) {
			CmLog.error(ex, "SqlModelCreator.createModelManager: " + stateFile);
			if (db != null) {
				db.close();
			}
			return null;
		}
	}

	/** 既存のストアを開く。無い・壊れているときは null */
	public static IModelManager restoreModelManager(File stateFile) {
		// A missing path or a directory gives null without touching SQLite.
		if (stateFile == null || !stateFile.isFile()) {
			return null;
		}
		SQLiteDatabase db = null;
		try {
			db = open(stateFile, false);
			SqlModelManager manager = new SqlModelManager(stateFile, db);
			// load throws IOException for an unknown format or a broken structure; the catch
			// covers that along with SQLite errors.
			manager.load();
			opened(manager);
			return manager;
		} catch (Exception ex) {
			CmLog.error(ex, "SqlModelCreator.restoreModelManager: " + stateFile);
			if (db != null) {
				db.close();
			}
			return null;
		}
	}

	/**
	 * 開いているストアのモデルをすべて読み込んでおく。
	 * ストアを閉じた後も（クリップボードなどに残った）モデルが使えるよう、閉じる前に呼ぶ。
	 */
	public static void touchModels() {
		// The registry is copied under its lock and each manager is loaded outside it, so the
		// registry lock is never held while a manager takes its own.
		ArrayList<SqlModelManager> managers;
		synchronized (_openManagers) {
			managers = new ArrayList<SqlModelManager>(_openManagers);
		}
		for (SqlModelManager manager : managers) {
			manager.touchModels();
		}
	}

	private static SQLiteDatabase open(final File stateFile, boolean create) {
		// Without CREATE_IF_NECESSARY, opening a missing file fails instead of making an empty
		// one.
		int flags = SQLiteDatabase.OPEN_READWRITE | (create ? SQLiteDatabase.CREATE_IF_NECESSARY : 0);
		// 壊れたファイルを消さないよう、既定のエラー処理は使わない
		SQLiteDatabase db = SQLiteDatabase.openDatabase(stateFile.getPath(), null, flags, new DatabaseErrorHandler() {
			@Override
			public void onCorruption(SQLiteDatabase dbObj) {
				CmLog.error("damaged model store: " + stateFile);
			}
		});
		// 保存のたびに .state ファイルだけで完結するよう、WAL は使わない
		db.disableWriteAheadLogging();
		return db;
	}

	private static void opened(SqlModelManager manager) {
		synchronized (_openManagers) {
			// Each manager is held once, in opening order.
			_openManagers.add(manager);
		}
	}

	/**
	 * Called from SqlModelManager.close; removing a manager that is not in the set does nothing.
	 */
	static void closed(SqlModelManager manager) {
		synchronized (_openManagers) {
			_openManagers.remove(manager);
		}
	}
}
