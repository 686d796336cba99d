/*
 * Keeps the display metrics captured from an Activity and derives the short and long screen sides
 * from them. Before initialize is called it uses the system resources' metrics. AttachmentsManager
 * sizes attached bitmaps from these values.
 */
package com.zenvitec.df.controller;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 描画フレームワークの初期化と画面の大きさ。
 */
public class DfUtility {
	private static DisplayMetrics _metrics = null;

	/** アプリの最初の Activity から呼ぶ。その画面の大きさを覚える */
	public static synchronized void initialize(Activity activity) {
		_metrics = activity.getResources().getDisplayMetrics();
	}

	private static synchronized DisplayMetrics getMetrics() {
		return _metrics != null ? _metrics : Resources.getSystem().getDisplayMetrics();
	}

	/** 画面の短辺 (px) */
	public static int getScreenShortSide() {
		DisplayMetrics dm = getMetrics();
		// The result does not depend on orientation: 1080 x 2400 gives 1080 here and 2400 from
		// getScreenLongSide.
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	/** 画面の長辺 (px) */
	public static int getScreenLongSide() {
		DisplayMetrics dm = getMetrics();
		return Math.max(dm.widthPixels, dm.heightPixels);
	}
}
