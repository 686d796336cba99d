/*
 * Converts text-unit styles to and from the CSS-like strings kept in note settings. Color parsing
 * returns null for anything it cannot read instead of throwing. Line-style parsing builds on it:
 * each token is tried as a color first, then as a width, and otherwise becomes the line type.
 * Writing goes the other way: colors lose their alpha, and an absent or invisible line is written
 * as "none".
 */
package com.zenvitec.un.text;

import android.graphics.Color;

import com.zenvitec.un.text.model.UnitStyles;

import java.util.Locale;

/**
 * テキストユニットの書式と文字列 (ノートの設定に保存する CSS 風の書き方) の変換。
 * 色は "#rrggbb" / "#rgb" / "rgb(r,g,b)" / "rgba(r,g,b,a)"、線は "solid 1px #000000" のように書く。
 */
public class DataUtil {
	private DataUtil() {
	}

	/** 読めなければ null */
	public static Integer createUIColorWithCSSColorString(String css) {
		if (css == null) {
			return null;
		}
		String s = css.trim().toLowerCase(Locale.US);
		try {
			if (s.startsWith("#") && s.length() == 4) {
				// Each short hex digit is widened by multiplying by 17, so "f" gives 255 and "8"
				// gives 136.
				int r = Integer.parseInt(s.substring(1, 2), 16) * 17;
				int g = Integer.parseInt(s.substring(2, 3), 16) * 17;
				int b = Integer.parseInt(s.substring(3, 4), 16) * 17;
				return Color.rgb(r, g, b);
			}
			if (s.startsWith("#") && s.length() == 7) {
				// Six hex digits carry no alpha, so full opacity is ORed in. For example,
				// "#336699" becomes 0xff336699.
				return 0xff000000 | Integer.parseInt(s.substring(1), 16);
			}
			if ((s.startsWith("rgb(") || s.startsWith("rgba(")) && s.endsWith(")")) {
				// The text between the parentheses is split on commas; fewer than three parts
				// counts as unreadable.
				String[] v = s.substring(s.indexOf('(') + 1, s.length() - 1).split(",");
				if (v.length < 3) {
					return null;
				}
				// Alpha is a 0–1 fraction scaled to 0–255, e.g. 0.5 rounds to 128. A bad number
				// throws NumberFormatException, which is caught below.
				int a = (v.length > 3) ? Math.round(Float.parseFloat(v[3].trim()) * 255) : 255;
				return Color.argb(a, Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	/** "#rrggbb" (アルファは書かない) */
	public static String createCSSColorStringFromUIColor(int color) {
		// Only the low 24 bits are written. For example, 0x80ff0000 is written as "#ff0000".
		return String.format(Locale.US, "#%06x", color & 0xffffff);
	}

	public static UnitStyles.LineStyle createRuledLineStyleFromString(String s) {
		return parseLineStyle(s);
	}

	public static String createRuledLineStyleString(UnitStyles.LineStyle style) {
		return lineStyleString(style);
	}

	public static UnitStyles.LineStyle createBorderStyleFromString(String s) {
		return parseLineStyle(s);
	}

	public static String createTextUnitBorderStyleString(UnitStyles.LineStyle style) {
		return lineStyleString(style);
	}

	/** "type widthpx color"。読めない項目は既定値、null は null */
	private static UnitStyles.LineStyle parseLineStyle(String s) {
		if (s == null) {
			return null;
		}
		UnitStyles.LineStyle style = new UnitStyles.LineStyle();
		// Tokens may come in any order, and a later token of the same kind overwrites an earlier
		// one.
		for (String part : s.trim().split("\\s+")) {
			Integer color = createUIColorWithCSSColorString(part);
			if (color != null) {
				style.color = color;
			} else if (part.endsWith("px")) {
				try {
					// For example, "1.5px" gives 1.5.
					style.width = Float.parseFloat(part.substring(0, part.length() - 2));
				} catch (NumberFormatException e) {
					// 既定の太さのまま
				}
			} else if (part.length() > 0) {
				style.type = part;
			}
		}
		return style;
	}

	private static String lineStyleString(UnitStyles.LineStyle style) {
		if (style == null || !style.isVisible()) {
			return "none";
		}
		// Written as "type widthpx #rrggbb", the same form parseLineStyle reads back.
		return String.format(Locale.US, "%s %spx %s", style.type, trim(style.width), createCSSColorStringFromUIColor(style.color));
	}

	private static String trim(float v) {
		// Whole widths are written without a decimal: 1.0 gives "1", while 1.5 stays "1.5".
		return (v == Math.round(v)) ? Integer.toString(Math.round(v)) : Float.toString(v);
	}
}
