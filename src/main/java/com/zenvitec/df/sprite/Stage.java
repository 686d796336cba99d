package com.zenvitec.df.sprite;

import android.graphics.PointF;

/**
 * スプライトの木のルート。Viewport が持ち、倍率がズーム。
 * ステージ座標 = スプライト座標 (ステージの子の座標) × 倍率。
 * 大きさ (width/height) は内容の大きさ (スプライト座標) で、スクロールの範囲になる。
 */
public class Stage extends Sprite {
	private final Viewport _viewport;

	Stage(Viewport viewport) {
		_viewport = viewport;
	}

	public PointF stageToSprite(PointF point) {
		// Inverse of translate-then-scale: with x 0 and scale 2, stage (40, 10) is sprite (20, 5).
		return new PointF((point.x - getX()) / getScaleX(), (point.y - getY()) / getScaleY());
	}

	@Override
	public void invalidate() {
		if (_viewport != null) {
			_viewport.requestPaint();
		}
	}
}
