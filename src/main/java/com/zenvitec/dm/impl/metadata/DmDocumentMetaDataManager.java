/*
 * Keeps a searchable index of notes in table T_DOCUMENT inside the tagged drive's SQLite file, and
 * keeps each note's tags in that file's T_TAG2DOC. Every public method wraps its SQL in a Work
 * object and runs it through execute. execute serialises calls on one lock, makes sure the tables
 * exist, opens the file, runs the work in a single transaction and then closes the file. readTags
 * builds tag lists and writeTags stores them, replacing a note's whole tag set. search turns a
 * DmDocumentSearchCondition into one SELECT.
 */
package com.zenvitec.dm.impl.metadata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdTaggedDriveDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * ノートの索引 (表題・日付・フォルダ・ゴミ箱・本文) をタグドライブのデータベースに置く。
 * ノートのタグはタグドライブの T_TAG2DOC (フォルダのタグも含む)。
 * 1回の呼び出しを1つのトランザクションで行う。タグドライブのマネージャはこの中から呼ばないこと (ロック待ちになる)。
 */
public class DmDocumentMetaDataManager {

	/**
	 * Dates are stored as REAL numbers from TimeUtils, and TRASH and TEMPLATE hold 0 or 1. IF NOT
	 * EXISTS lets this statement run again on a file that is already prepared.
	 */
	private static final String CREATE_TABLE =
		"CREATE TABLE IF NOT EXISTS T_DOCUMENT (DOC_ID TEXT PRIMARY KEY, TITLE TEXT NOT NULL DEFAULT '',"
		+ " MIME_TYPE TEXT, TEMPLATE INTEGER NOT NULL DEFAULT 0, CREATE_DATE REAL, UPDATE_DATE REAL, LAST_ACCESS REAL,"
		+ " FOLDER_PATH TEXT NOT NULL, TRASH INTEGER NOT NULL DEFAULT 0, BODY_TEXT TEXT NOT NULL DEFAULT '',"
		+ " COMPANY_ID TEXT NOT NULL DEFAULT '', ROOM_ID TEXT NOT NULL DEFAULT '')";

	// FOLDER_PATH が ?1 で始まる (そのフォルダと配下)
	private static final String UNDER_PATH = "substr(FOLDER_PATH, 1, length(?1)) = ?1";

	// 並び替えのキー (メタデータのキー) と列
	private static final Map<String, String> SORT_COLUMNS = new HashMap<String, String>();
	static {
		// search accepts only these four keys; the title key sorts case-insensitively through
		// COLLATE NOCASE.
		SORT_COLUMNS.put("title", "TITLE COLLATE NOCASE");
		SORT_COLUMNS.put("create", "CREATE_DATE");
		SORT_COLUMNS.put("update", "UPDATE_DATE");
		SORT_COLUMNS.put("lastaccess", "LAST_ACCESS");
	}

	/**
	 * One unit of database work; execute supplies the open database with a transaction already
	 * begun.
	 */
	private interface Work<T> {
		T run(SQLiteDatabase db);
	}

	private static final DmDocumentMetaDataManager _instance = new DmDocumentMetaDataManager();

	public static DmDocumentMetaDataManager getInstance() {
		return _instance;
	}

	private final Object _lock = new Object();
	// テーブルを用意したデータベース (テストなどでアプリのフォルダが変わったら用意し直す)
	private String _preparedPath;

	/**
	 * Runs work under _lock in its own transaction and returns its result. The file is prepared
	 * when it is missing or when its path differs from the last prepared path. Preparing opens and
	 * closes the tagged drive DAO first, then creates T_DOCUMENT. If work throws,
	 * setTransactionSuccessful is skipped, so endTransaction rolls everything back and the
	 * exception reaches the caller after the database is closed.
	 */
	private <T> T execute(Work<T> work) {
		synchronized (_lock) {
			File file = TdUtils.getTaggedDriveDBFile();
			boolean prepare = !file.exists() || !file.getPath().equals(_preparedPath);
			if (prepare) {
				// タグドライブのテーブルはタグドライブ側で作る
				TdTaggedDriveDAO dao = new TdTaggedDriveDAO(file.getPath());
				dao.openDB();
				dao.closeDB();
			}
			// OPEN_READWRITE without CREATE_IF_NECESSARY does not create a file, so this open
			// relies on the DAO step above having left one. Write-ahead logging lets other
			// connections read the file while a write is in progress.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
					SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
			try {
				if (prepare) {
					db.execSQL(CREATE_TABLE);
					// Recorded only after CREATE_TABLE succeeds, so a failed preparation is tried
					// again on the next call.
					_preparedPath = file.getPath();
				}
				db.beginTransaction();
				try {
					T result = work.run(db);
					db.setTransactionSuccessful();
					return result;
				} finally {
					db.endTransaction();
				}
			} finally {
				db.close();
			}
		}
	}

