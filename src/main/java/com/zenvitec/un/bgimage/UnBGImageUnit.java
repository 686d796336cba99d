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
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.unit.DrPainter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 頁の背景 (背景レイヤのユニット): 色と画像。
 * モデル: "color" (int、無ければ色なし)、"colorOpacity"、"image" (添付のチケット)、"style" (Style の名前)、"opacity"。
 * スプライトの大きさ (頁の大きさ) いっぱいに、色を塗ってから画像を並べ方のとおりに描く。
 */
public class UnBGImageUnit extends NtUnitController {
	public static final String KIND = "$bgimage";

	/** 画像の並べ方 */
	public enum Style {
		/** 元の大きさで敷き詰める */
		TILED,
		/** 元の大きさで中央に置く */
		CENTER,
		/** 縦横比を保って頁に収める */
		FIT,
		/** 頁いっぱいに伸ばす */
		STRETCH;
	}

	private final Sprite _sprite = new Sprite();
	private String _bitmapTicket = null;
	private Bitmap _bitmap = null;

	public UnBGImageUnit() {
		_sprite.getGraphics().addInstruction(new Graphics.Instruction() {
			@Override
			public void paint(Canvas canvas) {
				paintBackground(canvas);
			}
		});
	}

	/** 頁のスプライトに加えるスプライト。頁の大きさを setWidth/setHeight すること */
	public Sprite getSprite() {
		return _sprite;
	}

	/**
	 * 背景を変える (アンドゥ1段)。imageBlob が null なら画像を外す。color が null なら色なし。
	 */
	public void setBackground(Blob imageBlob, Style style, Integer color, float opacity, float colorOpacity) {
		IModel m = getModel();
		EditContext edit = beginEdit(null);
		try {
			String ticket = null;
			if (imageBlob != null) {
				ticket = UUID.randomUUID().toString() + ".img";
				try {
					getModelManager().putAttachment(ticket, new ByteArrayInputStream(imageBlob.getBytes()));
				} catch (IOException e) {
					CmLog.error(e, "UnBGImageUnit.setBackground");
					ticket = null;
				}
			}
			m.setProperty("image", ticket);
			m.setProperty("style", (style != null) ? style.name() : Style.TILED.name());
			m.setProperty("color", color);
			m.setProperty("opacity", opacity);
			m.setProperty("colorOpacity", colorOpacity);
		} finally {
			endEdit(edit);
		}
		_sprite.invalidate();
	}

	/** 背景の画像データ。無ければ null */
	public Blob getImageBlob() {
		String ticket = getModel().getPropertyAsString("image");
		byte[] data = (ticket != null) ? DrPainter.readAttachment(getModelManager(), ticket) : null;
		return (data != null) ? new Blob(data) : null;
	}

	public Style getStyle() {
		try {
			return Style.valueOf(getModel().getPropertyAsString("style", Style.TILED.name()));
		} catch (IllegalArgumentException e) {
			return Style.TILED;
		}
	}

	/** 背景色。無ければ null */
	public Integer getColor() {
		Object v = getModel().getPropertyAsObject("color");
		return (v instanceof Number) ? ((Number)v).intValue() : null;
	}

	public float getOpacity() {
		return getModel().getPropertyAsFloat("opacity", 1);
	}

	public float getColorOpacity() {
		return getModel().getPropertyAsFloat("colorOpacity", 1);
	}

	@Override
	public void destroyController(ControllerContext context) {
		synchronized (this) {
			_bitmap = null;
			_bitmapTicket = null;
		}
		super.destroyController(context);
	}

	private void paintBackground(Canvas canvas) {
		RectF page = new RectF(0, 0, _sprite.getWidth(), _sprite.getHeight());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Integer color = getColor();
		if (color != null) {
			paint.setColor(color);
			paint.setAlpha(Math.round(Color.alpha(color) * getColorOpacity()));
			canvas.drawRect(page, paint);
		}
		Bitmap bitmap = bitmap();
		if (bitmap == null || page.isEmpty()) {
			return;
		}
		paint.setColor(Color.BLACK);
		paint.setAlpha(Math.round(255 * getOpacity()));
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		switch (getStyle()) {
		case TILED:
			paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			canvas.drawRect(page, paint);
			break;
		case CENTER:
			canvas.drawBitmap(bitmap, (page.width() - w) / 2, (page.height() - h) / 2, paint);
			break;
		case FIT:
			float scale = Math.min(page.width() / w, page.height() / h);
			float x = (page.width() - w * scale) / 2;
			float y = (page.height() - h * scale) / 2;
			canvas.drawBitmap(bitmap, null, new RectF(x, y, x + w * scale, y + h * scale), paint);
			break;
		default:
			canvas.drawBitmap(bitmap, null, page, paint);
			break;
		}
	}

	private synchronized Bitmap bitmap() {
		String ticket = getModel().getPropertyAsString("image");
		if (ticket == null) {
			return null;
		}
		if (!ticket.equals(_bitmapTicket)) {
			_bitmapTicket = ticket;
			_bitmap = DrPainter.readBitmap(getModelManager(), ticket);
		}
		return _bitmap;
	}
}
