/*
 * Shared base for library types whose items each have a content file and a thumbnail keyed by
 * entityId. Metadata is kept in the metadata manager of the type passed to the constructor.
 * setupSystem opens each bundled product through LbLibraryItemManager, installs every part it
 * lists, then deletes the extracted temporary folder. A part is installed as contents first, then
 * thumbnail, then metadata, so metadata is stored only for a part whose contents were written. The
 * other methods list, look up, touch and delete items through the same type-specific contents,
 * thumbnail and metadata managers.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryItemThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 用紙・ノートテンプレート・背景画像のライブラリ共通部分。
 * 同梱プロダクト (アーカイブ: index.dat と各ファイル) から system 項目を入れ、
 * 内容ファイルとサムネイルを entityId で引けるようにする。
 * index.dat: {"p_id": ..., "p_parts": [{"entityId", "partFile", "thumbnailFile", "title", "createDate", "updateDate"}]}
 * thumbnailFile がなければ partFile をサムネイルにする (画像の場合)。
 */
public class LbLibraryContentsManager {

	/**
	 * Values of the item type field; searchItems and cleanupByType filter by them.
	 */
	public static final String META_TYPE_SYSTEM = "system";
	public static final String META_TYPE_USER = "user";
	public static final String META_TYPE_DOWNLOAD = "download";

	/**
	 * Each item keeps one content file under this type name and one thumbnail under
	 * THUMBNAIL_FILE_NAME; writers and readers must use the same names.
	 */
	private static final String FILE_TYPE_CONTENTS = "contents";
	private static final String THUMBNAIL_FILE_NAME = "thumbnail";

	private final DmLibraryType _libraryType;
	/**
	 * Asset paths of bundled product archives, installed in array order.
	 */
	private final String[] _systemProducts;

	LbLibraryContentsManager(DmLibraryType libraryType, String... systemProducts) {
		_libraryType = libraryType;
		_systemProducts = systemProducts;
	}

	DmLibraryItemMetaDataManager metaManager() {
		return DmLibraryItemMetaDataManager.getInstance(_libraryType);
	}

	/**
	 * 同梱の system 項目を入れる。バージョンアップ時は新しい (updateDate が後の) ものだけ入れ替え、
	 * ブックマークと使用日は引き継ぐ。失敗があれば false (残りは続ける)。
	 */
	boolean setupSystem(boolean isVersionUp) {
		// The locale is computed once and passed to every part's metadata.
		String clientLocale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
		boolean success = true;
		for (String asset : _systemProducts) {
			Map<String, Object> parsed = LbLibraryItemManager.getInstance().parseSystemItem(asset);
			// A product that cannot be opened marks the result as failed, but the remaining
			// products are still installed.
			if (parsed == null) {
				CmLog.error("[LbLibraryContentsManager] cannot open " + asset);
				success = false;
				continue;
			}
			File tempDir = (File)parsed.get("tempDir");
			try {
				// A missing p_parts or a non-map entry throws; the catch below skips only the rest
				// of this product.
				Map<String, Object> product = (Map<String, Object>)parsed.get("jsonDic");
				for (Object ob : (List<Object>)product.get("p_parts")) {
					Map<String, Object> part = (Map<String, Object>)ob;
					if (!installPart(part, (String)product.get("p_id"), tempDir, isVersionUp, clientLocale)) {
						CmLog.warn("[LbLibraryContentsManager] install FAILED " + part.get("entityId"));
						success = false;
					}
				}
			} catch (Exception e) {
				CmLog.error(e, "[LbLibraryContentsManager] setupSystem " + asset);
				success = false;
			} finally {
				CmUtils.deleteDirOrFile(tempDir);
			}
		}
		return success;
	}

