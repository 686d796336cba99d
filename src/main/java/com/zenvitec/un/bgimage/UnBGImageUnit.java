/*
 * Draws a page background unit from its model each time the sprite paints: a colour fill, then a
 * bitmap laid out by Style, then one PDF page, each only when its model property is present. The
 * decoded bitmap and the opened PDF page are cached against the model data that produced them.
 * Both caches are filled under the instance lock, which lets destroyController drop them. A PDF
 * attachment is copied to a temporary file so it can be opened, and that file is deleted when the
 * cache is released.
 */
package com.zenvitec.un.bgimage;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PDFPageInstruction;
import com.zenvitec.df.sprite.pdf.PDFDocument;
import com.zenvitec.df.sprite.pdf.PDFPage;
import com.zenvitec.df.sprite.pdf.PDFReader;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.unit.DrObjects;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * 頁の背景 (背景レイヤのユニット, $bgimage): 色、画像、PDF の頁。
 * モデル (NtPageController.BGImageParams が書く): "color" (無ければ色なし)、"colorOpacity"、
 * "image" (画像ファイルの中身)、"style" (Style の名前)、"opacity"、"pdf" (PDF 添付のチケット)、"pdfPage"、"pdfRotation"、"pdfLocation"。
 * 用紙いっぱいに、色を塗ってから画像を並べ方のとおりに描き、PDF の頁を重ねる。
 */
public class UnBGImageUnit extends NtUnitController {
	/** 画像の並べ方 */
	public enum Style {
		/** 元の大きさで敷き詰める */
		TILED,
		/** 元の大きさで中央に置く */
		CENTER,
		/** 縦横比を保って用紙に収める */
		FIT,
		/** 用紙いっぱいに伸ばす */
		STRETCH;
	}

	private byte[] _imageData = null;
	private Bitmap _bitmap = null;
	private String _pdfKey = null;
	private PDFReader _pdfReader = null;
	private PDFPageInstruction _pdfInstruction = null;
	private File _pdfFile = null;
	private float[] _pdfSize = { 0, 0 };

	public UnBGImageUnit() {
		// The painting instruction is registered once, and each repaint reads the current model,
		// so a model change needs only an invalidate.
		getSprite().getGraphics().addInstruction(new Graphics.Instruction() {
			@Override
			public void paint(Canvas canvas) {
				paintBackground(canvas);
			}
		});
	}

	@Override
	public void reloadFromModel(ControllerContext context) {
		// Invalidates before reloading so the next paint redraws from the new model values.
		getSprite().invalidate();
		super.reloadFromModel(context);
	}

	@Override
	public void destroyController(ControllerContext context) {
		synchronized (this) {
			_bitmap = null;
			_imageData = null;
			releasePDF();
		}
		super.destroyController(context);
	}

	private void paintBackground(Canvas canvas) {
		NtPageController page = getPage();
		IModel m = getModel();
		if (page == null || m == null) {
			return;
		}
		RectF paper = new RectF(0, 0, page.getPaperWidth(), page.getPaperHeight());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (m.hasProperty("color")) {
			int color = m.getPropertyAsInt("color", Color.WHITE);
			paint.setColor(color);
			// The colour's own alpha is scaled by colorOpacity; alpha 255 with opacity 0.5 gives
			// round(127.5) = 128.
			paint.setAlpha(Math.round(Color.alpha(color) * m.getPropertyAsFloat("colorOpacity", 1)));
			canvas.drawRect(paper, paint);
		}
		Bitmap bitmap = bitmap(m);
		if (bitmap != null) {
			// Black only carries the alpha here, since the bitmap supplies the colours; opacity
			// 0.4 gives alpha 102.
			paint.setColor(Color.BLACK);
			paint.setAlpha(Math.round(255 * m.getPropertyAsFloat("opacity", 1)));
			paintImage(canvas, bitmap, paper, styleOf(m), paint);
		}
		PDFPageInstruction pdf = pdf(m);
		if (pdf != null) {
			canvas.save();
			placePDF(canvas, m, paper, _pdfSize[0], _pdfSize[1]);
			pdf.paint(canvas);
			canvas.restore();
		}
	}

	/** w x h の PDF の頁を "pdfRotation" (時計回りの度) で回し、"pdfLocation" のとおりに用紙に置く */
	private static void placePDF(Canvas canvas, IModel m, RectF paper, float w, float h) {
		// Rotations that are not multiples of 180 swap width and height. Example: a 600x800 page
		// rotated 90 on 1000x1400 paper with fit uses a 800x600 box, scale min(1.25, 2.33) = 1.25
		// and offset (0, 325). It is then rotated about the centre of the 800x600 box and shifted
		// by (100, -100), so the unrotated page sits centred in that box.
		int rotation = m.getPropertyAsInt("pdfRotation", 0);
		float rw = (rotation % 180 == 0) ? w : h;
		float rh = (rotation % 180 == 0) ? h : w;
		String location = m.getPropertyAsString("pdfLocation", "asIs");
		boolean fit = "fit".equals(location), center = fit || "center".equals(location);
		float scale = fit ? Math.min(paper.width() / rw, paper.height() / rh) : 1;
		// Only fit and center centre the page. right aligns it to the right edge at the top. Any
		// other value, including the default asIs, puts it at the top-left unscaled.
		float x = center ? (paper.width() - rw * scale) / 2 : "right".equals(location) ? paper.width() - rw * scale : 0;
		canvas.translate(x, center ? (paper.height() - rh * scale) / 2 : 0);
		canvas.scale(scale, scale);
		canvas.rotate(rotation, rw / 2, rh / 2);
		canvas.translate((rw - w) / 2, (rh - h) / 2);
	}

