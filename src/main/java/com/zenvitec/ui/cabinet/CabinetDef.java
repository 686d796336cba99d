/*
 * Pixel sizes for the folder tree and for separator swipes, computed once at class load from the
 * system display density.
 */
package com.zenvitec.ui.cabinet;

import android.content.res.Resources;

/**
 * キャビネット (フォルダツリー) の寸法。ピクセル値は端末の密度から求める。
 */
public class CabinetDef {

	/**
	 * Rounds to the nearest pixel: 40 dp at density 1.5 gives 60.5 truncated to 60. At density 2,
	 * a row of 80 and an icon of 64 leave a spacing of (80 - 64) / 2 = 8.
	 */
	private static int dp(float dip) {
		return (int)(dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/** 行の高さ */
	public static final int FOLDER_TREE_VIEW_HEIGHT = dp(40);
	/** フォルダアイコンの大きさ */
	public static final int FOLDER_TREE_ICON_SIZE = dp(32);
	/** 1 段の字下げ (矢印の列) */
	public static final int FOLDER_TREE_INDENT_WIDTH = dp(20);
	/** アイコンの上、アイコンと名前の間の余白 (呼び出し側の綴りのまま) */
	public static final int FOLDER_TREE_DUMY_VIEW_SIZE = (FOLDER_TREE_VIEW_HEIGHT - FOLDER_TREE_ICON_SIZE) / 2;

	/** 仕切りのフリック: 縦にこれ以上ずれたら開閉しない */
	public static final float SEPARATOR_SWIPE_MAX_OFF_PATH = dp(250);
	/** 仕切りのフリック: 横にこれ以上動いたら開閉する */
	public static final float SEPARATOR_SWIPE_MIN_DISTANCE = dp(40);
	/** 仕切りのフリック: これ以上の速さ (px/秒) なら開閉する */
	public static final float SEPARATOR_SWIPE_THRESHOLD_VELOCITY = dp(200);
}
