/*
 * Renders Sprite drawings into bitmaps with Robolectric's native graphics and checks single pixels
 * of known colour. A Rasterizer paints a sprite at a chosen scale, and a Viewport draws its stage
 * and scrolls once a drag passes its threshold. PDFReader turns the first page of a PDF written
 * with PDFBox into an instruction, which is rasterized at the page's size. A file that is not a
 * PDF must give null.
 */
package com.zenvitec.df.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.df.sprite.pdf.PDFDocument;
import com.zenvitec.df.sprite.pdf.PDFPage;
import com.zenvitec.df.sprite.pdf.PDFReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE mode makes Canvas drawing produce real pixels, which the getPixel assertions need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** 白地に (10,10)-(50,30) の赤い四角と、y=80 の青い線 (太さ 4) */
	private static Sprite newSprite() {
		Sprite sprite = new Sprite();
		// Shifting the sprite by 5 moves the red rectangle to x 15 to 55, the white square to
		// start at x 5, and the blue line to run from x 5.
		sprite.setX(5);
		Graphics g = sprite.getGraphics();
		g.setLinePaint(null);
		g.setFillPaint(PaintSolid.WHITE);
		g.drawRect(0, 0, 100, 100);
		g.setFillPaint(new PaintSolid(Color.RED));
		g.drawRect(10, 10, 40, 20);
		g.setLinePaint(new PaintSolid(Color.BLUE));
		g.setLineWidth(4);
		g.drawLine(0, 80, 100, 80);
		return sprite;
	}

	@Test
	public void rasterizerPaintsRectAndLine() {
		Rasterizer r = new Rasterizer();
		r.setWidth(200);
		r.setHeight(200);
		// A scale of 2 on both axes doubles every coordinate, so stage point (35,20) inside the
		// red rectangle is read at pixel (70,40) of the 200 by 200 image.
		r.paint(newSprite(), 0, 0, 2, 2);
		Bitmap b = r.getImage();
		assertEquals(Color.RED, b.getPixel(2 * 35, 2 * 20));
		// Point (35,50) is below the red rectangle's bottom at y 30 and above the line at 80, so
		// only the white fill shows there.
		assertEquals(Color.WHITE, b.getPixel(2 * 35, 2 * 50));
		assertEquals(Color.BLUE, b.getPixel(2 * 55, 2 * 80));
		assertEquals(0, b.getPixel(2 * 3, 2 * 50));		// x=5 より左は透明
	}

	@Test
	public void viewportDrawsStageAndDragScrolls() {
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;		// TextureView はソフトウェア描画では何も描かない
		Viewport vp = new Viewport(RuntimeEnvironment.getApplication());
		// The flag is static, so it is restored right after construction to avoid leaking into
		// other tests.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = true;
		vp.setDragThreshold(10);
		vp.getStage().setWidth(100);
		vp.getStage().setHeight(200);
		vp.getStage().addChild(newSprite());
		// The view is exactly 100 by 100, half the stage's height of 200, so the content has room
		// to scroll.
		vp.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		vp.layout(0, 0, 100, 100);
		assertEquals(Color.RED, draw(vp).getPixel(35, 20));

		touch(vp, MotionEvent.ACTION_DOWN, 50, 50);
		touch(vp, MotionEvent.ACTION_MOVE, 50, 45);		// しきい値まで動かない
		assertEquals(0f, vp.getContentOffset().y, 0);
		touch(vp, MotionEvent.ACTION_MOVE, 50, 35);
		touch(vp, MotionEvent.ACTION_UP, 50, 35);
		// The offset takes the whole 15-pixel drag from y 50 to 35, not just the 5 pixels beyond
		// the threshold of 10.
		assertEquals(15f, vp.getContentOffset().y, 0);
		Bitmap b = draw(vp);
		// Scrolled by 15, stage point (35,20) shows at view y 5, and the blue line at stage y 80
		// shows at 65.
		assertEquals(Color.RED, b.getPixel(35, 5));
		assertEquals(Color.BLUE, b.getPixel(35, 65));
	}

	private static Bitmap draw(Viewport vp) {
		// Idles the main looper so any work the viewport has posted runs before the draw.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		vp.draw(new Canvas(b));
		return b;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** ImportActivity と同じ手順で PDF の1頁目を頁の大きさの画像にする */
	@Test
	public void pdfFirstPageRasterizedAtItsSize() throws Exception {
		File pdf = new File(_tmp.getRoot(), "a.pdf");
		try (PDDocument doc = new PDDocument()) {
			// A page of 200 by 100 points, which at scale 1 becomes the 200 by 100 bitmap asserted
			// below.
			PDPage page = new PDPage(new PDRectangle(200, 100));
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.setNonStrokingColor(0f, 0f, 1f);
				cs.addRect(20, 10, 60, 40);		// PDF は下から: 画像では (20,50)-(80,90)
				cs.fill();
			}
			doc.save(pdf);
		}

		PDFReader reader = new PDFReader();
		// createDocument returns null for a file it cannot read, as the last test checks; here it
		// must report one page.
		PDFDocument doc = reader.createDocument(pdf.getAbsolutePath(), "");
		assertEquals(1, doc.size());
		PDFPage page = doc.getPage(0);
		Sprite content = new Sprite();
		content.setWidth(page.getWidth());
		content.setHeight(page.getHeight());
		Graphics gra = content.getGraphics();
		gra.setLinePaint(null);
		gra.setFillPaint(PaintSolid.WHITE);
		gra.drawRect(0, 0, page.getWidth(), page.getHeight());
		// The white rectangle lies under the page instruction, so areas the PDF leaves empty read
		// back as white.
		gra.addInstruction(new PDFPageInstruction(page));
		Rasterizer rasterizer = new Rasterizer();
		rasterizer.setWidth((int)page.getWidth());
		rasterizer.setHeight((int)page.getHeight());
		rasterizer.paint(content, 0, 0, 1, 1);
		Bitmap b = rasterizer.getImage();
		page.close();
		reader.release();

		assertEquals(200, b.getWidth());
		assertEquals(100, b.getHeight());
		// Pixel (50,70) lies inside the flipped rectangle (20,50)-(80,90); (50,30) is above it and
		// (150,70) is to its right.
		assertEquals(Color.BLUE, b.getPixel(50, 70));
		assertEquals(Color.WHITE, b.getPixel(50, 30));
		assertEquals(Color.WHITE, b.getPixel(150, 70));
	}

	@Test
	public void unreadablePdfGivesNull() throws Exception {
		File bad = _tmp.newFile("bad.pdf");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write("not a pdf".getBytes("UTF-8"));
		}
		// Bytes with no PDF structure give null rather than an exception.
		assertNull(new PDFReader().createDocument(bad.getAbsolutePath(), ""));
	}
}
