package com.zenvitec.cm;

/**
 * 色 (ARGB int) のユーティリティ
 */
public class ColorUtils {
	/**
	 * color の RGB はそのままで、アルファを alpha (0-255) に置き換える。
	 */
	public static int colorWithAlpha(int color, int alpha) {
		// Alpha is masked to its low byte, so 256 becomes 0 and -1 becomes 255.
		return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}
}
