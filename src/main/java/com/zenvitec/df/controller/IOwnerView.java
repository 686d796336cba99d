package com.zenvitec.df.controller;

import android.content.Context;

import com.zenvitec.df.sprite.Viewport;

/**
 * ドキュメントを表示するビュー (エディタ画面) の窓口。
 */
public interface IOwnerView {
	/** ルートコントローラ (ノート) をビューに加える */
	void addMainView(DfNoteController rootController);

	/**
	 * Source of DfDocument.getAndroidContext while an owner view is set.
	 */
	Context getAndroidContext();

	/** ノートを表示する Viewport */
	Viewport getViewport();
}