	private boolean installPart(Map<String, Object> part, String productId, File dir, boolean isVersionUp, String clientLocale) throws Exception {
		String entityId = (String)part.get("entityId");
		DmLibraryItemMetaData meta = LbLibraryItemManager.getInstance().createLibrarySystemItemMetaData(part, productId, clientLocale);
		meta.setEntityId(entityId);
		Date update = meta.getUpdate();
		DmLibraryItemMetaData prev = metaManager().getMetaData(entityId);
		// On a version-up, an existing item is kept when the bundled part has no update date or is
		// not strictly newer. Equal dates keep it, and a stored item without a date is replaced.
		// Without a version-up, every part is rewritten.
		if (prev != null && isVersionUp && (update == null || (prev.getUpdate() != null && !update.after(prev.getUpdate())))) {
			return true;	// 入っているものが新しい
		}

		File partFile = new File(dir, (String)part.get("partFile"));
		String thumbName = (String)part.get("thumbnailFile");
		File thumbFile = (thumbName != null) ? new File(dir, thumbName) : partFile;
		// A failed content write returns before the thumbnail or metadata is touched, so earlier
		// metadata stays unchanged.
		if (!DmLibraryItemContentsManager.getInstance(_libraryType).writeContentsDataFromFile(partFile, entityId, FILE_TYPE_CONTENTS)) {
			return false;
		}
		// The thumbnail result is ignored, so a failed thumbnail write does not fail the part.
		DmLibraryItemThumbnailsCacheManager.getInstance(_libraryType).writeCacheDataFromFile(thumbFile, entityId, THUMBNAIL_FILE_NAME);

		// Bookmark and use date carry over from the replaced item, so reinstalling keeps the
		// user's marks and history order.
		if (prev != null) {
			meta.setBookmarked(prev.isBookmarked());
			meta.setUseDate(prev.getUseDate());
		}
		return metaManager().putMetaData(meta);
	}

	// 種類 (system/user/download) の項目を作成順に
	public List<DmLibraryItemMetaData> searchItems(String metaType) {
		DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
		condition.setType(metaType);
		DmSortCondition sort = new DmSortCondition();
		// Sorted by creation date, then by entityId, so items with equal dates keep a stable
		// order.
		sort.setSortKey("create");
		DmSortCondition sortId = new DmSortCondition();
		sortId.setSortKey("entityId");
		condition.setSort(Arrays.asList(sort, sortId));

		List<DmLibraryItemMetaData> list = new ArrayList<DmLibraryItemMetaData>();
		for (DmManagedObjectBase ob : metaManager().searchLibraryItem(condition, 0, null)) {
			list.add((DmLibraryItemMetaData)ob);
		}
		return list;
	}

	// 内容ファイル (なければ null)
	public File getLibraryFile(String entityId) {
		DmLibraryItemContentsManager contents = DmLibraryItemContentsManager.getInstance(_libraryType);
		// Returns null instead of a path to a missing file.
		if (!contents.existsContentsData(entityId, FILE_TYPE_CONTENTS)) {
			CmLog.warn("[LbLibraryContentsManager] no contents : " + entityId);
			return null;
		}
		return new File(contents.getContentsFilePath(entityId, FILE_TYPE_CONTENTS));
	}

	public String getThumbnailPath(String entityId) {
		DmLibraryItemThumbnailsCacheManager thumbs = DmLibraryItemThumbnailsCacheManager.getInstance(_libraryType);
		return thumbs.existsCacheData(entityId, THUMBNAIL_FILE_NAME) ? thumbs.getCacheFilePath(entityId, THUMBNAIL_FILE_NAME) : null;
	}

	// 使用日 (履歴の並び) を今にする
	void updateUseDate(String entityId) {
		DmLibraryItemMetaData meta = metaManager().getMetaData(entityId);
		if (meta == null) {
			CmLog.debug("[LbLibraryContentsManager] updateUseDate : Not Found! " + entityId);
			return;
		}
		Date now = new Date();
		meta.setUseDate(now);
		// Use date and last access get the same instant.
		meta.setLastAccess(now);
		metaManager().putMetaData(meta);
	}

	void cleanupByType(String metaType) {
		DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
		condition.setType(metaType);
		for (String entityId : metaManager().searchLibraryItemId(condition, 0)) {
			// Files are removed only when the metadata delete succeeds; an item whose metadata
			// remains keeps its files.
			if (metaManager().deleteMetaData(entityId)) {
				DmLibraryItemContentsManager.getInstance(_libraryType).deleteContentsData(entityId, FILE_TYPE_CONTENTS);
				DmLibraryItemThumbnailsCacheManager.getInstance(_libraryType).deleteCacheData(entityId, THUMBNAIL_FILE_NAME);
			}
		}
	}
}
