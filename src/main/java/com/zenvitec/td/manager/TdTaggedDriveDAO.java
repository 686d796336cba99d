/*
 * Stores folders, folder properties, tags, tag order and tag-to-document links in one SQLite file.
 * execute opens a fresh instance under a global lock, runs the caller's work inside one
 * transaction, and always closes the database. Each search method runs a query into the single
 * _cursor field. hasMoreNext and next then read that cursor row by row as maps from column name to
 * string. Any later query, queryOne, commit, rollback or close first closes that cursor, so an
 * instance can read only one result set at a time. Folder subtrees are found by testing whether a
 * path starts with a given prefix.
 */
package com.zenvitec.td.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvitec.cm.CmLog;
import com.zenvitec.td.TdUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * タグドライブのデータベース (フォルダ・タグ・タグ付け) へのアクセス。
 * search* で結果を用意し、hasMoreNext / next で1行ずつ読む。
 * WAL モードで開くので、トランザクション中でも別スレッドから検索できる。
 */
public class TdTaggedDriveDAO {

	/** データベースモデルのバージョン (M_TAGGEDDRIVE_MASTER のキー 0) */
	public static final int MODEL_VERSION = 1;
	/**
	 * openDB seeds MODEL_VERSION under this key with INSERT OR IGNORE, so a version row already
	 * stored in the file is never overwritten.
	 */
	public static final int MASTER_KEY_MODEL_VERSION = 0;

	/**
	 * Every statement has IF NOT EXISTS so openDB can run the whole list on each open; existing
	 * tables are not altered. CREATE_DATE is REAL, which next() reads through getDouble.
	 */
	private static final String[] CREATE_TABLES = {
		"CREATE TABLE IF NOT EXISTS M_TAGGEDDRIVE_MASTER (MASTER_KEY INTEGER PRIMARY KEY, VALUE TEXT)",
		"CREATE TABLE IF NOT EXISTS M_FOLDERDEF (ABS_PATH TEXT PRIMARY KEY, PARENT_PATH TEXT NOT NULL,"
			+ " TAG_NAME TEXT NOT NULL, SORT_ORDER INTEGER NOT NULL, CREATE_DATE REAL NOT NULL)",
		"CREATE TABLE IF NOT EXISTS M_FOLDERPROPERTY (ABS_PATH TEXT NOT NULL, PROP_KEY TEXT NOT NULL,"
			+ " PROP_VALUE TEXT, PRIMARY KEY (ABS_PATH, PROP_KEY))",
		"CREATE TABLE IF NOT EXISTS M_TAGDEF (TAG_NAME TEXT PRIMARY KEY, COLOR INTEGER NOT NULL, CREATE_DATE REAL NOT NULL)",
		"CREATE TABLE IF NOT EXISTS M_TAGORDER (TAG_NAME TEXT PRIMARY KEY, SORT_ORDER INTEGER NOT NULL)",
		"CREATE TABLE IF NOT EXISTS T_TAG2DOC (TAG_NAME TEXT NOT NULL, DOC_ID TEXT NOT NULL, PRIMARY KEY (TAG_NAME, DOC_ID))",
	};

	// ABS_PATH (や PARENT_PATH) が ?1 で始まる行。LIKE を使わないのでタグ名の % _ もそのまま
	private static final String UNDER_PATH = "substr(ABS_PATH, 1, length(?1)) = ?1";

	/** トランザクション内で行う処理 */
	public interface Work<T> {
		/**
		 * Runs with the work transaction already open; execute returns this value only after
		 * commit succeeds.
		 */
		T run(TdTaggedDriveDAO dao);
	}

	/**
	 * Static, so every execute call from any thread runs one at a time; methods called directly on
	 * an instance do not take this lock.
	 */
	private static final Object _lock = new Object();

	private final String _dbPath;
	/**
	 * Null until openDB and again after closeDB.
	 */
	private SQLiteDatabase _db;
	/**
	 * The one result set shared by query, hasMoreNext, next and queryOne.
	 */
	private Cursor _cursor;

	/**
	 * Only stores the path; nothing is opened until openDB.
	 */
	public TdTaggedDriveDAO(String dbPath) {
		_dbPath = dbPath;
	}

