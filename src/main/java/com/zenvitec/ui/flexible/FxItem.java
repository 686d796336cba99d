package com.zenvitec.ui.flexible;

import android.graphics.Rect;
import android.view.View;

/**
 * FxManager に登録した UI 部品 (ヒントヘルプの吹き出しを付ける相手)。
 */
public class FxItem {
	public FxManagerDef.FxId fxid;
	public View uiPartView;				// 部品のビュー
	public Rect anchorRect;				// 部品内の指し示す範囲 (空なら部品全体)
	public FxManager.FxAnchorState anchorState;	// 部品が画面のどちら側にあるか
}
