/*
 * Mutable pair of float width and height held in public fields.
 */
package com.zenvitec.cm;

/**
 * 幅と高さ (float)
 */
public class SizeF {
	public float width;
	public float height;

	public SizeF(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
