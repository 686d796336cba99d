/*
 * Draws a PDF page at its point size, rendering it at the canvas's current effective scale so the
 * bitmap matches device pixels.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zenvitec.df.sprite.pdf.PDFPage;

/**
 * PDF の頁を (0, 0) から頁の大きさ (pt) に描く命令。
 * 描く先の倍率に合わせた解像度で頁を描いて貼る。
 */
public class PDFPageInstruction extends Graphics.Instruction {
	private final PDFPage _page;
	private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public PDFPageInstruction(PDFPage page) {
		_page = page;
	}

	@Override
	public void paint(Canvas canvas) {
		float[] v = new float[9];
		Matrix matrix = canvas.getMatrix();
		matrix.getValues(v);
		// Length of the transformed x axis, which stays correct under rotation: at zoom 2 this is
		// 2, so a 612 pt page renders 1224 px wide and is drawn into a 612-unit rect.
		float scale = (float)Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
		Bitmap bitmap = _page.render(scale > 0 ? scale : 1);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, new RectF(0, 0, _page.getWidth(), _page.getHeight()), _paint);
		}
	}
}
