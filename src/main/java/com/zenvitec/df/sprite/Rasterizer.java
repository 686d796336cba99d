package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * スプライトの木を Bitmap に描く。
 */
public class Rasterizer {
	private int _width = 0;
	private int _height = 0;
	private Bitmap _image = null;

	public Rasterizer() {
	}

	/** 出力する画像の幅 (px) */
	public void setWidth(int width) {
		_width = width;
	}

	public void setHeight(int height) {
		_height = height;
	}

	/**
	 * sprite を、その親の座標系の (x, y) が画像の左上になるように、倍率 scaleX/scaleY で描く。
	 */
	public void paint(Sprite sprite, float x, float y, float scaleX, float scaleY) {
		// A new bitmap on every call; sizes below 1 are raised to 1 because createBitmap rejects
		// zero.
		_image = Bitmap.createBitmap(Math.max(1, _width), Math.max(1, _height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(_image);
		// Scale, then translate, so (x, y) is in unscaled parent units: with scale 2, x 10 lands
		// on pixel 0.
		canvas.scale(scaleX, scaleY);
		canvas.translate(-x, -y);
		sprite.paint(canvas);
	}

	/** paint した画像 (まだなら null) */
	public Bitmap getImage() {
		return _image;
	}
}
