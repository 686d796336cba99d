/*
 * Draws a paper background pattern, then the form's drawn objects, into this unit's sprite. The
 * constructor registers one paint instruction that calls paintForm. Each repaint therefore reads
 * the pattern settings from the model again and sizes everything to the page's paper.
 * reloadFromModel marks the sprite for repaint so new settings take effect. sampling renders the
 * same sprite off screen through a Rasterizer to time it.
 */
package com.zenvitec.un.form;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.unit.DrPainter;

/**
 * 用紙の書式 (フォームレイヤのユニット): 罫線・方眼・点の模様と、書式に描かれたオブジェクト (DrObjects)。
 * モデル: "formType" ("blank" / "ruled" / "grid" / "dots")、"lineSpacing"、"lineColor"、"marginTop"、子がオブジェクト。
 * 用紙の大きさに描く。
 */
public class UnBGFormUnit extends NtUnitController {
	/**
	 * Default gap between lines, dot rows and grid columns, in paper units, used when the model
	 * has no "lineSpacing".
	 */
	static final float DEFAULT_SPACING = 24;
	static final int DEFAULT_LINE_COLOR = 0xffb0c4de;

	private final DrPainter _painter = new DrPainter();

	public UnBGFormUnit() {
		// The instruction draws nothing itself; it calls paintForm, so the pattern always follows
		// the current model.
		getSprite().getGraphics().addInstruction(new Graphics.Instruction() {
			@Override
			public void paint(Canvas canvas) {
				paintForm(canvas);
			}
		});
	}

	/**
	 * 描く速さの見本を取る: 画面の大きさで書式を描き、かかった時間をログに出す。
	 */
	public void sampling() {
		int w = DfUtility.getScreenShortSide();
		int h = DfUtility.getScreenLongSide();
		NtPageController page = getPage();
		float width = (page != null) ? page.getPaperWidth() : w;
		float height = (page != null) ? page.getPaperHeight() : h;
		// One factor maps paper width onto the screen's short side and is used for both axes. For
		// example, paper 600 wide on a 1200-pixel side gives 2.0. With no page the width equals w
		// and the scale is 1.
		float scale = w / width;
		Rasterizer rasterizer = new Rasterizer();
		rasterizer.setWidth(w);
		rasterizer.setHeight(h);
		long start = SystemClock.uptimeMillis();
		rasterizer.paint(getSprite(), 0, 0, scale, scale);
		CmLog.info("UnBGFormUnit.sampling: form %s %.0fx%.0f painted at %dx%d (x%.2f) in %d ms",
			getModel().getPropertyAsString("formType", "blank"), width, height, w, h, scale,
			SystemClock.uptimeMillis() - start);
		// The image is only needed for timing, so its bitmap is freed at once.
		rasterizer.getImage().recycle();
	}

	@Override
	public void reloadFromModel(ControllerContext context) {
		// Marks the sprite for repaint so paintForm runs again with the reloaded properties.
		getSprite().invalidate();
		super.reloadFromModel(context);
	}

	@Override
	public void destroyController(ControllerContext context) {
		_painter.clear();
		super.destroyController(context);
	}

	private void paintForm(Canvas canvas) {
		NtPageController page = getPage();
		// Without a page there is no paper size, so nothing is drawn, not even the child objects.
		if (page == null) {
			return;
		}
		float width = page.getPaperWidth();
		float height = page.getPaperHeight();
		String type = getModel().getPropertyAsString("formType", "blank");
		// Spacing is floored at 4 so every loop below advances. A stored 0 or negative value
		// becomes 4.
		float spacing = Math.max(4, getModel().getPropertyAsFloat("lineSpacing", DEFAULT_SPACING));
		// The first row defaults to two spacings down, e.g. 48 with the default 24.
		float top = getModel().getPropertyAsFloat("marginTop", spacing * 2);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getModel().getPropertyAsInt("lineColor", DEFAULT_LINE_COLOR));
		paint.setStrokeWidth(0.75f);
		// "grid" shares the horizontal lines with "ruled". "blank" and any other type skip all
		// three pattern blocks and draw only the objects.
		if ("ruled".equals(type) || "grid".equals(type)) {
			for (float y = top; y < height; y += spacing) {
				canvas.drawLine(0, y, width, y, paint);
			}
		}
		if ("grid".equals(type)) {
			// Columns start one spacing in from the left edge, not at x = 0, and grid columns
			// start at the top margin.
			for (float x = spacing; x < width; x += spacing) {
				canvas.drawLine(x, top, x, height, paint);
			}
		}
		if ("dots".equals(type)) {
			for (float y = top; y < height; y += spacing) {
				for (float x = spacing; x < width; x += spacing) {
					canvas.drawCircle(x, y, 1, paint);
				}
			}
		}
		// Objects are painted after the pattern, so they lie on top of it.
		_painter.paintChildren(canvas, getModel(), null, 0, 0);
	}
}