	private static Style styleOf(IModel m) {
		try {
			// A missing style reads as TILED, and a name that is not a Style constant also falls
			// back to TILED.
			return Style.valueOf(m.getPropertyAsString("style", Style.TILED.name()));
		} catch (IllegalArgumentException e) {
			return Style.TILED;
		}
	}

	private static void paintImage(Canvas canvas, Bitmap bitmap, RectF paper, Style style, Paint paint) {
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		switch (style) {
		case TILED:
			paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			canvas.drawRect(paper, paint);
			break;
		case CENTER:
			canvas.drawBitmap(bitmap, (paper.width() - w) / 2, (paper.height() - h) / 2, paint);
			break;
		case FIT:
			// Scales by the smaller ratio and centres the image; a 200x100 bitmap on 800x1000
			// paper scales by 4 to 800x400 at (0, 300).
			float scale = Math.min(paper.width() / w, paper.height() / h);
			float x = (paper.width() - w * scale) / 2;
			float y = (paper.height() - h * scale) / 2;
			canvas.drawBitmap(bitmap, null, new RectF(x, y, x + w * scale, y + h * scale), paint);
			break;
		default:
			canvas.drawBitmap(bitmap, null, paper, paint);
			break;
		}
	}

	/** "image" の画像 (中身が前と同じなら前に読んだもの) */
	private synchronized Bitmap bitmap(IModel m) {
		Object image = m.getPropertyAsObject("image");
		if (!(image instanceof byte[])) {
			return null;
		}
		// The reference check skips the byte comparison when the model returns the same array.
		// Decoding happens only when the content differs, and the image is capped by the
		// attachment manager's bitmap size limits.
		if (_imageData != image && !Arrays.equals(_imageData, (byte[])image)) {
			_bitmap = ImageUtils.createBitmapFromBlob(new Blob((byte[])image),
				AttachmentsManager.getBitmapShortSideSize(true), AttachmentsManager.getBitmapLongSideSize(true), null);
		}
		// Recorded even when decoding gave null, so the same data is not decoded again.
		_imageData = (byte[])image;
		return _bitmap;
	}

	/** "pdf" の添付の "pdfPage" 頁を描く命令。添付を一時ファイルに出して開く */
	private synchronized PDFPageInstruction pdf(IModel m) {
		String ticket = m.getPropertyAsString("pdf");
		if (ticket == null) {
			releasePDF();
			return null;
		}
		// The cache key combines the ticket and the page number, so changing either one reopens
		// the PDF.
		String key = ticket + "#" + m.getPropertyAsInt("pdfPage", 0);
		if (key.equals(_pdfKey)) {
			return _pdfInstruction;
		}
		releasePDF();
		// The key is stored before loading, so a failed load is not retried for the same ticket
		// and page; the cached null instruction is returned instead.
		_pdfKey = key;
		byte[] data = DrObjects.readAttachment(getModelManager(), ticket);
		if (data == null) {
			return null;
		}
		try {
			_pdfFile = File.createTempFile("bgpdf", ".pdf", CmUtils.getTemporaryDataDirectory());
		} catch (IOException e) {
			CmLog.error(e, "UnBGImageUnit: cannot write the PDF background");
			return null;
		}
		if (!CmUtils.saveBufferToFile(_pdfFile, data)) {
			return null;
		}
		_pdfReader = new PDFReader();
		PDFDocument document = _pdfReader.createDocument(_pdfFile.getPath(), "");
		PDFPage page = (document != null) ? document.getPage(m.getPropertyAsInt("pdfPage", 0)) : null;
		_pdfInstruction = (page != null) ? new PDFPageInstruction(page) : null;
		if (page != null) {
			_pdfSize = new float[] { page.getWidth(), page.getHeight() };
		}
		return _pdfInstruction;
	}

	/**
	 * Runs with the instance lock held by every caller here: pdf is synchronized, and
	 * destroyController calls it inside a synchronized block.
	 */
	private void releasePDF() {
		if (_pdfReader != null) {
			_pdfReader.release();
			_pdfReader = null;
		}
		if (_pdfFile != null) {
			_pdfFile.delete();
			_pdfFile = null;
		}
		_pdfInstruction = null;
		_pdfKey = null;
	}
}
