/*
 * Keeps the content files of library items in the app's private files folder, with one folder tree
 * per library type. The file layout and the writes are handled by DmLibraryFileStore. getInstance
 * hands out one shared manager per DmLibraryType. Each method rebuilds the root path from the
 * current application context before it delegates.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmLibraryType;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * ライブラリ項目の内容ファイル (files/library/種類/entityId/ファイル種別)
 */
public class DmLibraryItemContentsManager {

	private static final Map<DmLibraryType, DmLibraryItemContentsManager> s_instances =
			new EnumMap<DmLibraryType, DmLibraryItemContentsManager>(DmLibraryType.class);

	private final DmLibraryType _libraryType;

	private DmLibraryItemContentsManager(DmLibraryType libraryType) {
		_libraryType = libraryType;
	}

	// アイテム用
	public static DmLibraryItemContentsManager getInstance() {
		return getInstance(DmLibraryType.LibraryTypeItem);
	}

	/**
	 * Synchronized so that two threads asking for the same type get one instance; the no-argument
	 * form asks for LibraryTypeItem.
	 */
	public static synchronized DmLibraryItemContentsManager getInstance(DmLibraryType libraryType) {
		DmLibraryItemContentsManager m = s_instances.get(libraryType);
		if (m == null) {
			m = new DmLibraryItemContentsManager(libraryType);
			s_instances.put(libraryType, m);
		}
		return m;
	}

	private File root() {
		// Resolved on every call, so the path follows the current application context:
		// <filesDir>/library/<type name>.
		return new File(new File(CmUtils.getApplicationContext().getFilesDir(), "library"), _libraryType.getName());
	}

	// ファイルがまだなくても置き場所のパスを返す
	public String getContentsFilePath(String entityId, String fileType) {
		return DmLibraryFileStore.file(root(), entityId, fileType).getPath();
	}

	public boolean existsContentsData(String entityId, String fileType) {
		// Uses isFile, so a folder with that name does not count as existing data.
		return DmLibraryFileStore.file(root(), entityId, fileType).isFile();
	}

	public boolean writeContentsDataFromFile(File src, String entityId, String fileType) throws Exception {
		return DmLibraryFileStore.writeFromFile(root(), entityId, fileType, src);
	}

	public void deleteContentsData(String entityId, String fileType) {
		DmLibraryFileStore.delete(root(), entityId, fileType);
	}
}
