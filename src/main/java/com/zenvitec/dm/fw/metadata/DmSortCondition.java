/*
 * Sort key and direction for search results; the direction is ascending until setAscending(false)
 * is called.
 */
package com.zenvitec.dm.fw.metadata;

/**
 * 検索結果の並び順 (プロパティ名と昇順/降順)
 */
public class DmSortCondition {

	private String _sortKey;
	private boolean _ascending = true;

	public String getSortKey() {
		return _sortKey;
	}

	public void setSortKey(String sortKey) {
		_sortKey = sortKey;
	}

	public boolean isAscending() {
		return _ascending;
	}

	public void setAscending(boolean ascending) {
		_ascending = ascending;
	}
}
