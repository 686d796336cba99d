/*
 * A plain data holder for text-unit formatting, where a null boxed field means "not specified",
 * together with the nested LineStyle used for ruled lines and unit borders.
 */
package com.zenvitec.un.text.model;

/**
 * テキストユニットの書式 (ノートのテキスト設定と設定画面の受け渡し)。null の項目は「指定なし」。
 */
public class UnitStyles {
	/** 線の書式 (罫線・枠線)。type は "none" / "solid" / "dashed" / "dotted" */
	public static class LineStyle {
		public String type = "none";
		public float width = 1;
		/**
		 * The default is opaque black in ARGB.
		 */
		public int color = 0xff000000;

		public LineStyle() {
		}

		public LineStyle(String type, float width, int color) {
			this.type = type;
			this.width = width;
			this.color = color;
		}

		public boolean isVisible() {
			// A "solid" line with width 0 counts as hidden, and so does a null type.
			return type != null && !"none".equals(type) && width > 0;
		}
	}

	public String fontFamilyName = null;
	/** 文字の大きさ (pt) */
	public Float fontSize = null;
	/** 行の高さ (文字の大きさに対する倍率) */
	public Float lineHeight = null;
	public Integer charColor = null;
	/** 背景色 (アルファ込み) */
	public Integer bgColor = null;
	public LineStyle ruledLineStyle = null;
	public LineStyle unitBorderStyle = null;

	public UnitStyles() {
	}
}
