/*
 * Builds and stores the library's page data, and manages the items behind it: their stored
 * archives, metadata and cached thumbnails. loadPageDataArray returns one flat list of page maps,
 * each holding a "type" and, except for the store page, a "partsArray". Each index-backed page
 * merges a saved index XML, which keeps the user's ordering, with a fresh metadata search.
 * savePageDataArray writes those orderings back and queues index sync. Registration writes the
 * archive first, then the metadata, then extracts the thumbnail, rolling back the archive if the
 * metadata fails. Edits, deletions and trial purchases queue contents sync. Bundled asset archives
 * and downloaded products are unpacked into temp directories from createTempDirectory, and their
 * "index.dat" JSON drives registration.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryItemThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbConstants.StorePageStatus;
import com.zenvitec.lb.LbDownloadUtil.ILbDownloadUtilProgress;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Singleton with no instance fields: all shared state lives in the static constants and in the Dm*
 * managers it calls. Because of that, any thread sees the same stores through getInstance.
 */
public class LbLibraryItemManager {

    
    /**
     * Returns the instance created eagerly in the static initializer, so it is never null once the
     * class is loaded.
     */
    public static LbLibraryItemManager getInstance() {
        return s_sharedInstance;
    }
    
    /**
     * Walks the page types in the fixed order of types, so the returned list is grouped History,
     * Bookmark, User, System, Download, Store. History yields one page of recent items. Store
     * yields one placeholder map without a "partsArray". The four remaining types may each yield
     * several pages, rebuilt from their saved index.
     */
    public List<Object> loadPageDataArray() {

        List<Object> array = new ArrayList<Object>();
        
        // types_MAX is a separate constant and has to match the length of types (6); if it were
        // larger the loop would run past the array.
        for (int index = 0; index < types_MAX; index++) {
            
            switch (types[index]) {
                case LbPageType_HISTORY: {
                    List<Object> pageDataArray = createHistoryPageDataArray();
                    array.addAll(pageDataArray);
                    break;
                }
                case LbPageType_STORE: {
                    array.add(createStoreInitPageData());
                    break;
                }
                default: {
                    List<Object> pageDataArray = loadPageDataArrayWithType(types[index]);
                    array.addAll(pageDataArray);
                }
            }
        }
        
        return array;
    }

    /**
     * Maps each of the four index-backed page types to the entity id under which its index XML is
     * stored. Any other type, such as History, Store or the Max sentinel, falls through and
     * returns null.
     */
    String libraryIndexEntityId(LbPageType type)
    {
        String s = null;
        switch (type) {
            case LbPageType_BOOKMARK: s = ID_INDEX_BOOKMARK; break;
            case LbPageType_USER: s = ID_INDEX_USER; break;
            case LbPageType_SYSTEM: s = ID_INDEX_SYSTEM; break;
            case LbPageType_DOWNLOAD: s = ID_INDEX_DOWNLOAD; break;
        }
        return s;
    }
    
    /**
     * Rebuilds the pages for one type so that saved ordering wins and the live metadata decides
     * membership. Example: the saved index lists parts A, B, C and the search returns B, C, D.
     * Walking backwards, C and B are replaced by their fresh maps and taken out of the search
     * list. A has no item, so it is dropped and isDeadLink is set. D is left over and is appended,
     * giving one page with B, C, D.
     */
    List<Object> loadPageDataArrayWithType(LbPageType type) {
        List<Object> pageDataArray = null;
        String entityId = libraryIndexEntityId(type);

        DmLibraryItemContentsManager manager = DmLibraryItemContentsManager.getInstance();
        // A missing or unreadable index is not an error: pageDataArray stays null and a single
        // empty page is created below, so a first launch shows every item in search order.
        if (manager.existsContentsData(entityId, CONTENTS_FILE_TYPE_INDEX)) {
            String filePath = manager.getContentsFilePath(entityId, CONTENTS_FILE_TYPE_INDEX);
            if (filePath != null) {
                try {
                    CmLog.debug("[MMJLbLibraryItemManager] LibraryIndex : entityId=" + entityId + " filePath=" + filePath);
                    pageDataArray = LbLibraryIndexParser.parse(type, new File(filePath));
                }catch (Exception ex) {
                    CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR parseIndexData");
                }
            }
        }
        if (pageDataArray == null) {
            pageDataArray = new ArrayList<Object>();
            pageDataArray.add(createPageData(type));
        }
        
        // The search result doubles as a work list: every part matched below is removed from it,
        // so whatever remains afterwards is an item the saved index has not seen yet.
        List<Object> contentsArray = searchItems(type);
        boolean isDeadLink = false;
        for (Object ob:pageDataArray) {
            Map<String, Object> pageDic = (Map<String, Object>)ob;
            List<Object> partsArray = (List<Object>)pageDic.get("partsArray");
            
            // Iterating from the end lets remove(index) shrink the list without shifting the parts
            // that have not been visited yet.
            for (int index = partsArray.size() - 1;index >= 0;index--) {
                Map<String, Object> part = (Map<String, Object>)partsArray.get(index);
                Map<String, Object> content = contentWithEntityId((String)part.get("entityId"), contentsArray);
                if (content != null) {
                    // The saved part is replaced by the map from createPartDic, so its thumbnail
                    // path and trial flag reflect current metadata rather than what was written to
                    // the index.
                    partsArray.set(index, content);
                    contentsArray.remove(content);
                }
                else {
                    partsArray.remove(index);
                    isDeadLink = true;
                }
            }
        }
        
        // Items missing from the index are added in search order, which for these types is
        // ascending by the type's date key and then by entityId.
        for (Object ob:contentsArray) {
            Map<String, Object> content = (Map<String, Object>)ob;
            List<Object> partsArray = null;
            for (Object ob2:pageDataArray) {
                Map<String, Object> pageDic = (Map<String, Object>)ob2;
                List<Object> checkPartsArray = (List<Object>)pageDic.get("partsArray");
                // A part list's size() is an int, so this check accepts the first page it meets; a
                // new page is created only when pageDataArray holds no page at all.
                if (checkPartsArray.size() < Integer.MAX_VALUE) {
                    partsArray = checkPartsArray;
                    break;
                }
            }
            if (partsArray == null) {
                Map<String, Object>  newDic = createPageData(type);
                pageDataArray.add(newDic);
                partsArray = (List<Object>)newDic.get("partsArray");
            }
            partsArray.add(content);
        }
        // Pruning runs only after a dead link, so pages that were already empty in the saved index
        // survive an otherwise clean load. The final check keeps at least one page so the type
        // still shows.
        if (isDeadLink) {
            for (int index = pageDataArray.size()-1;index >= 0;index--) {
                Map<String, Object>  pageDic = (Map<String, Object>)pageDataArray.get(index);
                if (((List<Object>)pageDic.get("partsArray")).size() == 0) {
                    pageDataArray.remove(index);
                }
            }
            if (pageDataArray.size() == 0) {
                pageDataArray.add(createPageData(type));
            }
        }

        return pageDataArray;
    }
    
