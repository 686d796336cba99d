package com.zenvitec.ui;

import android.graphics.Bitmap;

import com.zenvitec.un.bgimage.UnBGImageUnit;

/**
 * 用紙の背景の選択 (背景画像の画面から CMD_PAPER_BACK_SETTING_DONE などで渡す)。
 * 画像はプリセット番号 (1 から)、アルバムの URI、撮影した画像のどれか一つ。
 */
public class UiPaperSettingsParam {
	/** 背景画像を使うか (false なら画像を外す) */
	public boolean bgImageUsed;
	/** プリセット番号 (1 から、使わなければ 0) */
	public int bgImagePresetNo;
	/** アルバムなどの画像の URI */
	public String bgImageUri;
	/** 撮影した画像 */
	public Bitmap bgImage;
	/**
	 * Layout of the background image on the paper. It stays TILED unless the background image
	 * screen sets another style.
	 */
	public UnBGImageUnit.Style bgImageLayout = UnBGImageUnit.Style.TILED;
	/**
	 * Opacity of the background image. It stays at 1 unless the screen sets it.
	 */
	public float bgImageOpacity = 1f;
	/** 高解像度で取り込むか */
	public boolean bgImageResHigh = true;
	/** JPEG で持つか (false なら PNG) */
	public boolean bgImageJpeg = false;
}
