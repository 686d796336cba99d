/*
 * Exercises installing the bundled system library content: paged items, sheet templates, document
 * templates and background images. The tests show that running setup again adds no duplicates.
 * They show that an upgrade replaces an older system entry while keeping its bookmark, and that a
 * missing bundled product makes setup fail with nothing recorded. systemParts flattens the page
 * maps from loadPageDataArray into the parts of the system pages.
 */
package com.zenvitec.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.lb.LbConstants.LbPageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LbLibraryTest {

	private static final String SHEET_ID = "com.zenvitec.noteanytime.sheet.system001.001";

	@Test
	public void systemItemsInstallOnceAndAreListedByTypeAndPage() {
		LbLibraryItemManager items = LbLibraryItemManager.getInstance();
		assertTrue(items.setupSystemItem(false, true));
		// Setup runs twice and the part counts are compared, so a second install must not add
		// parts. The count > 0 check rules out both runs having installed nothing.
		int count = systemParts(items.loadPageDataArray()).size();
		assertTrue(items.setupSystemItem(false, true));
		List<Object> pages = items.loadPageDataArray();
		assertTrue(count > 0);
		assertEquals(count, systemParts(pages).size());
		for (Object ob : pages) {
			Map<String, Object> page = (Map<String, Object>)ob;
			// The type is compared by identity with the enum constant. Only system content is
			// installed here, so every user page must have an empty parts list.
			if (page.get("type") == LbPageType.LbPageType_USER) {
				assertTrue(((List<Object>)page.get("partsArray")).isEmpty());
			}
		}
		for (Map<String, Object> part : systemParts(pages)) {
			assertTrue(items.existsItem((String)part.get("entityId")));
			// Each listed system part needs both a metadata entry and an image file on disk.
			assertTrue(new File((String)part.get("imagePath")).isFile());
		}

		LbLibraryContentsManager[] managers = {
			LbLibrarySheetTemplateManager.getInstance(), LbLibraryDocumentTemplateManager.getInstance(), LbLibraryBgImageManager.getInstance()
		};
		assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false));
		assertTrue(LbLibraryDocumentTemplateManager.getInstance().setupSystemDocumentTemplate(false));
		assertTrue(LbLibraryBgImageManager.getInstance().setupSystemItem(false));
		for (LbLibraryContentsManager m : managers) {
			// META_TYPE_SYSTEM limits the search to system-installed metadata of this manager's
			// library type. Each manager must have found at least one item.
			List<DmLibraryItemMetaData> list = m.searchItems(LbLibraryContentsManager.META_TYPE_SYSTEM);
			assertFalse(list.isEmpty());
			for (DmLibraryItemMetaData meta : list) {
				assertTrue(m.getLibraryFile(meta.getEntityId()).isFile());
				assertTrue(new File(m.getThumbnailPath(meta.getEntityId())).isFile());
			}
		}
		// 用紙はノートのモデルとして開ける
		IModelManager sheet = ModelManagerFactory.restoreModelManager(LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile(SHEET_ID));
		assertNotNull(sheet);
		// The restored sheet template has exactly one child under its root model.
		assertEquals(1, sheet.getRootModel().getChildCount());
		sheet.close();
	}

	@Test
	public void newerSystemSheetReplacesOlderOneAndKeepsBookmark() {
		LbLibrarySheetTemplateManager sheets = LbLibrarySheetTemplateManager.getInstance();
		assertTrue(sheets.setupSystemSheetTemplate(false));
		DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance(DmLibraryType.LibraryTypeSheet);
		DmLibraryItemMetaData meta = metaManager.getMetaData(SHEET_ID);
		Date bundled = meta.getUpdate();
		// Moving the stored update time back by one second makes the bundled sheet newer, so the
		// upgrade run with true should replace it. The bookmark set alongside must survive that
		// replacement.
		meta.setUpdate(new Date(bundled.getTime() - 1000));
		meta.setBookmarked(true);
		metaManager.putMetaData(meta);

		assertTrue(sheets.setupSystemSheetTemplate(true));
		meta = metaManager.getMetaData(SHEET_ID);
		// The stored date equals the bundled one again, which shows that the bundled sheet was
		// installed over the older entry.
		assertEquals(bundled, meta.getUpdate());
		assertTrue(meta.isBookmarked());
	}

	@Test
	public void upgradeKeepsTheBookmarkOfASystemItem() {
		LbLibraryItemManager items = LbLibraryItemManager.getInstance();
		assertTrue(items.setupSystemItem(false, true));
		String entityId = (String)systemParts(items.loadPageDataArray()).get(0).get("entityId");
		items.updateItemBookmarked(entityId, true);

		// The upgrade run must keep the item and carry over the bookmark just set on the first
		// system part.
		assertTrue(items.setupSystemItem(true, true));
		assertTrue(items.existsItem(entityId));
		assertTrue(((DmLibraryItemMetaData)DmLibraryItemMetaDataManager.getInstance().getMetaData(entityId)).isBookmarked());
	}

	@Test
	public void missingBundledProductFailsSoStartupRetries() {
		// The manager is built directly for a product path that is absent from the bundle, so
		// setup must return false and record no system metadata.
		LbLibraryContentsManager m = new LbLibraryContentsManager(DmLibraryType.LibraryTypeBgImage, "init/bgimage/missing.product");
		assertFalse(m.setupSystem(false));
		assertTrue(m.searchItems(LbLibraryContentsManager.META_TYPE_SYSTEM).isEmpty());
	}

	/**
	 * The casts are unchecked. Each page must be a map with "type" and "partsArray" keys, and each
	 * part a map that holds at least "entityId" and "imagePath" for the tests that read them.
	 */
	private static List<Map<String, Object>> systemParts(List<Object> pages) {
		List<Map<String, Object>> parts = new ArrayList<Map<String, Object>>();
		for (Object ob : pages) {
			Map<String, Object> page = (Map<String, Object>)ob;
			if (page.get("type") == LbPageType.LbPageType_SYSTEM) {
				for (Object part : (List<Object>)page.get("partsArray")) {
					parts.add((Map<String, Object>)part);
				}
			}
		}
		return parts;
	}
}
