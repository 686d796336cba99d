/*
 * Holds a folder as its absolute path, the tag names that make it up, and an optional drive ID.
 * Both factories build absPath from a tag list through TdUtils.createAbsPath, so the path and the
 * list agree.
 */
package com.zenvitec.td.manager.bean;

import com.zenvitec.td.TdUtils;

import java.util.ArrayList;

/**
 * フォルダ情報。フォルダはタグの並び (パス "/タグ1/タグ2/") で表される。
 */
public class TdFolderInfoBean {

	/** "/タグ1/タグ2/" 形式のパス */
	public String absPath;
	/** パスを構成するタグ名 (ルートから順) */
	public ArrayList<Object> tagsList;
	/** 共有ドライブ ID (ローカルは null) */
	public String driveId;

	public static TdFolderInfoBean beanWithTagsList(ArrayList<Object> tagsList) {
		TdFolderInfoBean bean = new TdFolderInfoBean();
		bean.tagsList = new ArrayList<Object>(tagsList);
		bean.absPath = TdUtils.createAbsPath(tagsList);
		return bean;
	}

	public static TdFolderInfoBean beanWithAbsPath(Object absPath, String driveId) {
		TdFolderInfoBean bean = new TdFolderInfoBean();
		// The given path is parsed into tags and then rebuilt, not stored as passed.
		bean.tagsList = TdUtils.getTagNameList(absPath);
		bean.absPath = TdUtils.createAbsPath(bean.tagsList);
		bean.driveId = driveId;
		return bean;
	}
}
