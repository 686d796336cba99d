package com.zenvitec.ct;

import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.List;

/**
 * ドキュメントに付けたタグを管理する。タグはルートモデルの "docTags"（文字列のリスト）に持つので、
 * ノートと一緒に保存・エクスポートされ、アンドゥもできる。
 */
public class CtDocTagManager {
	private static final String TAGS_PROPERTY = "docTags";

	private IModel _rootModel;
	private final String _documentId;

	CtDocTagManager(IModel rootModel, String documentId) {
		_rootModel = rootModel;
		_documentId = documentId;
	}

	public String getDocumentId() {
		return _documentId;
	}

	public List<String> getTags() {
		ArrayList<String> tags = new ArrayList<String>();
		List<Object> list = rootModel().getPropertyAsList(TAGS_PROPERTY);
		if (list != null) {
			for (Object tag : list) {
				tags.add(String.valueOf(tag));
			}
		}
		return tags;
	}

	public void setTags(List<String> tags) {
		if (tags == null || tags.isEmpty()) {
			rootModel().deleteProperty(TAGS_PROPERTY);
		} else {
			rootModel().setProperty(TAGS_PROPERTY, new ArrayList<Object>(tags));
		}
	}

	/** ドキュメントを閉じるときに呼ぶ。以後は使えない */
	public void close() {
		_rootModel = null;
	}

	private IModel rootModel() {
		if (_rootModel == null) {
			throw new IllegalStateException("CtDocTagManager is closed: " + _documentId);
		}
		return _rootModel;
	}
}
