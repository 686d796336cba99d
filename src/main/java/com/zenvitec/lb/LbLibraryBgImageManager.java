/*
 * Background-image library built on LbLibraryContentsManager with one bundled system product. The
 * singleton is created at class load, and setupSystemItem forwards to setupSystem.
 */
package com.zenvitec.lb;

import com.zenvitec.dm.DmLibraryType;

/**
 * 背景画像 (表紙など) のライブラリ。内容は画像ファイルで、サムネイルも同じ画像。
 */
public class LbLibraryBgImageManager extends LbLibraryContentsManager {

	private static final LbLibraryBgImageManager s_sharedInstance = new LbLibraryBgImageManager();

	private LbLibraryBgImageManager() {
		super(DmLibraryType.LibraryTypeBgImage, "init/bgimage/com.zenvitec.noteanytime.bgimage.system001.product");
	}

	public static LbLibraryBgImageManager getInstance() {
		return s_sharedInstance;
	}

	public boolean setupSystemItem(boolean isVersionUp) {
		return setupSystem(isVersionUp);
	}
}
