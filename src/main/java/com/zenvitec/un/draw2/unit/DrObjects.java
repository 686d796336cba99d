/*
 * Reads and rewrites the point and bound arrays of drawing objects, computes their bounding boxes,
 * hit-tests and moves them, and builds the Android paths the painter draws. getBounds, offset and
 * hitTest each branch on strokes, groups and everything else, with groups recursing into their
 * children. Edits store a new array instead of changing the old one, which is how the painter's
 * cache notices a change.
 */
package com.zenvitec.un.draw2.unit;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.share.NtPenStyle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 描画ユニットのオブジェクト (描画ユニットのモデルの子) の種別と、位置・当たり判定・移動。
 * 座標はユニット (頁) の座標。
 * <ul>
 * <li>$stroke: "points" (float[] x0,y0,x1,y1,...)、"style" (NtPenStyle.toMap)</li>
 * <li>$shape: "shapeType" (line/arrow/rectangle/ellipse/triangle)、"bounds" (float[] 始点 x,y と終点 x,y)、"style"</li>
 * <li>$image: "image" (添付のチケット)、"bounds"</li>
 * <li>$group: 子がオブジェクト</li>
 * <li>ほかのユニット (テキストユニットなど、コントローラを持つ子): "bounds"</li>
 * </ul>
 */
public class DrObjects {
	public static final String KIND_STROKE = "$stroke";
	public static final String KIND_SHAPE = "$shape";
	public static final String KIND_IMAGE = "$image";
	public static final String KIND_GROUP = "$group";

	public static final String PROP_POINTS = "points";
	public static final String PROP_BOUNDS = "bounds";
	public static final String PROP_STYLE = "style";
	public static final String PROP_SHAPE_TYPE = "shapeType";
	public static final String PROP_IMAGE = "image";

	private DrObjects() {
	}

	public static NtPenStyle getStyle(IModel m) {
		return NtPenStyle.fromMap(m.getPropertyAsDictionary(PROP_STYLE));
	}

	public static IModel createStroke(IModelManager mm, float[] points, NtPenStyle style) {
		IModel m = mm.createModel(KIND_STROKE);
		m.setProperty(PROP_POINTS, points);
		m.setProperty(PROP_STYLE, style.toMap());
		return m;
	}

	/** "bounds" の値 (始点と終点)。無ければ null */
	public static float[] getRawBounds(IModel m) {
		Object v = m.getPropertyAsObject(PROP_BOUNDS);
		// Only a float array of exactly four values counts; any other value is treated as absent.
		return (v instanceof float[] && ((float[])v).length == 4) ? (float[])v : null;
	}

	/** 外接矩形 (線の太さ込み)。位置の無いオブジェクトは null */
	public static RectF getBounds(IModel m) {
		String kind = m.getKind();
		if (KIND_STROKE.equals(kind)) {
			Object v = m.getPropertyAsObject(PROP_POINTS);
			if (!(v instanceof float[]) || ((float[])v).length < 2) {
				return null;
			}
			// The box starts at the first point and grows by each later pair, ignoring an odd
			// trailing value, then widens by half the line width on every side: points (0,0) and
			// (10,5) with width 4 give (-2,-2)-(12,7).
			float[] p = (float[])v;
			RectF r = new RectF(p[0], p[1], p[0], p[1]);
			for (int i = 2; i + 1 < p.length; i += 2) {
				r.union(p[i], p[i + 1]);
			}
			float w = getStyle(m).lineWidth / 2;
			r.inset(-w, -w);
			return r;
		}
		if (KIND_GROUP.equals(kind)) {
			// An empty group, or one whose children all lack a position, yields null.
			RectF r = null;
			for (IModel c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
				r = union(r, getBounds(c));
			}
			return r;
		}
		float[] b = getRawBounds(m);
		if (b == null) {
			return null;
		}
		// Start and end may come in any order, so the box is normalized; only shapes add half the
		// line width, while images and units use the raw box.
		RectF r = new RectF(Math.min(b[0], b[2]), Math.min(b[1], b[3]), Math.max(b[0], b[2]), Math.max(b[1], b[3]));
		if (KIND_SHAPE.equals(kind)) {
			float w = getStyle(m).lineWidth / 2;
			r.inset(-w, -w);
		}
		return r;
	}

	public static RectF union(RectF a, RectF b) {
		if (a == null) {
			// With a null a, a new copy of b is returned so b is never modified; otherwise a is
			// widened in place.
			return (b != null) ? new RectF(b) : null;
		}
		if (b != null) {
			a.union(b);
		}
		return a;
	}

	/** オブジェクトを (dx, dy) 動かす */
	public static void offset(IModel m, float dx, float dy) {
		if (KIND_STROKE.equals(m.getKind())) {
			Object v = m.getPropertyAsObject(PROP_POINTS);
			if (v instanceof float[]) {
				// The clone is stored, so the model gets a new array instance that the painter's
				// identity check treats as changed.
				float[] p = ((float[])v).clone();
				for (int i = 0; i + 1 < p.length; i += 2) {
					p[i] += dx;
					p[i + 1] += dy;
				}
				m.setProperty(PROP_POINTS, p);
			}
		} else if (KIND_GROUP.equals(m.getKind())) {
			for (IModel c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
				offset(c, dx, dy);
			}
		} else {
			// Objects without a four-value bounds keep their place, as do strokes without a point
			// array.
			float[] b = getRawBounds(m);
			if (b != null) {
				m.setProperty(PROP_BOUNDS, new float[] { b[0] + dx, b[1] + dy, b[2] + dx, b[3] + dy });
			}
		}
	}

