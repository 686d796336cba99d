/*
 * Reads and writes rows of library_meta in library.db, one library type per instance. Every
 * lookup, search and delete is limited to rows whose library_type equals that type's name. Dates
 * go in as epoch milliseconds and come back as Date; booleans go in as 0 or 1. The two search
 * methods share query, which turns a DmLibraryItemSearchCondition, a limit and an offset into one
 * SELECT. fromCursor maps a full row back to DmLibraryItemMetaData.
 */
package com.zenvitec.dm.impl.metadata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ライブラリ項目のメタデータ (library.db) を種類ごとに管理する
 */
public class DmLibraryItemMetaDataManager {

	private static final Map<DmLibraryType, DmLibraryItemMetaDataManager> s_instances =
			new EnumMap<DmLibraryType, DmLibraryItemMetaDataManager>(DmLibraryType.class);

	// 並び替えに使えるプロパティと列名
	private static final Map<String, String> SORT_COLUMNS = new HashMap<String, String>();
	static {
		// Maps the sort keys a condition may use to their columns; any other key makes query
		// throw.
		SORT_COLUMNS.put("entityId", "entity_id");
		SORT_COLUMNS.put("name", "name");
		SORT_COLUMNS.put("create", "create_date");
		SORT_COLUMNS.put("update", "update_date");
		SORT_COLUMNS.put("lastAccess", "last_access");
		SORT_COLUMNS.put("useDate", "use_date");
		SORT_COLUMNS.put("download", "download_date");
	}

	private final DmLibraryType _libraryType;

	private DmLibraryItemMetaDataManager(DmLibraryType libraryType) {
		_libraryType = libraryType;
	}

	// アイテム用
	public static DmLibraryItemMetaDataManager getInstance() {
		return getInstance(DmLibraryType.LibraryTypeItem);
	}

	/**
	 * Synchronized so that concurrent callers share one manager per type; the no-argument form
	 * uses LibraryTypeItem.
	 */
	public static synchronized DmLibraryItemMetaDataManager getInstance(DmLibraryType libraryType) {
		DmLibraryItemMetaDataManager m = s_instances.get(libraryType);
		if (m == null) {
			m = new DmLibraryItemMetaDataManager(libraryType);
			s_instances.put(libraryType, m);
		}
		return m;
	}

	public DmLibraryItemMetaData newMutableDataObject() {
		return new DmLibraryItemMetaData();
	}

	public DmLibraryItemMetaData getMetaData(String entityId) {
		// Selects all columns because fromCursor reads each of them; returns null when no row
		// matches.
		Cursor c = DmLibraryDatabase.get().query(DmLibraryDatabase.TABLE_META, null,
				"library_type = ? AND entity_id = ?", new String[] { _libraryType.getName(), entityId },
				null, null, null);
		try {
			return c.moveToFirst() ? fromCursor(c) : null;
		} finally {
			c.close();
		}
	}

