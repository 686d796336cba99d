/*
 * Singleton that creates CtDocTagManager, whose constructor is package-private, so code outside
 * this package gets one here; each call returns a new manager.
 */
package com.zenvitec.ct;

import com.zenvitec.df.model.IModel;

/**
 * ドキュメントタグ関係のオブジェクトを作る。
 */
public class CtFactory {
	private static final CtFactory _instance = new CtFactory();

	public static CtFactory instance() {
		return _instance;
	}

	/** 開いたドキュメントのタグ管理を作る（ドキュメントを閉じるときに close する） */
	public CtDocTagManager createDocTagManager(IModel rootModel, String documentId) {
		return new CtDocTagManager(rootModel, documentId);
	}
}
