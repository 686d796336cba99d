/*
 * Kinds of library content, each holding the folder name that getName returns.
 */
package com.zenvitec.dm;

/**
 * ライブラリの種類 (保存先フォルダ名を持つ)
 */
public enum DmLibraryType {
	LibraryTypeItem("item"),
	LibraryTypeSheet("sheet"),
	LibraryTypeDocumentTemplate("doctemplate"),
	LibraryTypeBgImage("bgimage");

	private final String _name;

	DmLibraryType(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
