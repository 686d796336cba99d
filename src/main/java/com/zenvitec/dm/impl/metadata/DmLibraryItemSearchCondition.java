/*
 * Holds optional filters and a sort order for a library-item query. Each Boolean stays null until
 * its setter runs, so an unset filter can be told apart from false. The sort list is kept as the
 * same reference that was passed in.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.fw.metadata.DmSortCondition;

import java.util.List;

/**
 * ライブラリ項目の検索条件。
 * 真偽の条件は int で指定する: 0 = false, それ以外 (-1) = true, 未指定なら条件にしない。
 */
public class DmLibraryItemSearchCondition {

	String _type;
	String _productId;
	Boolean _bookmarked;
	Boolean _isTrial;
	Boolean _useDateIsNotNULL;
	List<DmSortCondition> _sort;

	public void setType(String type) {
		_type = type;
	}

	public void setProductId(String productId) {
		_productId = productId;
	}

	public void setBookmarked(int bookmarked) {
		_bookmarked = (bookmarked != 0);
	}

	public void setIsTrial(int isTrial) {
		_isTrial = (isTrial != 0);
	}

	public void setUseDateIsNotNULL(int notNull) {
		_useDateIsNotNULL = (notNull != 0);
	}

	public void setSort(List<DmSortCondition> sort) {
		_sort = sort;
	}
}
