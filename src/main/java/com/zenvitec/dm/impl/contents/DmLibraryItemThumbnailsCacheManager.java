/*
 * Keeps thumbnail files of library items under the app cache folder, with one tree per library
 * type. It uses the same entityId/name layout and the same temp-then-rename writes as the content
 * files, through DmLibraryFileStore. Instances are shared per DmLibraryType through getInstance.
 * The root is recomputed from the application context on each call. Thumbnails can be written
 * either from a file or from bytes held in memory.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmLibraryType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * ライブラリ項目のサムネイルのキャッシュ (cache/library_thumbnails/種類/entityId/名前)。
 * 消えても内容から作り直せる。
 */
public class DmLibraryItemThumbnailsCacheManager {

	private static final Map<DmLibraryType, DmLibraryItemThumbnailsCacheManager> s_instances =
			new EnumMap<DmLibraryType, DmLibraryItemThumbnailsCacheManager>(DmLibraryType.class);

	private final DmLibraryType _libraryType;

	private DmLibraryItemThumbnailsCacheManager(DmLibraryType libraryType) {
		_libraryType = libraryType;
	}

	// アイテム用
	public static DmLibraryItemThumbnailsCacheManager getInstance() {
		return getInstance(DmLibraryType.LibraryTypeItem);
	}

	/**
	 * Synchronized so that concurrent callers share one manager per type; the no-argument form
	 * uses LibraryTypeItem.
	 */
	public static synchronized DmLibraryItemThumbnailsCacheManager getInstance(DmLibraryType libraryType) {
		DmLibraryItemThumbnailsCacheManager m = s_instances.get(libraryType);
		if (m == null) {
			m = new DmLibraryItemThumbnailsCacheManager(libraryType);
			s_instances.put(libraryType, m);
		}
		return m;
	}

	private File root() {
		// Rebuilt on each call from getCacheDir of the current application context, giving
		// <cacheDir>/library_thumbnails/<type name>.
		return new File(new File(CmUtils.getApplicationContext().getCacheDir(), "library_thumbnails"), _libraryType.getName());
	}

	public String getCacheFilePath(String entityId, String name) {
		return DmLibraryFileStore.file(root(), entityId, name).getPath();
	}

	public boolean existsCacheData(String entityId, String name) {
		return DmLibraryFileStore.file(root(), entityId, name).isFile();
	}

	public boolean writeCacheDataFromFile(File src, String entityId, String name) throws Exception {
		return DmLibraryFileStore.writeFromFile(root(), entityId, name, src);
	}

	public boolean writeCacheDataFromData(byte[] data, String entityId, String name) {
		// The byte array is wrapped in a stream so that the same temporary-file write applies; a
		// null array throws before any file work starts.
		return DmLibraryFileStore.write(root(), entityId, name, new ByteArrayInputStream(data));
	}

	public void deleteCacheData(String entityId, String name) {
		DmLibraryFileStore.delete(root(), entityId, name);
	}
}