    /**
     * Linear search that returns the first map whose "entityId" equals the given id, or null. The
     * id must be non-null, since equals is called on it.
     */
    Map<String, Object> contentWithEntityId(String entityId, List<Object> contentsArray) {
        Map<String, Object> map;
        for (Object ob:contentsArray) {
            map = (Map<String, Object>)ob;
            if (entityId.equals(map.get("entityId"))) {
                return map;
            }
        }
        return null;
    }
    
    /**
     * LbPageType_MAX acts as the "all types" sentinel here, so each of the four index-backed types
     * gets written.
     */
    public void savePageDataArray(List<Object> pageDataArray) {
        savePageDataArray(pageDataArray, LbPageType.LbPageType_MAX);
    }
    
    /**
     * Pages are bucketed by their "type". History and Store pages have no bucket and are silently
     * left out, because their contents are not kept in an index. With the Max sentinel, a type
     * with no pages is still saved as an empty list. The HashMap key order decides the save order,
     * and each type's result is ignored.
     */
    public void savePageDataArray(List<Object> pageDataArray, LbPageType type) {
        Map<LbPageType, Object> arrayDic = new HashMap<LbPageType, Object>();
        arrayDic.put(LbPageType.LbPageType_BOOKMARK, new ArrayList<Object>());
        arrayDic.put(LbPageType.LbPageType_USER, new ArrayList<Object>());
        arrayDic.put(LbPageType.LbPageType_SYSTEM, new ArrayList<Object>());
        arrayDic.put(LbPageType.LbPageType_DOWNLOAD, new ArrayList<Object>());

        for (Object ob:pageDataArray) {
            Map<String, Object> pageDic = (Map<String, Object>)ob;
            LbPageType obType = (LbPageType)pageDic.get("type");
            List<Object> obArray = (List<Object>)arrayDic.get(obType);
            if (obArray != null) {
                obArray.add(pageDic);
            }
        }
        
        for (LbPageType targetType:arrayDic.keySet()) {
            if (type != LbPageType.LbPageType_MAX && type != targetType) {
                continue;
            }
            List<Object> ob = (List<Object>)arrayDic.get(targetType);
            savePageDataArrayExec(ob, targetType);
        }
    }
    
    /**
     * Serialises the pages to a temporary "index.xml", then copies it into the contents store
     * under the type's index entity id. Index sync is queued only when that write reports success.
     * Returns false on a missing temp directory or any exception, and the finally block removes
     * the temp directory on every path.
     */
    boolean savePageDataArrayExec(List<Object> array, LbPageType type) {
        CmLog.debug("[MMJLbLibraryItemManager] save PageDataArray type: " + type);
        
        String entityId = libraryIndexEntityId(type);

        File tempDir = null;
        try {
            tempDir = createTempDirectory();
            if (tempDir == null) {
                return false;
            }

            File tempFile = new File(tempDir, "index.xml");
            LbLibraryIndexParser.save(array, tempFile);

            boolean w = DmLibraryItemContentsManager.getInstance().writeContentsDataFromFile(tempFile, entityId, CONTENTS_FILE_TYPE_INDEX);
            CmLog.debug("[MMJLbLibraryItemManager] save PageDataArray write : " + w);
            if (w) {
                DmLibraryIndexXMLSyncDataManager.getInstance().putIndexXMLSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
            }

            return w;
        
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR save PageDataArray write type=" + type);
            return false;
        } finally {
            CmUtils.deleteDirOrFile(tempDir);
        }
    }
    
    /**
     * Returns a new page map whose "partsArray" is a new mutable list. Callers add to that list in
     * place, which is what loadPageDataArrayWithType and createHistoryPageDataArray rely on.
     */
    Map<String, Object> createPageData(LbPageType type) {
        List<Object> array = new ArrayList<Object>();
        Map<String, Object> pageDic = new HashMap<String, Object>();
        pageDic.put("type", type);
        pageDic.put("partsArray", array);
        
        return pageDic;
    }
    
    /**
     * History is never saved to an index: it is always one page rebuilt from the search, which
     * returns at most 30 items with a use date, newest first.
     */
    List<Object> createHistoryPageDataArray() {
        List<Object> pageDataArray = new ArrayList<Object>();
        Map<String, Object> pageDic = createPageData(LbPageType.LbPageType_HISTORY);
        pageDataArray.add(pageDic);
        List<Object> partsArray = (List<Object>)pageDic.get("partsArray");
        partsArray.addAll(searchItems(LbPageType.LbPageType_HISTORY));
        
        return pageDataArray;
    }
    
    /**
     * The store page carries only its type and an initial "g_pageStatus". It has no "partsArray",
     * so code that walks parts must skip Store pages.
     */
    Map<String, Object> createStoreInitPageData() {
        Map<String, Object> pageDic = new HashMap<String, Object>();
        pageDic.put("type", LbPageType.LbPageType_STORE);
        pageDic.put("g_pageStatus", StorePageStatus.SERVER_MAINTENANCE_CHECKING);
        return pageDic;
    }
    
