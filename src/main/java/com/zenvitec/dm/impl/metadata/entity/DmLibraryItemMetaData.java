/*
 * Plain bean for one library item's metadata, with a getter and setter per field. Setters store
 * values as given, Dates by reference, and the boolean flags default to false.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;

/**
 * ライブラリ項目 (アイテム, 用紙, ノートテンプレート, 背景画像) のメタデータ
 */
public class DmLibraryItemMetaData extends DmManagedObjectBase {

	/**
	 * The setter accepts any string; the values listed here are not checked anywhere in this
	 * class.
	 */
	private String _type;			// "system", "user", "download"
	private String _name;
	private Date _create;
	private Date _update;
	private Date _lastAccess;
	/**
	 * DmLibraryItemSearchCondition has filters named like this field and like type, productId,
	 * bookmarked and isTrial.
	 */
	private Date _useDate;
	private boolean _bookmarked;
	private Date _download;
	private String _productId;
	private String _productName;
	private String _creatorId;
	private String _creatorName;
	/**
	 * isFree and isTrial are independent flags, and nothing here stops both from being true at
	 * once.
	 */
	private boolean _isFree;
	private boolean _isTrial;

	public String getType() { return _type; }
	public void setType(String type) { _type = type; }

	public String getName() { return _name; }
	public void setName(String name) { _name = name; }

	public Date getCreate() { return _create; }
	public void setCreate(Date create) { _create = create; }

	public Date getUpdate() { return _update; }
	public void setUpdate(Date update) { _update = update; }

	public Date getLastAccess() { return _lastAccess; }
	public void setLastAccess(Date lastAccess) { _lastAccess = lastAccess; }

	public Date getUseDate() { return _useDate; }
	public void setUseDate(Date useDate) { _useDate = useDate; }

	public boolean isBookmarked() { return _bookmarked; }
	public void setBookmarked(boolean bookmarked) { _bookmarked = bookmarked; }

	public Date getDownload() { return _download; }
	public void setDownload(Date download) { _download = download; }

	public String getProductId() { return _productId; }
	public void setProductId(String productId) { _productId = productId; }

	public String getProductName() { return _productName; }
	public void setProductName(String productName) { _productName = productName; }

	public String getCreatorId() { return _creatorId; }
	public void setCreatorId(String creatorId) { _creatorId = creatorId; }

	public String getCreatorName() { return _creatorName; }
	public void setCreatorName(String creatorName) { _creatorName = creatorName; }

	public boolean isFree() { return _isFree; }
	/**
	 * The setters are named setIsFree and setIsTrial, while the matching getters are isFree and
	 * isTrial.
	 */
	public void setIsFree(boolean isFree) { _isFree = isFree; }

	public boolean isTrial() { return _isTrial; }
	public void setIsTrial(boolean isTrial) { _isTrial = isTrial; }
}
