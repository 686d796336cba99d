/*
 * Keeps one page's displayed size and caches the last bitmap rendered for it, at one scale at a
 * time.
 */
package com.zenvitec.df.sprite.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * PDF の1頁。大きさは表示の向き (回転後) の pt。
 */
public class PDFPage {
	private final PDFDocument _document;
	private final int _index;
	private final float _width;
	private final float _height;
	private Bitmap _cache = null;
	private float _cacheScale = 0;

	PDFPage(PDFDocument document, int index, PDPage page) {
		_document = document;
		_index = index;
		PDRectangle box = page.getCropBox();
		// Rotation by 90 or 270 swaps the sides: a 612 by 792 crop box rotated 90 becomes 792 wide
		// and 612 high.
		boolean turned = page.getRotation() % 180 != 0;
		_width = turned ? box.getHeight() : box.getWidth();
		_height = turned ? box.getWidth() : box.getHeight();
	}

	public float getWidth() {
		return _width;
	}

	public float getHeight() {
		return _height;
	}

	/** 倍率 scale で描いた画像 (同じ倍率なら前の画像を使う)。描けなければ null */
	public synchronized Bitmap render(float scale) {
		// Only an exactly equal scale reuses the cache; a failed render leaves null, so the next
		// call tries again.
		if (_cache == null || _cacheScale != scale) {
			_cache = _document.render(_index, scale);
			_cacheScale = scale;
		}
		return _cache;
	}

	/** 描いた画像を捨てる */
	public synchronized void close() {
		_cache = null;
		_cacheScale = 0;
	}
}