	/** テーブルを用意する */
	public void prepare() {
		// An empty unit of work still passes through execute, so the file and the table get
		// prepared.
		execute(new Work<Void>() {
			@Override public Void run(SQLiteDatabase db) {
				return null;
			}
		});
	}

	/*** 1件 ***/

	/** 無ければ null */
	public DmDocumentMetaData getMetaData(final String docId) {
		return execute(new Work<DmDocumentMetaData>() {
			@Override public DmDocumentMetaData run(SQLiteDatabase db) {
				Cursor c = db.rawQuery("SELECT * FROM T_DOCUMENT WHERE DOC_ID = ?", new String[] { docId });
				try {
					return c.moveToFirst() ? fromCursor(c) : null;
				} finally {
					c.close();
				}
			}
		});
	}

	/**
	 * 索引を書く (ゴミ箱の印はそのまま)。タグは tags に置き換え、フォルダは folderPath。
	 */
	public void putMetaData(final DmDocumentMetaData meta, final String folderPath, final List<Object> tags,
			final String bodyText, final String companyId, final String roomId) {
		execute(new Work<Void>() {
			@Override public Void run(SQLiteDatabase db) {
				ContentValues v = new ContentValues();
				v.put("TITLE", (meta.getTitle() != null) ? meta.getTitle() : "");
				v.put("MIME_TYPE", meta.getMimeType());
				v.put("TEMPLATE", meta.getTemplateFlg() ? 1 : 0);
				v.put("CREATE_DATE", toNumber(meta.getCreate()));
				v.put("UPDATE_DATE", toNumber(meta.getUpdate()));
				v.put("LAST_ACCESS", toNumber(meta.getLastAccess()));
				v.put("FOLDER_PATH", folderPath);
				v.put("BODY_TEXT", bodyText);
				v.put("COMPANY_ID", companyId);
				v.put("ROOM_ID", roomId);
				// Updates first and inserts only when no row had this DOC_ID. TRASH is not among
				// the values, so an existing note keeps its trash flag and a new note gets the
				// default 0.
				if (db.update("T_DOCUMENT", v, "DOC_ID = ?", new String[] { meta.getEntityId() }) == 0) {
					v.put("DOC_ID", meta.getEntityId());
					db.insertOrThrow("T_DOCUMENT", null, v);
				}
				writeTags(db, meta.getEntityId(), tags);
				return null;
			}
		});
	}

	/**
	 * ノートのタグ: フォルダのタグ (パスの順) の後に他のタグ (タグの並び順)。ノートが無ければ null。
	 */
	public ArrayList<Object> getTags(final String docId) {
		return execute(new Work<ArrayList<Object>>() {
			@Override public ArrayList<Object> run(SQLiteDatabase db) {
				String folder = folderOf(db, docId);
				// Returns null when no T_DOCUMENT row exists, even if T_TAG2DOC still holds rows
				// for this id.
				return (folder != null) ? readTags(db, docId, folder) : null;
			}
		});
	}

	/** タグとフォルダを変える (ゴミ箱からも出す) */
	public void setTags(final String docId, final List<Object> tags, final String folderPath) {
		execute(new Work<Void>() {
			@Override public Void run(SQLiteDatabase db) {
				db.execSQL("UPDATE T_DOCUMENT SET FOLDER_PATH = ?, TRASH = 0 WHERE DOC_ID = ?", new Object[] { folderPath, docId });
				writeTags(db, docId, tags);
				return null;
			}
		});
	}

	public void setTrash(final String docId, final boolean trash) {
		execute(new Work<Void>() {
			@Override public Void run(SQLiteDatabase db) {
				db.execSQL("UPDATE T_DOCUMENT SET TRASH = ? WHERE DOC_ID = ?", new Object[] { trash ? 1 : 0, docId });
				return null;
			}
		});
	}

