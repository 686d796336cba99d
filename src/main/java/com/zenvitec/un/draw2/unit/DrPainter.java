/*
 * Paints drawing objects from their models and caches built paths and paints by model id and
 * decoded bitmaps by attachment ticket. Each lookup also puts the entry into a used map. When
 * paintChildren finishes a pass, the used maps become the caches and new empty used maps start, so
 * anything not drawn in that pass is dropped. Groups recurse into their children and text units
 * paint themselves.
 */
package com.zenvitec.un.draw2.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.un.text.UnTextUnit;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * オブジェクト (DrObjects) をモデルから描く。ユニットごとに1つ持ち、パスと画像を覚えておく
 * (点列・書式の値が前と同じものは作り直さない。paintChildren で描かなかったものは忘れる)。
 */
public class DrPainter {
	/**
	 * Built drawing data for one stroke or shape, kept with the point or bounds object and the
	 * style object it was built from.
	 */
	private static class Cached {
		Object key;
		Object styleKey;
		Path path;
		Path arrow;
		Paint line;
		Paint fill;
	}

	private Map<String, Cached> _cache = new HashMap<String, Cached>();
	private Map<String, Bitmap> _bitmaps = new HashMap<String, Bitmap>();
	/**
	 * Entries looked up during the current pass; they replace the caches when the pass ends.
	 */
	private Map<String, Cached> _usedCache = new HashMap<String, Cached>();
	private Map<String, Bitmap> _usedBitmaps = new HashMap<String, Bitmap>();

	public DrPainter() {
	}

	/** parent の子を順に描く。moving に ID のあるものは (dx, dy) ずらす */
	public synchronized void paintChildren(Canvas canvas, IModel parent, Set<String> moving, float dx, float dy) {
		for (IModel m = parent.getFirstChild(); m != null; m = m.getNextSibling()) {
			int save = canvas.save();
			// Each child gets its own save and restore, so a move offset applies only to that
			// child.
			if (moving != null && moving.contains(m.getId())) {
				canvas.translate(dx, dy);
			}
			paintObject(canvas, m);
			canvas.restoreToCount(save);
		}
		_cache = _usedCache;
		_bitmaps = _usedBitmaps;
		_usedCache = new HashMap<String, Cached>();
		_usedBitmaps = new HashMap<String, Bitmap>();
	}

	public synchronized void paintObject(Canvas canvas, IModel m) {
		String kind = m.getKind();
		if (DrObjects.KIND_STROKE.equals(kind) || DrObjects.KIND_SHAPE.equals(kind)) {
			Cached c = cached(m);
			// The fill goes under the outline, and arrowheads use the outline paint.
			if (c.fill != null) {
				canvas.drawPath(c.path, c.fill);
			}
			canvas.drawPath(c.path, c.line);
			if (c.arrow != null) {
				canvas.drawPath(c.arrow, c.line);
			}
		} else if (DrObjects.KIND_IMAGE.equals(kind)) {
			String ticket = m.getPropertyAsString(DrObjects.PROP_IMAGE);
			RectF r = DrObjects.getBounds(m);
			// An image is drawn only when both the bitmap and a bounds box exist, and it is scaled
			// to fill the box.
			Bitmap bitmap = (ticket != null) ? bitmap(m.getModelManager(), ticket) : null;
			if (bitmap != null && r != null) {
				canvas.drawBitmap(bitmap, null, r, new Paint(Paint.FILTER_BITMAP_FLAG));
			}
		} else if (DrObjects.KIND_GROUP.equals(kind)) {
			for (IModel c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
				paintObject(canvas, c);
			}
		} else if (NtFactoryMaps.KIND_TEXT_UNIT.equals(kind)) {
			UnTextUnit.paint(canvas, m);
		}
	}

	public synchronized void clear() {
		_cache.clear();
		_bitmaps.clear();
	}

	/** 線と塗り */
	private Cached cached(IModel m) {
		boolean stroke = DrObjects.KIND_STROKE.equals(m.getKind());
		Object key = m.getPropertyAsObject(stroke ? DrObjects.PROP_POINTS : DrObjects.PROP_BOUNDS);
		Object styleKey = m.getPropertyAsObject(DrObjects.PROP_STYLE);
		Cached c = _cache.get(m.getId());
		// Entries are compared by object identity, so a change is seen only when the model returns
		// a different array or style object, which DrObjects.offset and the style edits store.
		if (c == null || c.key != key || c.styleKey != styleKey) {
			c = create(m, stroke, key, styleKey);
		}
		_usedCache.put(m.getId(), c);
		return c;
	}

	private static Cached create(IModel m, boolean stroke, Object key, Object styleKey) {
		Cached c = new Cached();
		c.key = key;
		c.styleKey = styleKey;
		NtPenStyle style = DrObjects.getStyle(m);
		// A missing or non-array key falls back to four zeros, giving a path at the origin.
		float[] v = (key instanceof float[]) ? (float[])key : new float[4];
		if (stroke) {
			c.path = DrObjects.createStrokePath(v);
		} else {
			String type = m.getPropertyAsString(DrObjects.PROP_SHAPE_TYPE, "line");
			c.path = DrObjects.createShapePath(type, v);
			// Arrowheads need a start and an end. The end gets one unless the arrow type is start,
			// and the start gets one for start or both. The size is four times the line width but
			// at least 8, so width 1 gives 8 and width 3 gives 12.
			if (v.length == 4 && ("arrow".equals(type) || style.hasArrow) && !"none".equals(style.arrowType)) {
				float size = Math.max(8, style.lineWidth * 4);
				c.arrow = new Path();
				if (!"start".equals(style.arrowType)) {
					c.arrow.addPath(DrObjects.createArrowHead(new PointF(v[0], v[1]), new PointF(v[2], v[3]), size));
				}
				if ("start".equals(style.arrowType) || "both".equals(style.arrowType)) {
					c.arrow.addPath(DrObjects.createArrowHead(new PointF(v[2], v[3]), new PointF(v[0], v[1]), size));
				}
			}
			// Only closed shapes get a fill paint; lines and arrows, like strokes, have none.
			c.fill = ("line".equals(type) || "arrow".equals(type)) ? null : style.createFillPaint(DrObjects.getBounds(m));
		}
		c.line = style.createLinePaint(DrObjects.getBounds(m));
		return c;
	}

	private Bitmap bitmap(IModelManager mm, String ticket) {
		Bitmap bitmap = _bitmaps.get(ticket);
		// A ticket that cannot be read is not remembered, so it is tried again on every paint.
		if (bitmap == null) {
			bitmap = readBitmap(mm, ticket);
		}
		if (bitmap != null) {
			_usedBitmaps.put(ticket, bitmap);
		}
		return bitmap;
	}

	/** 添付の画像を、高解像度の添付の大きさまでに縮めて読む。読めなければ null */
	public static Bitmap readBitmap(IModelManager mm, String ticket) {
		byte[] data = DrObjects.readAttachment(mm, ticket);
		return (data != null) ? ImageUtils.createBitmapFromBlob(new Blob(data),
			AttachmentsManager.getBitmapShortSideSize(true), AttachmentsManager.getBitmapLongSideSize(true), null) : null;
	}
}
