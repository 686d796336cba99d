/*
 * Converts between folder paths and tag lists: a path is its tags joined by "/", always starting
 * and ending with "/", and the root is "/". Normalizing and finding the parent both split a path
 * into tags and rebuild it, so extra or missing separators disappear. Also merges a requested name
 * order with the current names, builds export file names, rolls back a DAO while only logging a
 * failure, and finds the database file through the application context.
 */
package com.zenvitec.td;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.td.manager.TdTaggedDriveDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * タグドライブ (タグで構成するフォルダ) のユーティリティ
 */
public class TdUtils {

	/** タグドライブのデータベースファイル名 */
	public static final String DB_FILE_NAME = "TaggedDrive.db";

	private static final String PATH_SEPARATOR = "/";

	/**
	 * タグの並びからパスを作る。[a, b] なら "/a/b/"、null や空ならルート "/"。
	 */
	public static String createAbsPath(List<Object> tags) {
		// Starting with the separator makes an empty or null list give "/"; each tag is added
		// through its toString.
		StringBuilder sb = new StringBuilder(PATH_SEPARATOR);
		if (tags != null) {
			for (Object tag : tags) {
				sb.append(tag).append(PATH_SEPARATOR);
			}
		}
		return sb.toString();
	}

	/**
	 * パスをタグの並びに分ける。"/a/b/" なら [a, b]、ルートや null なら空。
	 */
	public static ArrayList<Object> getTagNameList(Object absPath) {
		ArrayList<Object> tags = new ArrayList<Object>();
		if (absPath != null) {
			// Empty pieces are skipped, so the empty piece before a leading "/" is dropped, and
			// "//a///b" gives [a, b].
			for (String tag : absPath.toString().split(PATH_SEPARATOR)) {
				if (!tag.isEmpty()) {
					tags.add(tag);
				}
			}
		}
		return tags;
	}

	/** "/a/b" も "/a/b/" も "/a/b/" にそろえる */
	public static String normalizeAbsPath(Object absPath) {
		return createAbsPath(getTagNameList(absPath));
	}

	/** 親フォルダのパス (ルートの親はルート) */
	public static String getParentAbsPath(String absPath) {
		ArrayList<Object> tags = getTagNameList(absPath);
		// "/a/b/" gives [a, b], then subList(0, 1), then "/a/"; Math.max keeps the root's parent
		// at subList(0, 0), which is "/".
		return createAbsPath(tags.subList(0, Math.max(tags.size() - 1, 0)));
	}

	/**
	 * 並べ替え後の名前の並び: order に載っていて current にある名前を順に、残りは current の順で後ろに。
	 */
	public static ArrayList<String> mergeOrder(List<Object> order, List<String> current) {
		// Names in order that are missing from current, or repeated, are dropped, e.g. order [c,
		// x, a, c] with current [a, b, c] gives [c, a, b].
		ArrayList<String> result = new ArrayList<String>();
		for (Object name : order) {
			// The cast is sound because contains only matches through String.equals, which is true
			// only for strings.
			if (current.contains(name) && !result.contains(name)) {
				result.add((String)name);
			}
		}
		for (String name : current) {
			if (!result.contains(name)) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * エクスポートファイル名。("FOLDERDEF", 0, "json") なら "FOLDERDEF_0.json"。
	 */
	public static String createExportFileName(String baseFileName, int count, String extension) {
		return baseFileName + "_" + count + "." + extension;
	}

	/**
	 * ロールバックする。トランザクションが無いなどの失敗はログだけ。
	 */
	public static void rollbackQuietly(TdTaggedDriveDAO dao) {
		try {
			dao.rollback();
		} catch (Exception ex) {
			// Only the message is logged and nothing is rethrown, so the caller goes on.
			CmLog.error("[TdUtils] :: rollbackQuietly: " + ex.getMessage());
		}
	}

	/**
	 * アプリのタグドライブ・データベースファイル
	 */
	public static File getTaggedDriveDBFile() {
		return CmUtils.getApplicationContext().getDatabasePath(DB_FILE_NAME);
	}
}
