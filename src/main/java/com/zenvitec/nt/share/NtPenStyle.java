/*
 * Holds a pen style, with ink, line, fill and arrow settings, builds Android Paints from it and
 * converts it to and from a Map for storage. createLinePaint and createFillPaint apply a solid
 * color or a LinearGradient across the given bounds, scale alpha by lineAlpha or fillAlpha, and
 * set the dash pattern. toMap and fromMap are each other's inverse, and copy is a round trip
 * through them, so every list is copied.
 */
package com.zenvitec.nt.share;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zenvitec.cm.CmUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ペン (インクと図形) の書式。
 * inkType: "standard" (単色) / "gradation" (インク色のグラデーション)、
 * fillType: "none" / "standard" / "gradation"、arrowType: "none" / "start" / "end" / "both"。
 * モデルには toMap() の Map で保存する。
 */
public class NtPenStyle {
	public String inkType = "standard";
	public float lineWidth = 2;
	public float lineAlpha = 1;
	/** 破線のパターン (線と間の長さの並び)。実線なら null */
	public List<Float> lineDash = null;
	public String fillType = "none";
	public float fillAlpha = 1;
	public boolean hasArrow = false;
	public String arrowType = "none";
	public String arrowKinds = "default";

	/**
	 * Nullable; getLineColor reports black while this is null.
	 */
	private Integer _lineColor = Color.BLACK;
	private List<Integer> _inkColors = new ArrayList<Integer>();
	private List<Integer> _fillColors = new ArrayList<Integer>();

	public NtPenStyle() {
		// A new style starts with one black ink color, and that list is also fromMap's default.
		_inkColors.add(Color.BLACK);
	}

	public List<Integer> getInkColors() {
		return _inkColors;
	}

	public void setInkColors(List<Integer> colors) {
		// The list is copied, so later changes to the caller's list do not affect this style. Null
		// becomes an empty list.
		_inkColors = (colors != null) ? new ArrayList<Integer>(colors) : new ArrayList<Integer>();
	}

	public void setFillColors(List<Integer> colors) {
		_fillColors = (colors != null) ? new ArrayList<Integer>(colors) : new ArrayList<Integer>();
	}

	public int getLineColor() {
		return (_lineColor != null) ? _lineColor : Color.BLACK;
	}

	public void setLineColor(Integer color) {
		_lineColor = color;
	}

	public NtPenStyle copy() {
		return fromMap(toMap());
	}

