/*
 * Document-template library built on LbLibraryContentsManager with one bundled system product. The
 * singleton is created at class load, and setupSystemDocumentTemplate forwards to setupSystem.
 */
package com.zenvitec.lb;

import com.zenvitec.dm.DmLibraryType;

/**
 * 同梱のノートテンプレートのライブラリ。内容はノートのモデル (用紙と同じ形)。
 */
public class LbLibraryDocumentTemplateManager extends LbLibraryContentsManager {

	private static final LbLibraryDocumentTemplateManager s_sharedInstance = new LbLibraryDocumentTemplateManager();

	private LbLibraryDocumentTemplateManager() {
		super(DmLibraryType.LibraryTypeDocumentTemplate, "init/doctemplate/com.zenvitec.noteanytime.doctemplate.system001.product");
	}

	public static LbLibraryDocumentTemplateManager getInstance() {
		return s_sharedInstance;
	}

	public boolean setupSystemDocumentTemplate(boolean isVersionUp) {
		return setupSystem(isVersionUp);
	}
}