	/**
	 * (x, y) から tolerance 以内にあれば true。
	 * ストロークは線、ほかは外接矩形で判定する。
	 */
	public static boolean hitTest(IModel m, float x, float y, float tolerance) {
		if (KIND_STROKE.equals(m.getKind())) {
			Object v = m.getPropertyAsObject(PROP_POINTS);
			if (!(v instanceof float[])) {
				return false;
			}
			float[] p = (float[])v;
			// The reach is the tolerance plus half the line width; a single-point stroke is tested
			// as a dot, longer ones segment by segment.
			float d = tolerance + getStyle(m).lineWidth / 2;
			if (p.length == 2) {
				return Math.hypot(p[0] - x, p[1] - y) <= d;
			}
			for (int i = 0; i + 3 < p.length; i += 2) {
				if (distanceToSegment(x, y, p[i], p[i + 1], p[i + 2], p[i + 3]) <= d) {
					return true;
				}
			}
			return false;
		}
		if (KIND_GROUP.equals(m.getKind())) {
			for (IModel c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (hitTest(c, x, y, tolerance)) {
					return true;
				}
			}
			return false;
		}
		// Shapes, images and units are tested against their box grown by the tolerance, so a
		// hollow shape counts as hit anywhere inside it.
		RectF r = getBounds(m);
		if (r == null) {
			return false;
		}
		r.inset(-tolerance, -tolerance);
		return r.contains(x, y);
	}

	/**
	 * Projects the point onto the segment, clamps the parameter to the ends and measures to that
	 * spot. (5,5) against (0,0)-(10,0) gives t 0.5 and distance 5, while (-3,4) clamps to t 0 and
	 * also gives 5. A zero-length segment measures to its start.
	 */
	static float distanceToSegment(float px, float py, float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float len2 = dx * dx + dy * dy;
		float t = (len2 > 0) ? Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len2)) : 0;
		return (float)Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy));
	}

	/** 点列を滑らかにつないだパス (中点を通る2次曲線) */
	public static Path createStrokePath(float[] p) {
		Path path = new Path();
		if (p.length < 2) {
			return path;
		}
		// Each inner point acts as a control point, and each curve ends halfway to the following
		// point, with a final straight piece to the last point. (0,0),(10,0),(10,10) becomes a
		// curve to (10,5) and then a line to (10,10); two points give one straight line.
		path.moveTo(p[0], p[1]);
		if (p.length == 2) {
			// A lone point gets a tiny segment so that a stroked path still shows a dot.
			path.lineTo(p[0] + 0.01f, p[1]);
			return path;
		}
		for (int i = 2; i + 3 < p.length; i += 2) {
			path.quadTo(p[i], p[i + 1], (p[i] + p[i + 2]) / 2, (p[i + 1] + p[i + 3]) / 2);
		}
		path.lineTo(p[p.length - 2], p[p.length - 1]);
		return path;
	}

	/** 図形のパス。b は始点と終点 */
	public static Path createShapePath(String shapeType, float[] b) {
		Path path = new Path();
		RectF r = new RectF(Math.min(b[0], b[2]), Math.min(b[1], b[3]), Math.max(b[0], b[2]), Math.max(b[1], b[3]));
		if ("rectangle".equals(shapeType)) {
			path.addRect(r, Path.Direction.CW);
		} else if ("ellipse".equals(shapeType)) {
			path.addOval(r, Path.Direction.CW);
		} else if ("triangle".equals(shapeType)) {
			// The apex sits at the top middle of the box and the base along its bottom.
			path.moveTo(r.centerX(), r.top);
			path.lineTo(r.right, r.bottom);
			path.lineTo(r.left, r.bottom);
			path.close();
		} else {
			// Lines, arrows and unknown types use the raw start and end rather than the normalized
			// box, so the direction survives for the arrowheads.
			path.moveTo(b[0], b[1]);
			path.lineTo(b[2], b[3]);
		}
		return path;
	}

	/** 矢じり (from から to へ向かう線の to の側)。size は矢じりの長さ */
	public static Path createArrowHead(PointF from, PointF to, float size) {
		// Both barbs run back from the tip at 30 degrees either side of the line: from (0,0) to
		// (10,0) with size 8 they end near (3.07,4) and (3.07,-4). The path is left open.
		double a = Math.atan2(to.y - from.y, to.x - from.x);
		Path path = new Path();
		path.moveTo((float)(to.x - size * Math.cos(a - Math.PI / 6)), (float)(to.y - size * Math.sin(a - Math.PI / 6)));
		path.lineTo(to.x, to.y);
		path.lineTo((float)(to.x - size * Math.cos(a + Math.PI / 6)), (float)(to.y - size * Math.sin(a + Math.PI / 6)));
		return path;
	}

	/** 添付の中身。無ければ null */
	public static byte[] readAttachment(IModelManager mm, String ticket) {
		// The whole attachment is read into memory, and the stream is closed even when copying
		// fails.
		InputStream in = mm.openAttachment(ticket);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			CmUtils.copyStream(out, in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// 読み終えたもの
			}
		}
		return out.toByteArray();
	}
}
