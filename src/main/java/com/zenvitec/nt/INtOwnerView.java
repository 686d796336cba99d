package com.zenvitec.nt;

import com.zenvitec.df.controller.IOwnerView;

/**
 * ノートを表示するビュー (エディタ画面の Viewport の持ち主)。
 */
public interface INtOwnerView extends IOwnerView {
	/** このビューのエディタ画面 */
	INtEditor getEditor();
}
