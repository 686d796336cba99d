/*
 * Root controller of the tree; DfDocument.init requires one for the root model kind. It offers a
 * page-change event and reaches the Viewport through the document's owner view.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.df.sprite.Viewport;

/**
 * ノート (ドキュメントのルート) のコントローラ。頁の切り替えを通知する。
 */
public class DfNoteController extends DfController {
	/** 頁が切り替わった */
	public final CmEventListener<PageEventContext> onPageChangedEventListener = new CmEventListener<PageEventContext>();

	public DfNoteController() {
	}

	/** ノートを表示する Viewport (ウィンドウに結び付く前は null) */
	public Viewport getViewport() {
		IOwnerView ownerView = getDocument() != null ? getDocument().getOwnerView() : null;
		return ownerView != null ? ownerView.getViewport() : null;
	}

	@Override
	public void destroyController(ControllerContext context) {
		// Removing the listeners first leaves nothing registered on this event once the controller
		// tree is gone.
		onPageChangedEventListener.removeAll();
		super.destroyController(context);
	}
}
