package com.zenvitec.un.form;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.unit.DrPainter;

/**
 * 用紙の書式 (フォームレイヤのユニット): 罫線・方眼・点の模様と、書式に描かれたオブジェクト (DrObjects)。
 * モデル: "formType" ("blank" / "ruled" / "grid" / "dots")、"lineSpacing"、"lineColor"、"marginTop"、子がオブジェクト。
 * スプライトの大きさ (頁の大きさ) に描く。
 */
public class UnBGFormUnit extends NtUnitController {
	public static final String KIND = "$bgform";

	static final float DEFAULT_SPACING = 24;
	static final int DEFAULT_LINE_COLOR = 0xffb0c4de;

	private final Sprite _sprite = new Sprite();
	private final DrPainter _painter = new DrPainter();

	public UnBGFormUnit() {
		_sprite.getGraphics().addInstruction(new Graphics.Instruction() {
			@Override
			public void paint(Canvas canvas) {
				paintForm(canvas);
			}
		});
	}

	/** 頁のスプライトに加えるスプライト。頁の大きさを setWidth/setHeight すること */
	public Sprite getSprite() {
		return _sprite;
	}

	/**
	 * 描く速さの見本を取る: 画面の大きさで書式を描き、かかった時間をログに出す。
	 */
	public void sampling() {
		int w = DfUtility.getScreenShortSide();
		int h = DfUtility.getScreenLongSide();
		float scale = (_sprite.getWidth() > 0) ? w / _sprite.getWidth() : 1;
		Rasterizer rasterizer = new Rasterizer();
		rasterizer.setWidth(w);
		rasterizer.setHeight(h);
		long start = SystemClock.uptimeMillis();
		rasterizer.paint(_sprite, 0, 0, scale, scale);
		CmLog.info("UnBGFormUnit.sampling: form %s %.0fx%.0f painted at %dx%d (x%.2f) in %d ms",
			getModel().getPropertyAsString("formType", "blank"), _sprite.getWidth(), _sprite.getHeight(), w, h, scale,
			SystemClock.uptimeMillis() - start);
		rasterizer.getImage().recycle();
	}

	@Override
	public void destroyController(ControllerContext context) {
		_painter.clear();
		super.destroyController(context);
	}

	private void paintForm(Canvas canvas) {
		float width = _sprite.getWidth();
		float height = _sprite.getHeight();
		String type = getModel().getPropertyAsString("formType", "blank");
		float spacing = Math.max(4, getModel().getPropertyAsFloat("lineSpacing", DEFAULT_SPACING));
		float top = getModel().getPropertyAsFloat("marginTop", spacing * 2);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getModel().getPropertyAsInt("lineColor", DEFAULT_LINE_COLOR));
		paint.setStrokeWidth(0.75f);
		if ("ruled".equals(type) || "grid".equals(type)) {
			for (float y = top; y < height; y += spacing) {
				canvas.drawLine(0, y, width, y, paint);
			}
		}
		if ("grid".equals(type)) {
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
		_painter.paintChildren(canvas, getModel(), null, 0, 0);
	}
}
