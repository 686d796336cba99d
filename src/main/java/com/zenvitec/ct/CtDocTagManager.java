/*
 * Keeps a document's tags as a list of strings in the root model's "docTags" property.
 * makeDirectable can feed tag directions from an NsDirectionManager through the same setTags.
 * After close, direct calls throw IllegalStateException while incoming directions are dropped.
 */
package com.zenvitec.ct;

import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.NsDirectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ドキュメントに付けたタグを管理する。タグはルートモデルの "docTags"（文字列のリスト）に持つので、
 * ノートと一緒に保存・エクスポートされ、アンドゥもできる。
 */
public class CtDocTagManager {
	private static final String TAGS_PROPERTY = "docTags";

	private IModel _rootModel;
	private final String _documentId;
	private NsDirectionManager _directionManager = null;
	/**
	 * Name the handler is registered under, kept so unmakeDirectable can remove it.
	 */
	private String _handlerName = null;

	CtDocTagManager(IModel rootModel, String documentId) {
		_rootModel = rootModel;
		_documentId = documentId;
	}

	public void setTags(List<String> tags) {
		// Null or empty removes the property rather than storing an empty list, so no tags has a
		// single form in the model.
		if (tags == null || tags.isEmpty()) {
			rootModel().deleteProperty(TAGS_PROPERTY);
		} else {
			// A copy is stored, so later changes to the caller's list do not reach the model.
			rootModel().setProperty(TAGS_PROPERTY, new ArrayList<Object>(tags));
		}
	}

	/**
	 * 共有ノートで、他の参加者からのタグの指示 ({"tags": [...]}) を p_handlerName で受ける。
	 * 指示を配るものがなければ (null) 何もしない。
	 */
	public void makeDirectable(NsDirectionManager p_directionManager, String p_handlerName) {
		// Any earlier registration is removed first, so this manager holds at most one handler.
		unmakeDirectable();
		if (p_directionManager == null) {
			return;
		}
		_directionManager = p_directionManager;
		_handlerName = p_handlerName;
		p_directionManager.registerHandler(p_handlerName, new NsDirectionManager.INsDirectionHandler() {
			@Override
			public void handleDirection(Map<String, Object> p_direction) {
				Object tags = p_direction.get("tags");
				// A direction without a list under "tags" is ignored, and so is any direction
				// after close.
				if (tags instanceof List && _rootModel != null) {
					ArrayList<String> list = new ArrayList<String>();
					for (Object tag : (List<?>)tags) {
						// Non-string items are converted: 3 becomes "3" and null becomes "null".
						list.add(String.valueOf(tag));
					}
					setTags(list);
				}
			}
		});
	}

	/** makeDirectable をやめる */
	public void unmakeDirectable() {
		if (_directionManager != null) {
			_directionManager.unregisterHandler(_handlerName);
			_directionManager = null;
			_handlerName = null;
		}
	}

	/** ドキュメントを閉じるときに呼ぶ。以後は使えない */
	public void close() {
		// Only the model reference is dropped; a registered handler stays registered until
		// unmakeDirectable.
		_rootModel = null;
	}

	private IModel rootModel() {
		if (_rootModel == null) {
			throw new IllegalStateException("CtDocTagManager is closed: " + _documentId);
		}
		return _rootModel;
	}
}
