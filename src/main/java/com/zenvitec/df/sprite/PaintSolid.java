/*
 * Immutable ARGB colour that Graphics uses for lines and fills, with shared white and black
 * instances.
 */
package com.zenvitec.df.sprite;

import android.graphics.Color;

/**
 * 単色の塗り・線の色。
 */
public class PaintSolid {
	public static final PaintSolid WHITE = new PaintSolid(Color.WHITE);
	public static final PaintSolid BLACK = new PaintSolid(Color.BLACK);

	private final int _color;

	/** @param color ARGB */
	public PaintSolid(int color) {
		_color = color;
	}

	public int getColor() {
		return _color;
	}
}