	public void setLastAccess(final String docId, final double lastAccess) {
		execute(new Work<Void>() {
			@Override public Void run(SQLiteDatabase db) {
				db.execSQL("UPDATE T_DOCUMENT SET LAST_ACCESS = ? WHERE DOC_ID = ?", new Object[] { lastAccess, docId });
				return null;
			}
		});
	}

	public void deleteMetaData(final String docId) {
		execute(new Work<Void>() {
			@Override public Void run(SQLiteDatabase db) {
				Object[] args = { docId };
				db.execSQL("DELETE FROM T_DOCUMENT WHERE DOC_ID = ?", args);
				// Both tables are cleared in one transaction, so a note and its tags disappear
				// together.
				db.execSQL("DELETE FROM T_TAG2DOC WHERE DOC_ID = ?", args);
				return null;
			}
		});
	}

	/*** フォルダ単位 ***/

	/**
	 * fromPath とその配下にあるノートを移す。keepSubPath なら配下の位置を保って toPath の下へ、
	 * でなければすべて toPath へ。タグは元のフォルダのタグを外して新しいフォルダのタグを付ける。
	 */
	public void relocateDocuments(final String fromPath, final String toPath, final boolean keepSubPath) {
		execute(new Work<Void>() {
			@Override public Void run(SQLiteDatabase db) {
				Map<String, String> folders = new HashMap<String, String>();
				// UNDER_PATH binds fromPath as ?1 twice, and a row matches when its FOLDER_PATH
				// starts with fromPath. All matches are read into the map and the cursor is closed
				// before any row is updated.
				Cursor c = db.rawQuery("SELECT DOC_ID, FOLDER_PATH FROM T_DOCUMENT WHERE " + UNDER_PATH, new String[] { fromPath });
				try {
					while (c.moveToNext()) {
						folders.put(c.getString(0), c.getString(1));
					}
				} finally {
					c.close();
				}
				for (Map.Entry<String, String> e : folders.entrySet()) {
					String docId = e.getKey();
					String oldFolder = e.getValue();
					// Example: with fromPath '/a/', toPath '/x/' and oldFolder '/a/b/',
					// keepSubPath keeps the tail 'b/' and gives '/x/b/'; without keepSubPath the
					// note goes to '/x/'.
					String newFolder = keepSubPath ? toPath + oldFolder.substring(fromPath.length()) : toPath;
					// The LinkedHashSet keeps the stored order while dropping duplicates. The old
					// folder's tag names are removed, and the remaining tags are appended after
					// the new folder's tag names.
					LinkedHashSet<Object> tags = new LinkedHashSet<Object>(readTags(db, docId, oldFolder));
					tags.removeAll(TdUtils.getTagNameList(oldFolder));
					ArrayList<Object> newTags = TdUtils.getTagNameList(newFolder);
					newTags.addAll(tags);
					db.execSQL("UPDATE T_DOCUMENT SET FOLDER_PATH = ? WHERE DOC_ID = ?", new Object[] { newFolder, docId });
					writeTags(db, docId, newTags);
				}
				return null;
			}
		});
	}

	/** path とその配下のノートをゴミ箱へ */
	public void trashDocumentsUnder(final String path) {
		execute(new Work<Void>() {
			@Override public Void run(SQLiteDatabase db) {
				db.execSQL("UPDATE T_DOCUMENT SET TRASH = 1 WHERE " + UNDER_PATH, new Object[] { path });
				return null;
			}
		});
	}

	/** path 直下の (ゴミ箱以外の) ノートが持つ、定義のあるタグ (フォルダのタグを除く、タグの並び順) */
	public ArrayList<Object> getTagsInFolder(final String path) {
		return execute(new Work<ArrayList<Object>>() {
			@Override public ArrayList<Object> run(SQLiteDatabase db) {
				ArrayList<Object> tags = new ArrayList<Object>();
				// Joining M_TAGDEF keeps only tags that have a definition. Through the LEFT JOIN
				// on M_TAGORDER, tags that have an order come first in that order, and tags
				// without one follow by name. Only notes directly in path count, not notes in its
				// subfolders.
				Cursor c = db.rawQuery("SELECT DISTINCT t.TAG_NAME, o.SORT_ORDER FROM T_TAG2DOC t"
						+ " JOIN T_DOCUMENT d ON d.DOC_ID = t.DOC_ID JOIN M_TAGDEF m ON m.TAG_NAME = t.TAG_NAME"
						+ " LEFT JOIN M_TAGORDER o ON o.TAG_NAME = t.TAG_NAME"
						+ " WHERE d.FOLDER_PATH = ? AND d.TRASH = 0 ORDER BY o.SORT_ORDER IS NULL, o.SORT_ORDER, t.TAG_NAME",
						new String[] { path });
				try {
					List<Object> folderTags = TdUtils.getTagNameList(path);
					while (c.moveToNext()) {
						// Names from TdUtils.getTagNameList(path) are skipped, so the folder's own
						// tags are left out.
						if (!folderTags.contains(c.getString(0))) {
							tags.add(c.getString(0));
						}
					}
				} finally {
					c.close();
				}
				return tags;
			}
		});
	}

