/*
 * Plain bean for one note's index row: each setter stores its value without checks or copies, and
 * both booleans default to false.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;

/**
 * 保存済みノートのメタデータ (一覧・検索用の索引の1行)。entityId がドキュメント ID。
 */
public class DmDocumentMetaData extends DmManagedObjectBase {

	private String _title;
	private boolean _templateFlg;
	private String _mimeType;
	/**
	 * Each date getter returns the same Date object its setter received, so changing that object
	 * changes this record too.
	 */
	private Date _create;
	private Date _update;
	private Date _lastAccess;
	/** ノートのあるフォルダ ("/a/b/") */
	private String _folderPath;
	/**
	 * Defaults to false, so a record built without calling setTrash counts as outside the trash.
	 */
	private boolean _trash;

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	/** ノートテンプレートなら true */
	public boolean getTemplateFlg() {
		return _templateFlg;
	}

	public void setTemplateFlg(boolean templateFlg) {
		_templateFlg = templateFlg;
	}

	public String getMimeType() {
		return _mimeType;
	}

	public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}

	public Date getCreate() {
		return _create;
	}

	public void setCreate(Date create) {
		_create = create;
	}

	public Date getUpdate() {
		return _update;
	}

	public void setUpdate(Date update) {
		_update = update;
	}

	public Date getLastAccess() {
		return _lastAccess;
	}

	public void setLastAccess(Date lastAccess) {
		_lastAccess = lastAccess;
	}

	public String getFolderPath() {
		return _folderPath;
	}

	public void setFolderPath(String folderPath) {
		_folderPath = folderPath;
	}

	/** ゴミ箱にあれば true */
	public boolean isTrash() {
		return _trash;
	}

	public void setTrash(boolean trash) {
		_trash = trash;
	}
}