    /**
     * Builds a metadata query per page type. Each query sorts first by the type's own key and then
     * by entityId ascending, so items with equal dates keep a stable order between loads. Only
     * History sets a limit (30). Any other type, or any exception, returns null. Each hit passes
     * through createPartDic, which may unpack archives to rebuild missing thumbnails, so a search
     * can do file I/O.
     */
    List<Object> searchItems(LbPageType type) {
        try {
            List<Object> list = null;
            
            DmSortCondition sortId = new DmSortCondition();
            sortId.setSortKey("entityId");
            sortId.setAscending(true);
            
            int limit = 0;
            List<DmSortCondition> sortCondition = null;
            
            DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
            switch (type) {
                case LbPageType_HISTORY:
                    // History selects items through setUseDateIsNotNULL and sorts them newest
                    // first by "useDate"; updateItemUseDate is what sets that date.
                    condition.setUseDateIsNotNULL(-1);
                    DmSortCondition sort = new DmSortCondition();
                    sort.setSortKey("useDate");
                    sort.setAscending(false);
                    sortCondition = new ArrayList<DmSortCondition>();
                    sortCondition.add(sort);
                    sortCondition.add(sortId);
                    condition.setSort(sortCondition);
                    limit = 30;
                    break;
                case LbPageType_BOOKMARK:
                    condition.setBookmarked(-1);
                    sort = new DmSortCondition();
                    sort.setSortKey("create");
                    sort.setAscending(true);
                    sortCondition = new ArrayList<DmSortCondition>();
                    sortCondition.add(sort);
                    sortCondition.add(sortId);
                    condition.setSort(sortCondition);
                    break;
                case LbPageType_USER:
                    condition.setType("user");
                    sort = new DmSortCondition();
                    sort.setSortKey("create");
                    sort.setAscending(true);
                    sortCondition = new ArrayList<DmSortCondition>();
                    sortCondition.add(sort);
                    sortCondition.add(sortId);
                    condition.setSort(sortCondition);
                    break;
                case LbPageType_SYSTEM:
                    condition.setType("system");
                    sort = new DmSortCondition();
                    sort.setSortKey("create");
                    sort.setAscending(true);
                    sortCondition = new ArrayList<DmSortCondition>();
                    sortCondition.add(sort);
                    sortCondition.add(sortId);
                    condition.setSort(sortCondition);
                    break;
                case LbPageType_DOWNLOAD:
                    condition.setType("download");
                    sort = new DmSortCondition();
                    sort.setSortKey("download");
                    sort.setAscending(true);
                    sortCondition = new ArrayList<DmSortCondition>();
                    sortCondition.add(sort);
                    sortCondition.add(sortId);
                    condition.setSort(sortCondition);
                    break;
                // Store and the Max sentinel have no metadata query, so they return null instead
                // of an empty list.
                default:
                    return null;
            }
            
            DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
            List<DmManagedObjectBase> result = metaManager.searchLibraryItem(condition, limit, null);
            
            CmLog.debug("[MMJLbLibraryItemManager] searchItems type=%s result:%d", type, result.size());
            
            list = new ArrayList<Object>();
            for (DmManagedObjectBase meta:result) {
                DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)meta;
                Map<String, Object> partDic = createPartDic(itemMeta);
                if (partDic != null) {
                    list.add(partDic);
                }
            }
            
            return list;
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR searchItems");
            return null;
        } finally {
        }
 
    }
    
    public Map<String, Object> createPartDic(DmLibraryItemMetaData itemMeta) {
        return createPartDic(itemMeta, null);
    }
    
    /**
     * Before building the map, rebuilds the cached thumbnail from the item archive if it is
     * missing. The path is looked up whether or not that rebuild succeeded. The "type" entry is an
     * LbPageType from itemTypeForDic, not the raw metadata string.
     */
    public Map<String, Object> createPartDic(DmLibraryItemMetaData itemMeta, Map<String, String> checkthumbnailCheckDic) {
        
        String entityId = itemMeta.getEntityId();
        
        DmLibraryItemThumbnailsCacheManager thumbManager =
                DmLibraryItemThumbnailsCacheManager.getInstance();
        if (!thumbManager.existsCacheData(entityId, THUMBNAIL_FILE_NAME)) {
            updateThumbnail(entityId);
        }
        
        String thumbPath = itemThumbnailPath(entityId);
        
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("entityId", entityId);
        ret.put("type", itemTypeForDic(itemMeta.getType()));
        ret.put("imagePath", thumbPath);
        ret.put("isTrial", itemMeta.isTrial());

        return ret;
    }
    
    /**
     * Rebuilds the thumbnail of each entry whose recorded path is null or empty, or whose cache
     * file is gone. Entries that pass all three checks are left untouched.
     */
    void checkThumbnail(Map<String, String> checkDic) {
        DmLibraryItemThumbnailsCacheManager thumbManager = DmLibraryItemThumbnailsCacheManager.getInstance();
        for (String entityId : checkDic.keySet()) {
            String thumbPath = checkDic.get(entityId);
            if (thumbPath == null || thumbPath.length() == 0 || !thumbManager.existsCacheData(entityId, THUMBNAIL_FILE_NAME)) {
                updateThumbnail(entityId);
            }
        }
    }
    
    /**
     * Converts a metadata type string to its page type; any string other than the three known ones
     * gives null. The type must be non-null.
     */
    LbPageType itemTypeForDic(String type) {
        return (type.equals(META_TYPE_USER) ? LbPageType.LbPageType_USER :
                (type.equals(META_TYPE_SYSTEM) ? LbPageType.LbPageType_SYSTEM :
                    (type.equals(META_TYPE_DOWNLOAD) ? LbPageType.LbPageType_DOWNLOAD : null)));
    }
    
    /**
     * Resolves where the item's archive is stored. The returned File may not exist. If the lookup
     * throws, or returns a null path (which makes new File throw), the error is logged and null is
     * returned.
     */
    public File getLibraryItemFile(String entityId) {
        File file = null;
        try {
            String filePath = DmLibraryItemContentsManager.getInstance().getContentsFilePath(entityId, CONTENTS_FILE_TYPE_ITEM);
            CmLog.debug("[MMJLbLibraryItemManager] read content entityId: %s filePath: %s", entityId, filePath);
            file = new File(filePath);
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR read content filePath entityId: " + entityId);
        }
        return file;
    }
    
    /**
     * False when the path could not be resolved or the archive file is absent.
     */
    public boolean existsItem(String entityId) {
        File file = getLibraryItemFile(entityId);
        return (file == null ? false : file.exists());
    }
    
    /**
     * Returns null both when the item has no metadata and when the read throws; callers cannot
     * tell these apart.
     */
    public DmLibraryItemMetaData itemMetaData(String entityId) {
        DmLibraryItemMetaData metaData = null;
        try {
            DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
            metaData = (DmLibraryItemMetaData)metaManager.getMetaData(entityId);
            CmLog.debug("[MMJLbLibraryItemManager] itemMetaData read entityId: " + entityId + ": " + (metaData != null));
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR itemMetaData read entityId:" + entityId);
        } finally {
        }
        return metaData;
    }

    /**
     * Returns the cache path for the item's thumbnail, or null if the lookup throws.
     */
    String itemThumbnailPath(String entityId) {
        String cacheFilePath = null;
        try {
            DmLibraryItemThumbnailsCacheManager thumbManager = DmLibraryItemThumbnailsCacheManager.getInstance();
            cacheFilePath = thumbManager.getCacheFilePath(entityId, THUMBNAIL_FILE_NAME);
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR itemThumbnailPath read entityId:" + entityId);
        } finally {
        }
        return cacheFilePath;
    }

    /**
     * Registers a user-created item under a newly generated root id. Contents sync is queued only
     * when registration succeeds. The given file is deleted by registerLibraryItemFromFile
     * whatever the outcome, so callers must pass a copy they can lose.
     */
    public boolean registerLibraryMyItemFromFile(File partFile) {
        
        CmLocalIdManager localIdManager = CmLocalIdManager.getInstance();
        String entityId = localIdManager.generateRootId(CONTENTS_TYPE_LIBRARY_ITEM);
        
        CmLog.info("[MMJLbLibraryItemManager] register item entityId: " + entityId + " filePath: " + partFile.getPath());
        
        DmLibraryItemMetaData itemMeta = createLibraryMyItemMetaData();
        
        boolean result = registerLibraryItemFromFile(partFile, itemMeta, entityId);
        
        if (result) {
            DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
        }
        
        return  result;
    }
    
    /**
     * User items start unnamed, free and not trial, with creation, update and last-access all set
     * to the same instant. With no use date they stay out of History until first opened.
     */
    DmLibraryItemMetaData createLibraryMyItemMetaData() {
        
        DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
        DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)metaManager.newMutableDataObject();
        
        Date now = new Date();
        itemMeta.setType(META_TYPE_USER);
        itemMeta.setName(null);
        itemMeta.setCreate(now);
        itemMeta.setUpdate(now);
        itemMeta.setLastAccess(now);
        itemMeta.setUseDate(null);
        itemMeta.setBookmarked(false);
        itemMeta.setDownload(null);
        itemMeta.setProductId(null);
        itemMeta.setProductName(null);
        itemMeta.setCreatorId(null);
        itemMeta.setCreatorName(null);
        itemMeta.setIsFree(true);
        itemMeta.setIsTrial(false);
        
        return itemMeta;
    }
    
    
    /**
     * Plain registration: no previous bookmark or use date is carried over.
     */
    boolean registerLibraryItemFromFile(File partFile, DmLibraryItemMetaData itemMeta, String entityId) {
        return registerLibraryItemFromFile(partFile, itemMeta, entityId, false);
    }
    
    /**
     * Writes the archive first, then the metadata, so a metadata failure can roll back by deleting
     * the archive. With isUpdate, the bookmark and use date of the existing item are copied onto
     * itemMeta before the put replaces it. The thumbnail is rebuilt from the stored archive last,
     * and its result does not affect the return value. The outer finally deletes partFile on every
     * path, including the early returns.
     */
    public boolean registerLibraryItemFromFile(File partFile, DmLibraryItemMetaData itemMeta, String entityId, boolean isUpdate) {
        
        try {
            boolean w;
            try {
                w = DmLibraryItemContentsManager.getInstance().writeContentsDataFromFile(partFile, entityId, CONTENTS_FILE_TYPE_ITEM);
            } catch (Exception ex) {
                CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR register Content:");
                return false;
            }
            if (!w) {
                return false;
            }
            try {
                DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
                // The entity id is set here rather than by the callers, so any id already on
                // itemMeta is replaced.
                itemMeta.setEntityId(entityId);
                if (isUpdate) {
                    copyMetaData(itemMeta, entityId);
                }
                if (! metaManager.putMetaData(itemMeta)) {
                    cleanContent(entityId);
                    return false;
                }
            } catch (Exception ex) {
                CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR register MetaData: ");
                cleanContent(entityId);
                return false;
            } finally {
            }
            
            updateThumbnail(entityId);
        } finally {
            CmUtils.deleteDirOrFile(partFile);
        }
        return true;
    }
    
    /**
     * Rollback helper for a failed metadata write. Errors are logged and swallowed so the caller
     * still returns false cleanly.
     */
    void cleanContent(String entityId) {
        try {
            DmLibraryItemContentsManager.getInstance().deleteContentsData(entityId, CONTENTS_FILE_TYPE_ITEM);
            CmLog.debug("[MMJLbLibraryItemManager] cleanContent entityId:" + entityId);
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR cleanContent entityId:" + entityId);
        } finally {
        }
    }
    
    /**
     * Must run before putMetaData, while the stored record still holds the old values. When
     * nothing is stored, itemMeta keeps the defaults it was built with.
     */
    void copyMetaData(DmLibraryItemMetaData itemMeta, String entityId) {
        DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
        DmLibraryItemMetaData prevMeta = (DmLibraryItemMetaData)metaManager.getMetaData(entityId);
        if (prevMeta == null) {
            CmLog.debug("[MMJLbLibraryItemManager] copyMetaData target item : Not Found!");
        } else {
            itemMeta.setBookmarked(prevMeta.isBookmarked());
            itemMeta.setUseDate(prevMeta.getUseDate());
        }
    }
    
    /**
     * Unpacks the stored item archive into a temp directory and copies its root-level
     * "thumbnail.jpg" into the cache. Returns false when the archive path cannot be resolved, the
     * temp directory cannot be made, unpacking fails or the image is absent. The temp directory is
     * deleted in the finally block.
     */
    boolean updateThumbnail(String entityId) {
        boolean success = false;

        File partFile = getLibraryItemFile(entityId);
        if (partFile != null) {
            File tempDir = null; 
            try {
                tempDir = createTempDirectory();
                if (tempDir != null) {
                    CvResult.Import result = CvZippedXMLConvertUtils.uncompressDocument(partFile, tempDir, null);
                    if (CvResult.Import.Success == result) {
                        if (! new File(tempDir, THUMBNAIL_FILE_NAME + ".jpg").exists()) {
                            CmLog.warn("[MMJLbLibraryItemManager]thumbnail file not found in zip. entityId:" + entityId);
                        } else {
                            File thumbFile = new File(tempDir, THUMBNAIL_FILE_NAME + ".jpg");
                            success = updateThumbnail(entityId, thumbFile);
                        }
                    }
                }
            } finally {
                CmUtils.deleteDirOrFile(tempDir);
            }
        }
        return success;
    }
    
    /**
     * Copies an image file into the cache under the thumbnail key; an exception gives false.
     */
    boolean updateThumbnail(String entityId, File thumbFile) {
        try {
            return DmLibraryItemThumbnailsCacheManager.getInstance().writeCacheDataFromFile(thumbFile, entityId, THUMBNAIL_FILE_NAME);
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR register Thumbnail:");
            return false;
        } finally {
        }
    }
    
    /**
     * Same as the file overload, but writes the bytes directly.
     */
    boolean updateThumbnail(String entityId, byte[] data) {
        try {
            return DmLibraryItemThumbnailsCacheManager.getInstance().writeCacheDataFromData(data, entityId, THUMBNAIL_FILE_NAME);
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR register Thumbnail:");
            return false;
        } finally {
        }
    }
    
    /**
     * Metadata is deleted first, and the archive and thumbnail are removed only if that succeeds,
     * so a failed metadata delete leaves the item whole. noSync suppresses the delete-sync entry,
     * as the system-item cleanup path allows. Failures are logged, not thrown.
     */
    public void deleteItem(String entityId, boolean noSync) {
        CmLog.debug("[MMJLbLibraryItemManager] delete item entityId: " + entityId);
        try {
            DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
            boolean result = metaManager.deleteMetaData(entityId);
            CmLog.debug("[MMJLbLibraryItemManager] delete item metadata : " + result);
            if (result) {
                
                if (! noSync) {
                    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForDelete(entityId, DmLibraryType.LibraryTypeItem);
                }
                
                DmLibraryItemContentsManager.getInstance().deleteContentsData(entityId, CONTENTS_FILE_TYPE_ITEM);
                CmLog.debug("[MMJLbLibraryItemManager] delete item content : " + result);
                
                DmLibraryItemThumbnailsCacheManager.getInstance().deleteCacheData(entityId, THUMBNAIL_FILE_NAME);
                CmLog.debug("[MMJLbLibraryItemManager] delete item thumbnail : " + result);
            }
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR delete item entityId: " + entityId);
        } finally {
        }
    }
    
    /**
     * Stamps use date and last access with the same instant. The use date is what places the item
     * first in History. Sync is queued only after a successful put.
     */
    public void updateItemUseDate(String entityId) {
        CmLog.debug("[MMJLbLibraryItemManager] update lastaccess of item entityId: " + entityId);
        try {
            DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
            DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)metaManager.getMetaData(entityId);
            if (itemMeta == null) {
                CmLog.debug("[MMJLbLibraryItemManager] update lastaccess of item : Not Found!");
            } else {
                
                Date now = new Date();
                itemMeta.setUseDate(now);
                itemMeta.setLastAccess(now);
                
                boolean result = metaManager.putMetaData(itemMeta);
                CmLog.debug("[MMJLbLibraryItemManager] update lastaccess of item : " + result);
                
                if (result) {
                    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
                }
            }
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR update lastaccess of item entityId: " + entityId);
        } finally {
        }
    }
    
    /**
     * Changes only the name and last access; the update date is left alone, so needUpdate is not
     * affected by a rename.
     */
    public void updateItemName(String entityId, String name) {
        CmLog.debug("[MMJLbLibraryItemManager] update name of item entityId: " + entityId);
        try {
            DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
            DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)metaManager.getMetaData(entityId);
            if (itemMeta == null) {
                CmLog.debug("[MMJLbLibraryItemManager] update name of item : Not Found!");
            } else {
                itemMeta.setName(name);
                itemMeta.setLastAccess(new Date());
                
                boolean result = metaManager.putMetaData(itemMeta);
                CmLog.debug("[MMJLbLibraryItemManager] update name of item : " + result);
                
                if (result) {
                    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
                }
            }
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR update name of item entityId: " + entityId);
        } finally {
        }
    }

    /**
     * Changes only the bookmark flag and last access. Bookmark searches pick up the change on the
     * next load.
     */
    public void updateItemBookmarked(String entityId, boolean bookmarked) {
        CmLog.debug("[MMJLbLibraryItemManager] update bookmarked of item entityId: " + entityId);
        try {
            DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
            DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)metaManager.getMetaData(entityId);
            if (itemMeta == null) {
                CmLog.debug("[MMJLbLibraryItemManager] update bookmarked of item : Not Found!");
            } else {
                itemMeta.setBookmarked(bookmarked);
                itemMeta.setLastAccess(new Date());
                
                boolean result = metaManager.putMetaData(itemMeta);
                CmLog.debug("[MMJLbLibraryItemManager] update bookmarked of item : " + result);
                
                if (result) {
                    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
                }
            }
        } catch (Exception ex) {
            CmLog.error(ex,
                    "[MMJLbLibraryItemManager] :: ERROR bookmarked name of item entityId: " + entityId);
        } finally {
        }
    }
    
    /**
     * Reserves a unique name with createTempFile, deletes the file, then makes a directory at that
     * path. The method is synchronized, so two callers in this class cannot interleave between the
     * delete and the mkdir. Returns null on any failure, and the caller must delete the directory.
     */
    private synchronized static File createTempDirectory() {
        File workDir = null;

        try {
            File tempDir = CmUtils.getTemporaryDataDirectory();
            workDir = File.createTempFile("lbItem", "", tempDir);
            try {
                CmUtils.deleteDirOrFile(workDir);
            } catch (Exception ex) {
            }
            if (!workDir.mkdir()) {
                CmLog.warn("cannot create temporary directory.");
                workDir = null;
            }
        } catch (Exception e) {
            CmLog.warn("failed to create temporary directory. : " + e.toString());
            workDir = null;
        }

        return workDir;
    }
    
    /**
     * Installs the bundled system items from the app assets. On a version upgrade, each part is
     * registered only when needUpdate says so, and a replaced item keeps its bookmark and use
     * date. Returns false if any archive or part fails, and keeps going with the rest.
     */
    public boolean setupSystemItem(boolean isVersionUp, boolean noSync) {

        // The locale is read once, so every part in this run picks its title for the same locale.
        String clientLocale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
        boolean bSuccess = true;

        for (int index = 0; index < SYSTEMITEM_FILE_MAX; index++) {

            String archiveFilePath = SYSTEMITEM_FILE_NAME[index];

            // A null result means the archive could not be copied, unpacked or parsed. That
            // archive is counted as a failure and the loop moves on.
            Map<String, Object> retProductDic = parseSystemItem(archiveFilePath);
            if (retProductDic == null) {
                bSuccess = false;
                
            } else {

                Map<String, Object> jsonDic = (Map<String, Object>) retProductDic.get("jsonDic");
                File tempDir = (File) retProductDic.get("tempDir");

                try {
                    String productId = (String) jsonDic.get("p_id");
                    // "p_parts" entries must each carry "entityId" and "partFile", naming the
                    // archive for that part inside the unpacked directory.
                    List<Object> partsArray = (List<Object>) jsonDic.get("p_parts");

                    for (Object ob:partsArray) {
                        Map<String, Object> jsonPartDic = (Map<String, Object>) ob;
                        String entityId = (String) jsonPartDic.get("entityId");

                        boolean isUpdate;
                        
                        // On first install every part is registered without comparison. On a
                        // version upgrade, needUpdate decides, and it also returns true for a part
                        // that has no metadata yet.
                        if (! isVersionUp) {
                            isUpdate = false;
                        } else {
                            isUpdate = needUpdate(entityId, jsonPartDic, false);
                        }
                        
                        // register entity

                        if (isVersionUp && !isUpdate) {
                            continue;
                        }

                        // partFile lives in the unpacked tempDir; registration deletes it, and the
                        // finally block below removes whatever remains.
                        File partFile = new File(tempDir, (String) jsonPartDic.get("partFile"));

                        DmLibraryItemMetaData itemMeta = createLibrarySystemItemMetaData(jsonPartDic, productId, clientLocale);
                        boolean result = registerLibraryItemFromFile(partFile, itemMeta, entityId, isUpdate);
                        if (!result) {
                            bSuccess = false;
                            CmLog.warn("[MMJLbLibyraryItemManager] item regist FAILED! entityId=" + entityId);
                            continue;
                        }
                        
                        // Only replacements made during an upgrade queue contents sync; parts
                        // registered on first install queue nothing here.
                        if (isUpdate) {
                            if (! noSync) {
                                DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
                            }
                        }
                    }

                } finally {
                    CmUtils.deleteDirOrFile(tempDir);
                }
            }
        }

        return bSuccess;
    }
    
    /**
     * Copies an asset archive to a temp directory, unpacks it, and parses its "index.dat" JSON. On
     * success, the caller owns the returned "tempDir" and must delete it; on failure it is removed
     * here.
     */
    Map<String, Object> parseSystemItem(String archiveFilePath) {
        // Each call gets its own temp directory. Every failure branch below deletes it before
        // returning null.
        File tempDir = createTempDirectory();
        if (tempDir == null) {
            return null;
        }
        
        File downloadFile = new File(tempDir, DOWNLOAD_TEMP_FILE);
        boolean b = CmUtils.copyFileFromAsset(archiveFilePath, downloadFile);
        if (!b) {
            CmLog.error("[MMJLbLibraryItemManager] archive copy error!");
            CmUtils.deleteDirOrFile(tempDir);
            return null;
        }
        
        // The archive is unpacked into the same directory that holds the copied archive, so
        // "index.dat" and the part files sit next to it.
        CvResult.Import importResult = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadFile, tempDir, null);
        if (CvResult.Import.Success != importResult) {
            CmUtils.deleteDirOrFile(tempDir);
            return null;
        }
        
        if (! new File(tempDir, "index.dat").exists()) {
            CmLog.warn("[MMJLbLibraryItemManager] index file not found in zip.");
            CmUtils.deleteDirOrFile(tempDir);
            return null;
        }
        
        try {
            File indexFile = new File(tempDir, "index.dat");
            String indexString = CmUtils.readStringFromFile(indexFile);
            // Malformed JSON, an unreadable file or a conversion error all land in the catch,
            // which cleans up and returns null.
            JSONObject json = new JSONObject(indexString);
            Map<String, Object> jsonDic = CmJson.createMapFromJson(json);

            Map<String, Object> ret = new HashMap<String, Object>();
            ret.put("jsonDic", jsonDic);
            ret.put("tempDir", tempDir);
            return ret;
        }
        catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] product index file dos'nt read...");
            CmUtils.deleteDirOrFile(tempDir);
            return null;
        }
    }

    /**
     * Dates come from the part's ISO strings. The update date falls back to the create date, and
     * the create date falls back to now. Example: no "createDate" and no "updateDate" gives a
     * creation time of now and a null update date, so needUpdate later treats any dated part as
     * newer.
     */
    DmLibraryItemMetaData createLibrarySystemItemMetaData(Map<String, Object> jsonPartDic, String productId, String clientLocale) {

        DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
        DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData) metaManager.newMutableDataObject();

        Date now = new Date();
        Date createDate = null;
        Date updateDate = null;
        String createDateStr = (String) jsonPartDic.get("createDate");
        if (createDateStr != null && createDateStr.length() > 0) {
            createDate = TimeUtils.isoStringToDate(createDateStr);
        }
        String updateDateStr = (String) jsonPartDic.get("updateDate");
        if (updateDateStr != null && updateDateStr.length() > 0) {
            updateDate = TimeUtils.isoStringToDate(updateDateStr);
        } else {
            updateDate = createDate;
        }
        String title = titleStringFromJsonPartDic(jsonPartDic, clientLocale);
        
        itemMeta.setType(META_TYPE_SYSTEM);
        itemMeta.setName(title);
        itemMeta.setCreate((createDate != null) ?  createDate : now);
        itemMeta.setUpdate(updateDate);
        itemMeta.setLastAccess(now);
        itemMeta.setUseDate(null);
        itemMeta.setBookmarked(false);
        itemMeta.setDownload(null);
        itemMeta.setProductId(productId);
        itemMeta.setProductName(null);
        itemMeta.setCreatorId(null);
        itemMeta.setCreatorName(null);
        itemMeta.setIsFree(true);
        itemMeta.setIsTrial(false);

        return itemMeta;
    }
    
    /**
     * "title" may be a plain string, returned as is, or a map keyed by locale string. For a map,
     * the client locale is tried first, then "*", then the English locale string. Example: a map
     * with only "*" and one other locale, read under a third locale, gives the "*" value. Returns
     * null when nothing matches or "title" is missing.
     */
    String titleStringFromJsonPartDic(Map<String, Object> jsonPartDic, String clientLocale) {
        
        Object title = jsonPartDic.get("title");
        if (title != null && title instanceof Map) {
            Map<String, Object> titles = (Map<String, Object>)title;
            title = titles.get(clientLocale);
            if (title == null) {
                title = titles.get("*");
                if (title == null) {
                    String enLocaleStr = NtLocaleUtils.localeStringFromLocale(NtLocale.en);
                    title =  titles.get(enLocaleStr);
                }
            }
        }
        return (String)title;
    }
    
    
    /**
     * Returns null only when no temp directory can be made. Otherwise the map always holds
     * "tempDir", which the caller owns and must delete. "jsonDic" appears only on a successful
     * unpack and parse, and "errorMessage" only on a reported failure.
     */
    public Map<String, Object> downloadProduct(String productId, String productURL, ILbDownloadUtilProgress progressDialog) {

        File tempDir = createTempDirectory();
        if (tempDir == null) {
            return null;
        }
        
        // The download goes into the temp directory under the same name as DOWNLOAD_TEMP_FILE, and
        // any file already at that path is removed first.
        File downloadFile = CmUtils.safeCreateFile(tempDir, "download_lb_item.product", CmUtils.CreationOption.REMOVE_EXISTING);
        CmLog.debug("[LbLibraryItemManager] download temp file path : " + downloadFile.getPath());
        Map<String, Object> retDic = new HashMap<String, Object>();
        retDic.put("tempDir", tempDir);

        return downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);
    }
    
    /**
     * Takes the same map through any retries, so "tempDir" and any earlier error message stay in
     * it. A null download result leaves the map unchanged.
     */
    protected Map<String, Object> downloadProductInner(Map<String, Object> retDic, File downloadFile, String productId, String productURL,
            ILbDownloadUtilProgress progressDialog) {

        Map<String, Object> downloadInfo = LbDownloadUtil.downloadWithProgressDialog(productURL, downloadFile, progressDialog); 
        if (downloadInfo != null) {
            if ((Boolean) downloadInfo.get("error")) {
                String errorMessage = (String) downloadInfo.get("errorMessage");
                if (errorMessage != null) {
                    retDic.put("errorMessage", errorMessage);
                }

            } else {
                byte[] contents = (byte[]) downloadInfo.get("contents");

                // A JSON content type means the server answered with a status message instead of
                // an archive, so the body is handed to retryLogin instead of being unpacked.
                if (LbDownloadUtil.checkContentType((Header[])downloadInfo.get("headers"), "application/json")) {
                    retDic = retryLogin(retDic, downloadFile, contents, productId, productURL, progressDialog);

                } else {
                    // Progress UI may only be touched on the UI thread. Unpacking has no byte
                    // progress to report, so the bar switches to indeterminate.
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setProgressBarIndeterminate(true);
                        }
                    });

                    File tempDir = (File) retDic.get("tempDir");
                    // Unpacks next to the downloaded file in tempDir. A failed unpack or a missing
                    // "index.dat" leaves no "jsonDic" and no "errorMessage", so callers must check
                    // for "jsonDic".
                    CvResult.Import importResult = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadFile, tempDir, null);
                    if (CvResult.Import.Success == importResult) {
                        if (! new File(tempDir, "index.dat").exists()) {
                            CmLog.warn("[LbLibraryItemManager] product index file not found in zip. productId:" + productId);
                        } else {
                            try {
                                File indexFile = new File(tempDir, "index.dat");
                                String indexString = CmUtils.readStringFromFile(indexFile);
                                Map<String, Object> jsonDic = CmJson.createMapFromJson(new JSONObject(indexString));

                                retDic.put("jsonDic", jsonDic);
                            } catch (Exception e) {
                                CmLog.error(e, "[LbLibraryItemManager] product index file dos'nt read...");
                            }
                        }
                    }
                }
            }
        }
        return retDic;
    }

    /**
     * Reads the JSON status from the failed download. When its "result" parses to 1, the code logs
     * in. If the login's own "result" parses to 0, the whole download runs again through
     * downloadProductInner with the same map. In every other outcome the original response's
     * "message", if any, becomes "errorMessage". A non-numeric result or bad JSON throws, and the
     * exception message is stored instead.
     */
    protected Map<String, Object> retryLogin(Map<String, Object> retDic, File downloadFile, byte[] oriContents,
            String productId, String productURL, ILbDownloadUtilProgress progressDialog) {

        try {
            String oriJsonStr = new String(oriContents, "UTF-8");
            Map<String, Object> originalJsonDic = CmJson.createMapFromJson(new JSONObject(oriJsonStr));
            CmLog.debug("[LbLibraryItemManager] downloadProduct responce==================================");
            CmLog.debug(oriJsonStr);
            CmLog.debug("=================================================================================");

            String originalResult = (String) originalJsonDic.get("result");
            if (originalResult != null && Integer.parseInt(originalResult) == 1) {

                Map<String, Object> loginInfo = LbDownloadUtil.login();
                if (loginInfo != null) {
                    if ((Boolean) loginInfo.get("error")) {
                        String errorMessage = (String) loginInfo.get("errorMessage");
                        if (errorMessage != null) {
                            retDic.put("errorMessage", errorMessage);
                        }

                    } else {
                        byte[] contents = (byte[]) loginInfo.get("contents");
                        String jsonStr = new String(contents, "UTF-8");
                        Map<String, Object> jsonDic = CmJson.createMapFromJson(new JSONObject(jsonStr));
                        CmLog.debug("[LbLibraryItemManager] Retry login responce =====================================");
                        CmLog.debug(jsonStr);
                        CmLog.debug("=================================================================================");
                        String result = (String) jsonDic.get("result");
                        if (result != null && Integer.parseInt(result) == 0) {
                            // The retry replaces retDic with what the nested download returns;
                            // that is the same map object, now holding the new download's results.
                            retDic = downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);

                        } else {
                            String message = (String) originalJsonDic.get("message");
                            if (message != null) {
                                retDic.put("errorMessage", message);
                            }
                        }
                    }
                }

            } else {
                String message = (String) originalJsonDic.get("message");
                if (message != null) {
                    retDic.put("errorMessage", message);
                }
            }
        } catch (Exception ex) {
            CmLog.error(ex, "[LbLibraryItemManager] downloadProduct parse FAILED!!");
            retDic.put("errorMessage", ex.getMessage());
        }

        return retDic;
    }

    
    /**
     * Returns true when the item has no metadata, when the part's "updateDate" is strictly after
     * the stored update date (or the stored date is null), or when a stored trial item is being
     * replaced by a non-trial one. Example: stored and incoming dates are equal and the stored
     * item is not trial, so it returns false. A part with no "updateDate" can only trigger the
     * trial rule.
     */
    public boolean needUpdate(String entityId, Map<String, Object> jsonPartDic, boolean isTrial) {

        DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
        DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)metaManager.getMetaData(entityId);

        if (itemMeta == null) {
            CmLog.debug("[MMJLbLibraryItemManager] needUpdate check item : Not Found!");
            return true;
        } else {
            
            Date date = null;
            String updateDateStr = (String) jsonPartDic.get("updateDate");
            if (updateDateStr != null && updateDateStr.length() > 0) {
                date = TimeUtils.isoStringToDate(updateDateStr);
            }

            if ( (date != null && (itemMeta.getUpdate() == null || date.after(itemMeta.getUpdate()))) ||
                 (itemMeta.isTrial() && isTrial == false) ) {
                return true;
            }
        }
        
        return false;
    }

    
    /**
     * Prefers the title for this part from productDic's "p_partsArray", matched by entityId, and
     * falls back to the part's own localized title. The download date is now. "p_isFree" must be
     * present: "0" marks the item as paid, and any other value marks it free. The part's
     * "entityId" must be non-null.
     */
    public DmLibraryItemMetaData createLibraryDownloadItemMetaData(Map<String, Object> jsonPartDic, Map<String, Object> productDic,
            boolean isTrial, String clientLocale) {
        
        DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
        DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData) metaManager.newMutableDataObject();

        Date now = new Date();
        Date createDate = null;
        Date updateDate = null;
        String createDateStr = (String) jsonPartDic.get("createDate");
        if (createDateStr != null && createDateStr.length() > 0) {
            createDate = TimeUtils.isoStringToDate(createDateStr);
        }
        String updateDateStr = (String) jsonPartDic.get("updateDate");
        if (updateDateStr != null && updateDateStr.length() > 0) {
            updateDate = TimeUtils.isoStringToDate(updateDateStr);
        } else {
            updateDate = createDate;
        }
        String entityId = (String) jsonPartDic.get("entityId");
        String title = null;
        
        List<Object> partsArray = (List<Object>)productDic.get("p_partsArray");
        for (Object ob:partsArray) {
            Map<String, Object> jpDic = (Map<String, Object>)ob;
            Object val = jpDic.get("entityId");
            if (entityId.equals(val)) {
                title = (String)jpDic.get("title");
                break;
            }
        }
        if (title == null) {
            title = titleStringFromJsonPartDic(jsonPartDic, clientLocale);
        }
        
        itemMeta.setType(META_TYPE_DOWNLOAD);
        itemMeta.setName(title);
        itemMeta.setCreate((createDate != null) ?  createDate : now);
        itemMeta.setUpdate(updateDate);
        itemMeta.setLastAccess(now);
        itemMeta.setUseDate(null);
        itemMeta.setBookmarked(false);
        itemMeta.setDownload(now);
        itemMeta.setProductId((String)productDic.get("p_id"));
        itemMeta.setProductName((String)productDic.get("p_title"));
        itemMeta.setCreatorId((String)productDic.get("p_creatorID"));
        itemMeta.setCreatorName((String)productDic.get("p_creatorName"));
        itemMeta.setIsFree(!((String)productDic.get("p_isFree")).equals("0"));
        itemMeta.setIsTrial(isTrial);

        return  itemMeta;
    }
    
    /**
     * Counts the stored items for the product under an isTrial condition of 0, and returns only
     * the number of matching ids.
     */
    public int searchItemByProductId(String productId) {
        DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
        condition.setProductId(productId);
        condition.setIsTrial(0);
        
        DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
        List<String> result = metaManager.searchLibraryItemId(condition, 0);

        return result.size();
    }
    
    /**
     * Deletes every item of the given metadata type through deleteItem. A failure on one item is
     * logged inside deleteItem and does not stop the loop.
     */
    private void _cleanupItemByType(String type, boolean noSync) {
        DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
        condition.setType(type);
        
        DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
        List<String> result = metaManager.searchLibraryItemId(condition, 0);
        
        CmLog.debug("[LbLibraryItemManager] cleanupItemByType : " + type + " count:" + result.size());
        
        for (String entityId : result) {
            deleteItem(entityId, noSync);
        }
    }
    
    /**
     * System items can be cleared without queuing delete sync, since noSync is passed through.
     */
    public void cleanupSystemItem(boolean noSync) {
        _cleanupItemByType(META_TYPE_SYSTEM, noSync);
    }
    
    /**
     * Download items are always cleared with delete sync queued.
     */
    public void cleanupDownloadItem() {
        _cleanupItemByType(META_TYPE_DOWNLOAD, false);
    }
    
    /**
     * Deletes all trial items matched by setIsTrial(-1) and queues delete sync for each.
     */
    public void cleanupTrialItem() {
        DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
        condition.setIsTrial(-1);
        
        DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
        List<String> result = metaManager.searchLibraryItemId(condition, 0);
        
        CmLog.debug("[LbLibraryItemManager] cleanupTrialItem : " + result.size());
        
        for (String entityId : result) {
            deleteItem(entityId, false);
        }
    }
    
    /**
     * "*" removes the product filter, so every trial item is converted; a null productId does
     * nothing. Each match loses its trial flag and queues update sync. An exception on one item is
     * logged and the loop continues with the next.
     */
    public void purchaseTrialItem(String productId) {
        if (productId != null) {
            DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
            if (!productId.equals("*")) {
                condition.setProductId(productId);
            }
            condition.setIsTrial(-1);

            DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
            List<String> ids = metaManager.searchLibraryItemId(condition, 0);
            for (String entityId : ids) {
                try {
                    DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)metaManager.getMetaData(entityId);
                    if (itemMeta == null) {
                        CmLog.debug("[LbLibraryItemManager] purchaseTrialItem : Not Found! " + entityId);
                    } else {
                        itemMeta.setIsTrial(false);
                        boolean result = metaManager.putMetaData(itemMeta);
                        CmLog.debug("[LbLibraryItemManager] purchaseTrialItem : entityId=" + entityId + " ,result=" + result);
                        
                        if (result) {
                            DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
                        }
                    }
                } catch (Exception ex) {
                    CmLog.error(ex, "[LbLibraryItemManager] :: ERROR updatepurchaseTrialItem entityId:" + entityId);
                }
            }
        }
    }
    
    
    /**
     * Private, so s_sharedInstance is the only instance.
     */
    private LbLibraryItemManager() {
        
    }

    /**
     * Prefix passed to the local id generator for new user items.
     */
    private static final String CONTENTS_TYPE_LIBRARY_ITEM = "library_item";
    /**
     * The archive and the page index are stored under separate file types, so the same contents
     * manager keeps both apart.
     */
    private static final String CONTENTS_FILE_TYPE_ITEM = "item";
    private static final String CONTENTS_FILE_TYPE_INDEX = "index";
    /**
     * Key of the cached thumbnail, and also the base name of the ".jpg" entry that updateThumbnail
     * looks for inside item archives.
     */
    private static final String THUMBNAIL_FILE_NAME = "thumbnail";
    /**
     * These three strings must match the literals that searchItems passes to setType, or items
     * would vanish from their pages.
     */
    private static final String META_TYPE_USER = "user";
    private static final String META_TYPE_SYSTEM = "system";
    private static final String META_TYPE_DOWNLOAD = "download";
    
    /**
     * Name used when an asset archive is copied into a temp directory before unpacking.
     */
    private static final String DOWNLOAD_TEMP_FILE = "download_lb_item.product";
    
    /**
     * Has to equal the length of types.
     */
    private static final int types_MAX = 6;
    
    /**
     * Entity ids of the four saved page indexes, used only through libraryIndexEntityId.
     */
    private static final String ID_INDEX_BOOKMARK = "index_bookmark";
    private static final String ID_INDEX_USER = "index_user";
    private static final String ID_INDEX_SYSTEM = "index_system";
    private static final String ID_INDEX_DOWNLOAD = "index_download";

    /**
     * Has to equal the length of SYSTEMITEM_FILE_NAME, since setupSystemItem loops by this count.
     */
    private static final int SYSTEMITEM_FILE_MAX = 1;
    /**
     * Asset paths read by CmUtils.copyFileFromAsset during setupSystemItem.
     */
    private static final String[] SYSTEMITEM_FILE_NAME = {"init/library/com.zenvitec.noteforbiz.item.system001.product", };
    
    /**
     * Sets the order in which page groups appear in loadPageDataArray's result.
     */
    private static final LbPageType[] types = {
        LbPageType.LbPageType_HISTORY,
        LbPageType.LbPageType_BOOKMARK,
        LbPageType.LbPageType_USER,
        LbPageType.LbPageType_SYSTEM,
        LbPageType.LbPageType_DOWNLOAD,
        LbPageType.LbPageType_STORE
    };

    /**
     * Created during class initialization; the constructor is empty, so the constants declared
     * above need no particular order.
     */
    private static LbLibraryItemManager s_sharedInstance = new LbLibraryItemManager();
}
