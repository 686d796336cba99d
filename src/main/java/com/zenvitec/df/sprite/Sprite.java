/*
 * Node of the drawing tree. Parent links carry invalidate up to the Stage, which turns it into a
 * Viewport repaint. Paint walks down the tree, applying each node's translation and scale. Every
 * setter invalidates, so property changes trigger repaints without extra calls. A sprite not
 * attached under a Stage repaints nothing.
 */
package com.zenvitec.df.sprite;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 描画の木のノード: 親の座標系での位置・倍率、大きさ、描画内容 (Graphics)、子スプライト。
 * 描くときは自分の Graphics、続いて子を追加順に重ねる。
 */
public class Sprite {
	private float _x = 0;
	private float _y = 0;
	private float _width = 0;
	private float _height = 0;
	private float _scaleX = 1;
	private float _scaleY = 1;
	private Sprite _parent = null;
	private final List<Sprite> _children = new CopyOnWriteArrayList<Sprite>();
	private Graphics _graphics = null;

	public Sprite() {
	}

	public float getX() {
		return _x;
	}

	public void setX(float x) {
		_x = x;
		invalidate();
	}

	public float getY() {
		return _y;
	}

	public void setY(float y) {
		_y = y;
		invalidate();
	}

	public float getWidth() {
		return _width;
	}

	public void setWidth(float width) {
		_width = width;
		invalidate();
	}

	public float getHeight() {
		return _height;
	}

	public void setHeight(float height) {
		_height = height;
		invalidate();
	}

	public float getScaleX() {
		return _scaleX;
	}

	public float getScaleY() {
		return _scaleY;
	}

	public void setScale(float scaleX, float scaleY) {
		_scaleX = scaleX;
		_scaleY = scaleY;
		invalidate();
	}

	/**
	 * Created lazily on first use; paint skips sprites that never asked for one.
	 */
	public synchronized Graphics getGraphics() {
		if (_graphics == null) {
			_graphics = new Graphics(this);
		}
		return _graphics;
	}

	/** 子を一番上に加える (他の親にあればそこから外す) */
	public void addChild(Sprite child) {
		// This also runs when the old parent is this sprite, so adding a child again moves it to
		// the top.
		if (child._parent != null) {
			child._parent.removeChild(child);
		}
		child._parent = this;
		_children.add(child);
		invalidate();
	}

	public void removeChild(Sprite child) {
		// Only a child actually held here has its parent cleared.
		if (_children.remove(child)) {
			child._parent = null;
			invalidate();
		}
	}

	public List<Sprite> getChildren() {
		return new ArrayList<Sprite>(_children);
	}

	/** 描き直しを求める (Stage まで上がって Viewport に届く) */
	public void invalidate() {
		Sprite parent = _parent;
		if (parent != null) {
			parent.invalidate();
		}
	}

	/** 親の座標系の canvas に描く */
	public void paint(Canvas canvas) {
		int save = canvas.save();
		// Translating before scaling keeps the position in parent units: with x 10 and scale 2, a
		// point (5, 0) in this sprite lands at parent (20, 0).
		canvas.translate(_x, _y);
		canvas.scale(_scaleX, _scaleY);
		Graphics graphics = _graphics;
		if (graphics != null) {
			graphics.paint(canvas);
		}
		for (Sprite child : _children) {
			child.paint(canvas);
		}
		// Restoring to the saved count undoes this sprite's transforms before its siblings paint.
		canvas.restoreToCount(save);
	}
}