	public boolean putMetaData(DmLibraryItemMetaData meta) {
		if (meta.getEntityId() == null) {
			return false;
		}
		ContentValues v = new ContentValues();
		v.put("library_type", _libraryType.getName());
		v.put("entity_id", meta.getEntityId());
		v.put("type", meta.getType());
		v.put("name", meta.getName());
		v.put("create_date", toLong(meta.getCreate()));
		v.put("update_date", toLong(meta.getUpdate()));
		v.put("last_access", toLong(meta.getLastAccess()));
		v.put("use_date", toLong(meta.getUseDate()));
		v.put("bookmarked", meta.isBookmarked() ? 1 : 0);
		v.put("download_date", toLong(meta.getDownload()));
		v.put("product_id", meta.getProductId());
		v.put("product_name", meta.getProductName());
		v.put("creator_id", meta.getCreatorId());
		v.put("creator_name", meta.getCreatorName());
		v.put("is_free", meta.isFree() ? 1 : 0);
		v.put("is_trial", meta.isTrial() ? 1 : 0);
		// CONFLICT_REPLACE replaces the whole row for an existing (library_type, entity_id), so
		// every column takes its value from meta. insertWithOnConflict returns -1 on failure,
		// which becomes false.
		long row = DmLibraryDatabase.get().insertWithOnConflict(DmLibraryDatabase.TABLE_META, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		return row != -1;
	}

	public boolean deleteMetaData(String entityId) {
		// Returns true only when a row of this type was removed; an unknown id gives false.
		int n = DmLibraryDatabase.get().delete(DmLibraryDatabase.TABLE_META,
				"library_type = ? AND entity_id = ?", new String[] { _libraryType.getName(), entityId });
		return n > 0;
	}

	/**
	 * 条件に合う項目。limit が 0 以下なら全件、offset は null なら 0。
	 */
	public List<DmManagedObjectBase> searchLibraryItem(DmLibraryItemSearchCondition condition, int limit, Integer offset) {
		List<DmManagedObjectBase> list = new ArrayList<DmManagedObjectBase>();
		// fromCursor needs every column, so columns is null here.
		Cursor c = query(condition, null, limit, offset);
		try {
			while (c.moveToNext()) {
				list.add(fromCursor(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public List<String> searchLibraryItemId(DmLibraryItemSearchCondition condition, int limit) {
		List<String> list = new ArrayList<String>();
		// Fetches only entity_id and passes no offset.
		Cursor c = query(condition, new String[] { "entity_id" }, limit, null);
		try {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Builds the WHERE clause from the set fields only, binding each value as a parameter.
	 * _useDateIsNotNULL adds a NULL test that takes no argument. Booleans bind as '1' or '0',
	 * which SQLite compares as numbers against the INTEGER columns.
	 */
	private Cursor query(DmLibraryItemSearchCondition cond, String[] columns, int limit, Integer offset) {
		StringBuilder where = new StringBuilder("library_type = ?");
		List<String> args = new ArrayList<String>();
		args.add(_libraryType.getName());
		if (cond._type != null) {
			where.append(" AND type = ?");
			args.add(cond._type);
		}
		if (cond._productId != null) {
			where.append(" AND product_id = ?");
			args.add(cond._productId);
		}
		if (cond._bookmarked != null) {
			where.append(" AND bookmarked = ?");
			args.add(cond._bookmarked ? "1" : "0");
		}
		if (cond._isTrial != null) {
			where.append(" AND is_trial = ?");
			args.add(cond._isTrial ? "1" : "0");
		}
		if (cond._useDateIsNotNULL != null) {
			where.append(cond._useDateIsNotNULL ? " AND use_date IS NOT NULL" : " AND use_date IS NULL");
		}

		StringBuilder order = new StringBuilder();
		if (cond._sort != null) {
			// Sort entries are joined in list order with commas, and an unknown key throws
			// IllegalArgumentException before the query runs. Example: name ascending, then update
			// descending, gives 'name ASC, update_date DESC'.
			for (DmSortCondition s : cond._sort) {
				String col = SORT_COLUMNS.get(s.getSortKey());
				if (col == null) {
					throw new IllegalArgumentException("unknown sort key: " + s.getSortKey());
				}
				if (order.length() > 0) {
					order.append(", ");
				}
				order.append(col).append(s.isAscending() ? " ASC" : " DESC");
			}
		}
		String limitStr = null;
		if (limit > 0) {
			// SQLite reads 'a,b' as offset a and count b. Example: limit 20 with offset 40 gives
			// '40,20', which returns rows 41 to 60. When limit is 0 or less, no LIMIT is set and
			// offset is ignored.
			limitStr = (offset != null ? offset + "," : "") + limit;
		}
		// Without sort entries no ORDER BY is passed, so SQLite decides the row order.
		return DmLibraryDatabase.get().query(DmLibraryDatabase.TABLE_META, columns, where.toString(),
				args.toArray(new String[args.size()]), null, null, order.length() > 0 ? order.toString() : null, limitStr);
	}

	private DmLibraryItemMetaData fromCursor(Cursor c) {
		DmLibraryItemMetaData m = new DmLibraryItemMetaData();
		m.setEntityId(c.getString(c.getColumnIndexOrThrow("entity_id")));
		m.setType(c.getString(c.getColumnIndexOrThrow("type")));
		m.setName(c.getString(c.getColumnIndexOrThrow("name")));
		m.setCreate(toDate(c, "create_date"));
		m.setUpdate(toDate(c, "update_date"));
		m.setLastAccess(toDate(c, "last_access"));
		m.setUseDate(toDate(c, "use_date"));
		m.setBookmarked(c.getInt(c.getColumnIndexOrThrow("bookmarked")) != 0);
		m.setDownload(toDate(c, "download_date"));
		m.setProductId(c.getString(c.getColumnIndexOrThrow("product_id")));
		m.setProductName(c.getString(c.getColumnIndexOrThrow("product_name")));
		m.setCreatorId(c.getString(c.getColumnIndexOrThrow("creator_id")));
		m.setCreatorName(c.getString(c.getColumnIndexOrThrow("creator_name")));
		m.setIsFree(c.getInt(c.getColumnIndexOrThrow("is_free")) != 0);
		m.setIsTrial(c.getInt(c.getColumnIndexOrThrow("is_trial")) != 0);
		return m;
	}

	/**
	 * Date.getTime gives milliseconds since the epoch; a null date stays null, so the column is
	 * NULL.
	 */
	private static Long toLong(Date d) {
		return (d == null) ? null : d.getTime();
	}

	private static Date toDate(Cursor c, String column) {
		int i = c.getColumnIndexOrThrow(column);
		// Reverses toLong; a NULL column gives null rather than the epoch.
		return c.isNull(i) ? null : new Date(c.getLong(i));
	}
}