	/**
	 * アプリのデータベースを開き、1つのトランザクションで work を行う。
	 * 例外ならロールバックして投げ直す。データベースは必ず閉じる。
	 */
	public static <T> T execute(Work<T> work) {
		synchronized (_lock) {
			// A new instance per call, so database and cursor state are never shared between
			// executions.
			TdTaggedDriveDAO dao = new TdTaggedDriveDAO(TdUtils.getTaggedDriveDBFile().getPath());
			try {
				// openDB runs and ends its own schema transaction before the work transaction
				// begins.
				dao.openDB();
				dao.beginTransaction();
				T result = work.run(dao);
				dao.commit();
				return result;
			} catch (RuntimeException ex) {
				TdUtils.rollbackQuietly(dao);
				throw ex;
			} finally {
				// Also runs after a rethrow; a failure while closing is only logged, so it cannot
				// replace the result or the original exception.
				dao.closeDBQuietly();
			}
		}
	}

	/*** 接続とトランザクション ***/

	/**
	 * 開く。無ければ作り、テーブルとモデルバージョンを用意する。
	 */
	public void openDB() {
		File parent = new File(_dbPath).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// Write-ahead logging lets other connections read while this one holds a write
		// transaction.
		_db = SQLiteDatabase.openDatabase(_dbPath, null, SQLiteDatabase.OPEN_READWRITE
				| SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
		// Table creation and the version seed commit together or not at all.
		_db.beginTransaction();
		try {
			for (String sql : CREATE_TABLES) {
				_db.execSQL(sql);
			}
			_db.execSQL("INSERT OR IGNORE INTO M_TAGGEDDRIVE_MASTER (MASTER_KEY, VALUE) VALUES (?, ?)",
					new Object[] { MASTER_KEY_MODEL_VERSION, String.valueOf(MODEL_VERSION) });
			_db.setTransactionSuccessful();
		} finally {
			_db.endTransaction();
		}
	}

	/**
	 * The cursor is closed before the database, and _db is set to null, so a second call does
	 * nothing.
	 */
	public void closeDB() {
		closeCursor();
		if (_db != null) {
			_db.close();
			_db = null;
		}
	}

	public void closeDBQuietly() {
		try {
			closeDB();
		} catch (Exception ex) {
			CmLog.error("[TdTaggedDriveDAO] :: closeDBQuietly: " + ex.getMessage());
		}
	}

	public void beginTransaction() {
		_db.beginTransaction();
	}

	/**
	 * The cursor is closed first so a result set does not outlive the transaction; afterwards
	 * beginTransaction may be called again.
	 */
	public void commit() {
		closeCursor();
		_db.setTransactionSuccessful();
		_db.endTransaction();
	}

	public void rollback() {
		closeCursor();
		// Ending without setTransactionSuccessful discards every change made since
		// beginTransaction.
		_db.endTransaction();
	}

	/*** 検索結果の読み出し ***/

	private void query(String sql, String... args) {
		// Any earlier result set is dropped, even one that has not been fully read.
		closeCursor();
		_cursor = _db.rawQuery(sql, args);
	}

	private void closeCursor() {
		if (_cursor != null) {
			_cursor.close();
			_cursor = null;
		}
	}

	public boolean hasMoreNext() {
		// A fresh cursor sits at position -1. With 3 rows this returns true at positions -1, 0 and
		// 1, and false after the third next().
		return _cursor != null && _cursor.getPosition() + 1 < _cursor.getCount();
	}

	/**
	 * 次の行を 列名 -> 値の文字列 で返す。NULL の列は入れない。
	 */
	public Map<String, String> next() {
		// A search must have run first. At the end of the rows this returns null instead of a map.
		if (!_cursor.moveToNext()) {
			return null;
		}
		Map<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < _cursor.getColumnCount(); i++) {
			// REAL は getString だと桁が落ちるので double から文字列にする
			switch (_cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				row.put(_cursor.getColumnName(i), String.valueOf(_cursor.getDouble(i)));
				break;
			default:
				row.put(_cursor.getColumnName(i), _cursor.getString(i));
				break;
			}
		}
		return row;
	}

