/*
 * Holds one open PDFBox document and renders its pages to Android bitmaps. Page count, rendering
 * and closing share the object lock, so a close cannot land in the middle of a render. After
 * close, size is 0, getPage returns null and render returns null.
 */
package com.zenvitec.df.sprite.pdf;

import android.graphics.Bitmap;

import com.zenvitec.cm.CmLog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * PDF 文書 (PDFReader.createDocument が開く)。
 */
public class PDFDocument {
	private PDDocument _document;
	private final PDFRenderer _renderer;

	PDFDocument(PDDocument document) {
		_document = document;
		_renderer = new PDFRenderer(document);
	}

	/** 頁数 (閉じた後は 0) */
	public synchronized int size() {
		return _document != null ? _document.getNumberOfPages() : 0;
	}

	/** 範囲外なら null */
	public PDFPage getPage(int index) {
		if (index < 0 || index >= size()) {
			return null;
		}
		return new PDFPage(this, index, _document.getPage(index));
	}

	/**
	 * 頁を倍率 scale (1 = 1pt が 1px) で白地なしに描いた画像。閉じた後や失敗は null。
	 */
	synchronized Bitmap render(int index, float scale) {
		if (_document == null) {
			return null;
		}
		try {
			// Scale 1 is 72 dpi, one pixel per point; ARGB keeps the page background transparent.
			BufferedImage image = _renderer.renderImage(index, scale, ImageType.ARGB);
			int w = image.getWidth();
			int h = image.getHeight();
			// getRGB yields packed ARGB ints row by row, the layout that Bitmap.setPixels expects.
			int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (IOException | RuntimeException ex) {
			CmLog.error(ex, "PDFDocument: cannot render page " + index);
			return null;
		}
	}

	public synchronized void close() {
		if (_document != null) {
			try {
				_document.close();
			} catch (IOException ex) {
				CmLog.error(ex, "PDFDocument.close");
			}
			// Cleared even when closing throws, so the document counts as closed afterwards.
			_document = null;
		}
	}
}