	/** 線を引く Paint。グラデーションは bounds の左上から右下へ */
	public Paint createLinePaint(RectF bounds) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(getLineColor());
		// The gradient is used only with 2 or more ink colors and non-null bounds; otherwise the
		// single line color is used.
		if ("gradation".equals(inkType) && _inkColors.size() > 1 && bounds != null) {
			paint.setShader(gradient(_inkColors, bounds));
		}
		// Multiplies the color's own alpha by lineAlpha. For example, an opaque color with
		// lineAlpha 0.5 gives round(127.5), which is 128.
		paint.setAlpha(Math.round(255 * Color.alpha(getLineColor()) / 255f * lineAlpha));
		if (lineDash != null && lineDash.size() >= 2) {
			// & ~1 drops an odd last entry, so the dashes and gaps pair up. For example, 3 entries
			// use only the first 2.
			float[] intervals = new float[lineDash.size() & ~1];
			for (int i = 0; i < intervals.length; i++) {
				// Dash lengths scale with the stroke width, at least 1. For example, [4,2] at
				// width 3 becomes [12,6].
				intervals[i] = lineDash.get(i) * Math.max(1, lineWidth);
			}
			paint.setPathEffect(new DashPathEffect(intervals, 0));
		}
		return paint;
	}

	/** 塗りの Paint。塗らないなら null */
	public Paint createFillPaint(RectF bounds) {
		// There is no fill when the type is missing or none, or when there are no fill colors.
		if (fillType == null || "none".equals(fillType) || _fillColors.isEmpty()) {
			return null;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		// The first fill color is both the solid color and the base of the alpha below.
		paint.setColor(_fillColors.get(0));
		if ("gradation".equals(fillType) && _fillColors.size() > 1 && bounds != null) {
			paint.setShader(gradient(_fillColors, bounds));
		}
		// Same alpha rule as the line: the first color's alpha times fillAlpha.
		paint.setAlpha(Math.round(255 * Color.alpha(_fillColors.get(0)) / 255f * fillAlpha));
		return paint;
	}

	private static Shader gradient(List<Integer> colors, RectF bounds) {
		int[] c = new int[colors.size()];
		for (int i = 0; i < c.length; i++) {
			c[i] = colors.get(i);
		}
		// Null positions spread the colors evenly along the diagonal, and CLAMP repeats the end
		// colors outside it.
		return new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, c, null, Shader.TileMode.CLAMP);
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("inkType", inkType);
		map.put("lineWidth", lineWidth);
		map.put("lineAlpha", lineAlpha);
		if (lineDash != null) {
			// lineDash is stored only for dashed lines, so fromMap leaves a missing key as a solid
			// line.
			map.put("lineDash", new ArrayList<Float>(lineDash));
		}
		map.put("fillType", fillType);
		map.put("fillAlpha", fillAlpha);
		map.put("hasArrow", hasArrow);
		map.put("arrowType", arrowType);
		map.put("arrowKinds", arrowKinds);
		// Stores the resolved color, so a null line color is saved as black.
		map.put("lineColor", getLineColor());
		map.put("inkColors", new ArrayList<Integer>(_inkColors));
		map.put("fillColors", new ArrayList<Integer>(_fillColors));
		return map;
	}

	/** toMap() の Map から作る。無い項目は既定値 */
	public static NtPenStyle fromMap(Map<String, Object> map) {
		NtPenStyle style = new NtPenStyle();
		if (map == null) {
			return style;
		}
		// A value of the wrong type falls back to the default, just like a missing key.
		style.inkType = stringOr(map.get("inkType"), style.inkType);
		style.lineWidth = floatOr(map.get("lineWidth"), style.lineWidth);
		style.lineAlpha = floatOr(map.get("lineAlpha"), style.lineAlpha);
		if (map.get("lineDash") instanceof List) {
			style.lineDash = new ArrayList<Float>();
			for (Object v : (List<?>)map.get("lineDash")) {
				style.lineDash.add(CmUtils.toFloat(v));
			}
		}
		style.fillType = stringOr(map.get("fillType"), style.fillType);
		style.fillAlpha = floatOr(map.get("fillAlpha"), style.fillAlpha);
		// hasArrow has no default of its own and is whatever CmUtils.toBool returns for the stored
		// value.
		style.hasArrow = CmUtils.toBool(map.get("hasArrow"));
		style.arrowType = stringOr(map.get("arrowType"), style.arrowType);
		style.arrowKinds = stringOr(map.get("arrowKinds"), style.arrowKinds);
		// A non-numeric line color keeps the black default.
		if (map.get("lineColor") instanceof Number) {
			style._lineColor = ((Number)map.get("lineColor")).intValue();
		}
		style._inkColors = colors(map.get("inkColors"), style._inkColors);
		style._fillColors = colors(map.get("fillColors"), style._fillColors);
		return style;
	}

	private static String stringOr(Object v, String def) {
		return (v instanceof String) ? (String)v : def;
	}

	private static float floatOr(Object v, float def) {
		return (v instanceof Number) ? ((Number)v).floatValue() : def;
	}

	/**
	 * A non-list value keeps the default. Inside a list, entries that are not numbers are skipped.
	 */
	private static List<Integer> colors(Object v, List<Integer> def) {
		if (!(v instanceof List)) {
			return def;
		}
		List<Integer> list = new ArrayList<Integer>();
		for (Object c : (List<?>)v) {
			if (c instanceof Number) {
				list.add(((Number)c).intValue());
			}
		}
		return list;
	}
}