	/** 1行だけ読む (無ければ null) */
	private Map<String, String> queryOne(String sql, String... args) {
		// Replaces the shared cursor and closes it after one row, so any search being read before
		// the call is lost.
		query(sql, args);
		Map<String, String> row = hasMoreNext() ? next() : null;
		closeCursor();
		return row;
	}

	private int queryInt(String sql, String... args) {
		// Uses its own cursor, so the shared _cursor and any search in progress are untouched. MAX
		// over no rows gives one NULL row, which becomes -1.
		Cursor cursor = _db.rawQuery(sql, args);
		try {
			return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/*** エクスポート用の検索 ***/

	/** テーブルの列 (name, type ...) */
	public void searchTableInfo(String tableName) {
		query("SELECT * FROM pragma_table_info(?)", tableName);
	}

	public void searchTaggedDriveMasterAll() {
		query("SELECT * FROM M_TAGGEDDRIVE_MASTER ORDER BY MASTER_KEY");
	}

	public void searchFolderAll() {
		// Grouped by parent and then by sort order, so siblings come out together in display
		// order.
		query("SELECT * FROM M_FOLDERDEF ORDER BY PARENT_PATH, SORT_ORDER");
	}

	public void searchFolderPropertyAll() {
		query("SELECT * FROM M_FOLDERPROPERTY ORDER BY ABS_PATH, PROP_KEY");
	}

	public void searchTagInfoAll() {
		query("SELECT * FROM M_TAGDEF ORDER BY TAG_NAME");
	}

	public void searchTagOrder() {
		query("SELECT * FROM M_TAGORDER ORDER BY SORT_ORDER");
	}

	public void searchDocumentTagAll() {
		query("SELECT * FROM T_TAG2DOC ORDER BY DOC_ID, TAG_NAME");
	}

	/** マスタの1行 (MASTER_KEY, VALUE)。無ければ null。検索中の結果は閉じる */
	public Map<String, String> getTaggedDriveMaster(int key) {
		return queryOne("SELECT * FROM M_TAGGEDDRIVE_MASTER WHERE MASTER_KEY = ?", String.valueOf(key));
	}

	/*** フォルダ (M_FOLDERDEF, M_FOLDERPROPERTY) ***/

	public Map<String, String> getFolder(String absPath) {
		// Exact match on the path; returns null when there is no such folder.
		return queryOne("SELECT * FROM M_FOLDERDEF WHERE ABS_PATH = ?", absPath);
	}

	/** 直下の子フォルダを並び順で */
	public void searchChildFolders(String parentPath) {
		query("SELECT * FROM M_FOLDERDEF WHERE PARENT_PATH = ? ORDER BY SORT_ORDER", parentPath);
	}

	/** 子フォルダの並び順の最大値 (子が無ければ -1) */
	public int getMaxFolderOrder(String parentPath) {
		// With -1 for an empty parent, max + 1 gives 0 as the first child's order.
		return queryInt("SELECT MAX(SORT_ORDER) FROM M_FOLDERDEF WHERE PARENT_PATH = ?", parentPath);
	}

	public void insertFolder(String absPath, String parentPath, String tagName, int sortOrder, double createDate) {
		// A plain INSERT, so a duplicate ABS_PATH makes execSQL throw a constraint exception.
		_db.execSQL("INSERT INTO M_FOLDERDEF (ABS_PATH, PARENT_PATH, TAG_NAME, SORT_ORDER, CREATE_DATE) VALUES (?, ?, ?, ?, ?)",
				new Object[] { absPath, parentPath, tagName, sortOrder, createDate });
	}

	public void updateFolderOrder(String absPath, int sortOrder) {
		// Does nothing when no row has this path.
		_db.execSQL("UPDATE M_FOLDERDEF SET SORT_ORDER = ? WHERE ABS_PATH = ?", new Object[] { sortOrder, absPath });
	}

	/**
	 * フォルダを newPath に移す (名前変更も)。配下のフォルダとプロパティのパスも付け替える。
	 */
	public void updateFolderPath(String oldPath, String newPath, String newParentPath, String newTagName, int sortOrder) {
		// ?1 is the old path and ?2 the new path in both prefix statements.
		Object[] args = { oldPath, newPath };
		// Rewrites only the descendants' prefixes: moving "/A/" to "/B/" turns the row "/A/C/"
		// with parent "/A/" into "/B/C/" with parent "/B/". With paths ending in a slash, a
		// sibling such as "/AB/" is not matched. The folder itself is excluded here and gets its
		// new parent, tag name and order from the next statement.
		_db.execSQL("UPDATE M_FOLDERDEF SET ABS_PATH = ?2 || substr(ABS_PATH, length(?1) + 1),"
				+ " PARENT_PATH = ?2 || substr(PARENT_PATH, length(?1) + 1) WHERE " + UNDER_PATH + " AND ABS_PATH <> ?1", args);
		_db.execSQL("UPDATE M_FOLDERDEF SET ABS_PATH = ?, PARENT_PATH = ?, TAG_NAME = ?, SORT_ORDER = ? WHERE ABS_PATH = ?",
				new Object[] { newPath, newParentPath, newTagName, sortOrder, oldPath });
		// No exclusion here, so properties of the folder itself and of all its descendants move.
		_db.execSQL("UPDATE M_FOLDERPROPERTY SET ABS_PATH = ?2 || substr(ABS_PATH, length(?1) + 1) WHERE " + UNDER_PATH, args);
	}

	/** フォルダと配下のフォルダ・プロパティを消す */
	public void deleteFolderTree(String absPath) {
		Object[] args = { absPath };
		// Removes the folder and every descendant. Rows in T_TAG2DOC are left as they are.
		_db.execSQL("DELETE FROM M_FOLDERDEF WHERE " + UNDER_PATH, args);
		_db.execSQL("DELETE FROM M_FOLDERPROPERTY WHERE " + UNDER_PATH, args);
	}

	/*** タグ (M_TAGDEF, M_TAGORDER, T_TAG2DOC) ***/

	public Map<String, String> getTagInfo(String tagName) {
		return queryOne("SELECT * FROM M_TAGDEF WHERE TAG_NAME = ?", tagName);
	}

	/** タグ定義をタグの並び順で */
	public void searchTagInfoInOrder() {
		// Tags with no M_TAGORDER row still appear through the LEFT JOIN. SQLite sorts their NULL
		// order first, and ties are broken by name.
		query("SELECT d.* FROM M_TAGDEF d LEFT JOIN M_TAGORDER o ON d.TAG_NAME = o.TAG_NAME ORDER BY o.SORT_ORDER, d.TAG_NAME");
	}

	/** タグの並び順の最大値 (無ければ -1) */
	public int getMaxTagOrder() {
		// Returns -1 when M_TAGORDER is empty.
		return queryInt("SELECT MAX(SORT_ORDER) FROM M_TAGORDER");
	}

	public void insertTagInfo(String tagName, long color, double createDate, int sortOrder) {
		// A duplicate tag name throws here, before any order row is written.
		_db.execSQL("INSERT INTO M_TAGDEF (TAG_NAME, COLOR, CREATE_DATE) VALUES (?, ?, ?)",
				new Object[] { tagName, color, createDate });
		updateTagOrder(tagName, sortOrder);
	}

	public void updateTagOrder(String tagName, int sortOrder) {
		// REPLACE overwrites the row for the same tag name, so this serves both new tags and
		// reordering.
		_db.execSQL("INSERT OR REPLACE INTO M_TAGORDER (TAG_NAME, SORT_ORDER) VALUES (?, ?)", new Object[] { tagName, sortOrder });
	}

	/** タグを消す (並び順とタグ付けも) */
	public void deleteTagInfo(String tagName) {
		// The three deletes commit together when run inside execute.
		Object[] args = { tagName };
		_db.execSQL("DELETE FROM M_TAGDEF WHERE TAG_NAME = ?", args);
		_db.execSQL("DELETE FROM M_TAGORDER WHERE TAG_NAME = ?", args);
		_db.execSQL("DELETE FROM T_TAG2DOC WHERE TAG_NAME = ?", args);
	}
}