	/*** 検索 ***/

	public boolean hasTrash() {
		return execute(new Work<Boolean>() {
			@Override public Boolean run(SQLiteDatabase db) {
				Cursor c = db.rawQuery("SELECT 1 FROM T_DOCUMENT WHERE TRASH = 1 LIMIT 1", null);
				try {
					return c.moveToFirst();
				} finally {
					c.close();
				}
			}
		});
	}

	/** 共同編集の企業 ID と会議室 ID が同じノート (無ければ null) */
	public String findShareNote(final String companyId, final String roomId) {
		return execute(new Work<String>() {
			@Override public String run(SQLiteDatabase db) {
				// Null ids are searched as '', which is the column default. When several notes
				// match, the first row the cursor returns is taken, because no order is given.
				Cursor c = db.rawQuery("SELECT DOC_ID FROM T_DOCUMENT WHERE COMPANY_ID = ? AND ROOM_ID = ? AND TRASH = 0",
						new String[] { (companyId != null) ? companyId : "", (roomId != null) ? roomId : "" });
				try {
					return c.moveToFirst() ? c.getString(0) : null;
				} finally {
					c.close();
				}
			}
		});
	}

	public List<DmDocumentMetaData> search(final DmDocumentSearchCondition cond) {
		// The SQL and its arguments are built before execute, so an unknown sort key throws
		// CmException before the database is opened.
		final StringBuilder sql = new StringBuilder("SELECT * FROM T_DOCUMENT d WHERE d.TRASH = ?");
		final ArrayList<String> args = new ArrayList<String>();
		// Every argument is bound as a string; SQLite converts '0' and '1' to numbers when
		// comparing them with the INTEGER columns.
		args.add(cond._trash ? "1" : "0");
		if (cond._folderPath != null) {
			sql.append(" AND d.FOLDER_PATH = ?");
			args.add(TdUtils.normalizeAbsPath(cond._folderPath));
		}
		if (cond._template != null) {
			sql.append(" AND d.TEMPLATE = ?");
			args.add(cond._template ? "1" : "0");
		}
		if (cond._title != null && !cond._title.isEmpty()) {
			sql.append(" AND d.TITLE LIKE ? ESCAPE '\\'");
			args.add(likePattern(cond._title));
		}
		if (cond._text != null && !cond._text.isEmpty()) {
			sql.append(" AND d.BODY_TEXT LIKE ? ESCAPE '\\'");
			args.add(likePattern(cond._text));
		}
		// Each tag adds its own EXISTS test, so a note must carry every listed tag.
		for (Object tag : cond._tags) {
			sql.append(" AND EXISTS (SELECT 1 FROM T_TAG2DOC t WHERE t.DOC_ID = d.DOC_ID AND t.TAG_NAME = ?)");
			args.add(tag.toString());
		}
		if (cond._noTag) {
			// A tag is ignored when '/name/' occurs in the note's folder path. Example: in folder
			// '/work/plans/', the tag 'plans' is ignored, while a tag 'urgent' makes the note fail
			// this test.
			sql.append(" AND NOT EXISTS (SELECT 1 FROM T_TAG2DOC t WHERE t.DOC_ID = d.DOC_ID"
					+ " AND instr(d.FOLDER_PATH, '/' || t.TAG_NAME || '/') = 0)");
		}
		sql.append(" ORDER BY ");
		for (DmSortCondition sort : cond._sort) {
			String column = SORT_COLUMNS.get(sort.getSortKey());
			if (column == null) {
				throw new CmException("DmDocumentMetaDataManager: unknown sort key " + sort.getSortKey());
			}
			sql.append(column).append(sort.isAscending() ? " ASC, " : " DESC, ");
		}
		// DOC_ID always ends the ORDER BY, which gives a fixed order for ties and a valid clause
		// when no sort is set. Example: one descending 'update' sort gives 'UPDATE_DATE DESC,
		// d.DOC_ID'.
		sql.append("d.DOC_ID");
		return execute(new Work<List<DmDocumentMetaData>>() {
			@Override public List<DmDocumentMetaData> run(SQLiteDatabase db) {
				List<DmDocumentMetaData> list = new ArrayList<DmDocumentMetaData>();
				Cursor c = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
				try {
					while (c.moveToNext()) {
						list.add(fromCursor(c));
					}
				} finally {
					c.close();
				}
				return list;
			}
		});
	}

