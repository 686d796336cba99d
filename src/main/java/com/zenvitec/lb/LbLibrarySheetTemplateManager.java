/*
 * Singleton library manager for sheet templates. It passes the sheet library type and a bundled
 * initial path to LbLibraryContentsManager, and its sheet-named wrappers delegate directly to the
 * inherited setup, file lookup, use-date and download cleanup methods.
 */
package com.zenvitec.lb;

import com.zenvitec.dm.DmLibraryType;

import java.io.File;

/**
 * 用紙 (シートテンプレート) のライブラリ。内容は 1 ページのノートのモデル。
 */
public class LbLibrarySheetTemplateManager extends LbLibraryContentsManager {

	/**
	 * Created eagerly when the class loads, and the private constructor keeps it the only
	 * instance.
	 */
	private static final LbLibrarySheetTemplateManager s_sharedInstance = new LbLibrarySheetTemplateManager();

	private LbLibrarySheetTemplateManager() {
		super(DmLibraryType.LibraryTypeSheet, "init/sheet/com.zenvitec.noteanytime.sheet.system001.product");
	}

	public static LbLibrarySheetTemplateManager getInstance() {
		return s_sharedInstance;
	}

	public boolean setupSystemSheetTemplate(boolean isVersionUp) {
		return setupSystem(isVersionUp);
	}

	public File getLibrarySheetTemplateFile(String entityId) {
		return getLibraryFile(entityId);
	}

	public void updateSheetTemplateUseDate(String entityId) {
		updateUseDate(entityId);
	}

	public void cleanupDownloadSheetTemplate() {
		cleanupByType(META_TYPE_DOWNLOAD);
	}
}
