/*
 * Static helpers that make button bitmaps. They load a resource at its own pixel size, center a
 * resource inside a fixed box, tint an image for its pressed state, and paint an outlined caption
 * onto a canvas. The first two share the private draw helper, which creates the output bitmap and
 * centers the drawable in it.
 */
package com.zenvitec.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.zenvitec.cm.CmUtils;

/**
 * ボタン画像の作成 (通常／押下の状態ごと)。
 */
public class HoverCm {

	/**
	 * 画像リソースを密度で拡大縮小せずに読む。ビットマップでないもの (XML の図形等) は
	 * その固有サイズで描いた画像を返す。
	 */
	public static Bitmap getRealSizeImage(int resid) {
		Resources res = CmUtils.getApplicationContext().getResources();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inScaled false the decoder does not scale by screen density, so a 100 px resource
		// stays 100 px.
		opt.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeResource(res, resid, opt);
		// decodeResource gives null for resources that are not bitmaps, such as XML drawables, so
		// those fall through to drawing the Drawable.
		if (bmp != null) {
			return bmp;
		}
		Drawable d = res.getDrawable(resid, null);
		// A drawable with no intrinsic size reports -1, and the floor of 1 keeps the bitmap size
		// valid.
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		return draw(d, w, h, w, h);
	}

	/**
	 * w x h の画像の中央に画像リソースを描く。リソースは縦横比を保って枠に収める。
	 */
	public static Bitmap makeImage(int w, int h, int resid) {
		// Resource id 0 means no image, so a blank transparent bitmap of the requested size is
		// returned.
		if (resid == 0) {
			return Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		}
		Drawable d = CmUtils.getApplicationContext().getResources().getDrawable(resid, null);
		// A drawable with no intrinsic size is treated as exactly the size of the box.
		int iw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : w;
		int ih = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : h;
		// The scale is capped at 1, so images only ever shrink. Example: a 64x32 image in a 48x48
		// box gives min(48/64, 48/32) = 0.75, so it is drawn at 48x24 and centered with 12 px
		// above and below.
		float scale = Math.min(1.0f, Math.min((float)w / iw, (float)h / ih));
		return draw(d, w, h, Math.round(iw * scale), Math.round(ih * scale));
	}

	/**
	 * 押下状態の画像: 元画像の不透明な部分に color を重ねたもの。
	 */
	public static Bitmap makePushImage(Bitmap src, int color) {
		// The plain source is drawn first. The second pass goes through a SRC_ATOP filter, which
		// tints only the pixels the source covers and keeps their alpha, so a translucent color
		// lays over the original and transparent areas stay clear.
		Bitmap bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(src, 0, 0, null);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(src, 0, 0, paint);
		return bmp;
	}

	/**
	 * ボタンの語 title を w x h の中央に描く (空白ごとに改行、幅に収まらなければ字を小さくする)。
	 * 白い字に暗い縁を付けて、仮の画像のどの色の上でも読めるようにする。title が null なら描かない。
	 */
	public static void drawTitle(Canvas canvas, int w, int h, CharSequence title) {
		if (title == null || title.length() == 0) {
			return;
		}
		// Each space starts a new line, so a two-word title takes two lines.
		String[] lines = title.toString().split(" ");
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(CmUtils.dipToPx(10));
		float widest = 0;
		for (String line : lines) {
			widest = Math.max(widest, paint.measureText(line));
		}
		// If the widest line is wider than w minus 4 dp, the text size is scaled by room/widest.
		// Example: a 60 px line with 40 px of room gets a text size of 2/3 of the original.
		float room = w - CmUtils.dipToPx(4);
		if (widest > room) {
			paint.setTextSize(paint.getTextSize() * room / widest);
		}
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		// The block of lines is centered vertically. Subtracting ascent, which is negative, moves
		// from the top of the first line down to its baseline.
		float y = (h - lineHeight * lines.length) / 2 - fm.ascent;
		paint.setStrokeWidth(CmUtils.dipToPx(2));
		paint.setStrokeJoin(Paint.Join.ROUND);
		// Each line is drawn twice at the same point, first as a dark stroke and then as a white
		// fill over it, which gives the outline.
		for (String line : lines) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFF263238);
			canvas.drawText(line, w / 2f, y, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			canvas.drawText(line, w / 2f, y, paint);
			y += lineHeight;
		}
	}

	private static Bitmap draw(Drawable d, int w, int h, int dw, int dh) {
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		int x = (w - dw) / 2;
		int y = (h - dh) / 2;
		d.setBounds(x, y, x + dw, y + dh);
		d.setState(new int[] { android.R.attr.state_enabled });	// 状態つきの画像は通常 (有効) の絵で描く
		d.draw(new Canvas(bmp));
		return bmp;
	}
}