	/*** 内部 ***/

	private static String likePattern(String s) {
		// Escapes the LIKE special characters with a backslash, matching ESCAPE '\' in search, and
		// wraps the text for a substring match. Example: 'a_b%' becomes '%a\_b\%%'.
		return "%" + s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}

	private static String folderOf(SQLiteDatabase db, String docId) {
		Cursor c = db.rawQuery("SELECT FOLDER_PATH FROM T_DOCUMENT WHERE DOC_ID = ?", new String[] { docId });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static ArrayList<Object> readTags(SQLiteDatabase db, String docId, String folderPath) {
		// Starts from TdUtils.getTagNameList(folderPath) and appends the stored tags in tag order,
		// skipping names already in the list.
		ArrayList<Object> tags = TdUtils.getTagNameList(folderPath);
		Cursor c = db.rawQuery("SELECT t.TAG_NAME FROM T_TAG2DOC t LEFT JOIN M_TAGORDER o ON o.TAG_NAME = t.TAG_NAME"
				+ " WHERE t.DOC_ID = ? ORDER BY o.SORT_ORDER IS NULL, o.SORT_ORDER, t.TAG_NAME", new String[] { docId });
		try {
			while (c.moveToNext()) {
				if (!tags.contains(c.getString(0))) {
					tags.add(c.getString(0));
				}
			}
		} finally {
			c.close();
		}
		return tags;
	}

	private static void writeTags(SQLiteDatabase db, String docId, List<Object> tags) {
		// Deletes all of the note's tags and inserts the new list, so the stored set equals tags.
		// OR IGNORE skips any row the table's constraints reject instead of failing the
		// transaction.
		db.execSQL("DELETE FROM T_TAG2DOC WHERE DOC_ID = ?", new Object[] { docId });
		for (Object tag : tags) {
			db.execSQL("INSERT OR IGNORE INTO T_TAG2DOC (TAG_NAME, DOC_ID) VALUES (?, ?)", new Object[] { tag.toString(), docId });
		}
	}

	private static Double toNumber(Date date) {
		return (date != null) ? TimeUtils.date2unixtime(date) : null;
	}

	private static Date toDate(Cursor c, String column) {
		int i = c.getColumnIndexOrThrow(column);
		return c.isNull(i) ? null : TimeUtils.unixtime2datetime(c.getDouble(i));
	}

	/**
	 * BODY_TEXT, COMPANY_ID and ROOM_ID are not copied into the metadata object.
	 */
	private static DmDocumentMetaData fromCursor(Cursor c) {
		DmDocumentMetaData meta = new DmDocumentMetaData();
		meta.setEntityId(c.getString(c.getColumnIndexOrThrow("DOC_ID")));
		meta.setTitle(c.getString(c.getColumnIndexOrThrow("TITLE")));
		meta.setMimeType(c.getString(c.getColumnIndexOrThrow("MIME_TYPE")));
		meta.setTemplateFlg(c.getInt(c.getColumnIndexOrThrow("TEMPLATE")) != 0);
		meta.setCreate(toDate(c, "CREATE_DATE"));
		meta.setUpdate(toDate(c, "UPDATE_DATE"));
		meta.setLastAccess(toDate(c, "LAST_ACCESS"));
		meta.setFolderPath(c.getString(c.getColumnIndexOrThrow("FOLDER_PATH")));
		meta.setTrash(c.getInt(c.getColumnIndexOrThrow("TRASH")) != 0);
		return meta;
	}
}
