/*
 * Holds the filters and the sort order for note searches. DmDocumentMetaDataManager.search reads
 * them straight from the package-private fields. A filter left unset adds no condition, except
 * _trash, which always adds one and defaults to false.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.fw.metadata.DmSortCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * ノートの検索条件。設定しないものは条件にしない (ゴミ箱は既定でゴミ箱以外)。
 * 並び替えのキーはメタデータのキー: title, create, update, lastaccess。
 */
public class DmDocumentSearchCondition {

	String _folderPath;
	boolean _trash;
	/**
	 * null means no template filter, so the Boolean has three states.
	 */
	Boolean _template;
	String _title;
	String _text;
	List<Object> _tags = new ArrayList<Object>();
	boolean _noTag;
	List<DmSortCondition> _sort = new ArrayList<DmSortCondition>();

	/** このフォルダ ("/a/b/") 直下のノート。null なら全フォルダ */
	public void setFolder(Object absPath) {
		_folderPath = (absPath != null) ? absPath.toString() : null;
	}

	/** true ならゴミ箱のノート */
	public void setTrash(boolean trash) {
		_trash = trash;
	}

	/** true ならノートテンプレートだけ、false ならテンプレート以外 */
	public void setTemplate(Boolean template) {
		_template = template;
	}

	/** 表題に含む文字列 */
	public void setTitle(String title) {
		_title = title;
	}

	/** 本文に含む文字列 */
	public void setText(String text) {
		_text = text;
	}

	/** すべてのタグを持つノート */
	public void setTags(List<Object> tags) {
		// Copies the list, so later changes by the caller do not affect the condition; null
		// becomes an empty list.
		_tags = (tags != null) ? new ArrayList<Object>(tags) : new ArrayList<Object>();
	}

	/** true ならフォルダのタグ以外のタグを持たないノート */
	public void setNoTag(boolean noTag) {
		_noTag = noTag;
	}

	public void setSort(List<DmSortCondition> sort) {
		// The list order sets sort priority, and search appends DOC_ID after the last entry.
		_sort = (sort != null) ? new ArrayList<DmSortCondition>(sort) : new ArrayList<DmSortCondition>();
	}
}
