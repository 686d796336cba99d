/*
 * Holds the product name and version in one shared default instance; synchronized accessors let
 * different threads set and read them.
 */
package com.zenvitec.df.model;

/**
 * モデルモジュールを使う製品の情報。
 * エクスポートした文書の generator と、アンドゥ情報のバージョンに使う。
 */
public class ModelModuleInfo {
	private static final ModelModuleInfo _default = new ModelModuleInfo();

	private String _productName = "";
	private String _productVersion = "";

	public static ModelModuleInfo getDefaultModelModuleInfo() {
		return _default;
	}

	public synchronized String getProductName() {
		return _productName;
	}

	public synchronized void setProductName(String name) {
		// Null is stored as an empty string, so the getters never return null.
		_productName = (name == null) ? "" : name;
	}

	public synchronized String getProductVersion() {
		return _productVersion;
	}

	public synchronized void setProductVersion(String version) {
		_productVersion = (version == null) ? "" : version;
	}

	/** アンドゥ情報のバージョン */
	public String getUndoVersion() {
		// Example: name "Notes" and version "3" give "Notes 3"; with neither set the result is a
		// single space.
		return getProductName() + " " + getProductVersion();
	}
}
