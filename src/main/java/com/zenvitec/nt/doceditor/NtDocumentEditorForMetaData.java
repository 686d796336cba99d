/*
 * Reads and writes note metadata as one string-keyed map stored under the root model's metaData
 * property. Reads return null when the map or key is absent, and writes rebuild the map before
 * storing it back.
 */
package com.zenvitec.nt.doceditor;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.HashMap;
import java.util.Map;

/**
 * ノートのメタデータ (title, template, create, update, lastaccess, tags, mimeType) の読み書き。
 * メタデータはノートのモデル (ルートモデルのプロパティ "metaData") に入り、.state と一緒に保存・取り込みされる。
 * 日付は UNIX 時間 (秒、DmUtils.nowDateAsNumber の形)。
 */
public class NtDocumentEditorForMetaData {

	/** メタデータを持つルートモデルのプロパティ */
	public static final String METADATA_PROPERTY = "metaData";

	protected IModelManager _modelManager;

	protected NtDocumentEditorForMetaData() {
	}

	public NtDocumentEditorForMetaData(IModelManager modelManager) {
		_modelManager = modelManager;
	}

	public IModelManager getModelManager() {
		return _modelManager;
	}

	/** 無ければ null */
	public Object metaDataForKey(String key) {
		// A root model with no metaData property yields null here, and that is treated the same as
		// a missing key.
		Map<String, Object> meta = _modelManager.getRootModel().getPropertyAsDictionary(METADATA_PROPERTY);
		return (meta != null) ? meta.get(key) : null;
	}

	/** null なら消す */
	public void setMetaData(String key, Object value) {
		IModel root = _modelManager.getRootModel();
		Map<String, Object> meta = root.getPropertyAsDictionary(METADATA_PROPERTY);
		// Writes go to a new HashMap copied from the stored one, so the map the model returned is
		// never changed in place and setProperty always receives a separate object. The first
		// write on a note starts from an empty map.
		meta = (meta != null) ? new HashMap<String, Object>(meta) : new HashMap<String, Object>();
		if (value != null) {
			meta.put(key, value);
		} else {
			meta.remove(key);
		}
		// The whole map is stored back even when only one key changed. Removing the last key
		// stores an empty map, not null.
		root.setProperty(METADATA_PROPERTY, meta);
	}
}
