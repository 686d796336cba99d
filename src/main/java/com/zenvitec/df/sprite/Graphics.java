/*
 * Records drawing commands for one sprite and replays them in recording order whenever the sprite
 * paints. Shape methods copy the current line colour, line width and fill colour into Paint
 * objects at call time, so later setter calls affect only later shapes. Every add or clear
 * invalidates the owning sprite, which carries the request up to the Viewport. The copy-on-write
 * list lets painting iterate while another thread records or clears.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * スプライトの描画内容: 描画命令の一覧を持ち、描くたびにそれを順に再生する。
 * 図形は、その時点の線・塗りの設定で記録する (null の設定は描かない)。
 */
public class Graphics {
	/** 描画命令。スプライトの座標系の Canvas に描く */
	public static abstract class Instruction {
		public abstract void paint(Canvas canvas);
	}

	/** 図形 (パス) を塗って線を引く */
	private static class ShapeInstruction extends Instruction {
		private final Path _path;
		private final Paint _fill;
		private final Paint _line;

		ShapeInstruction(Path path, PaintSolid fill, PaintSolid line, float lineWidth) {
			_path = path;
			// Fill paints ignore stroke width, so zero is passed.
			_fill = fill != null ? newPaint(fill.getColor(), Paint.Style.FILL, 0) : null;
			_line = line != null ? newPaint(line.getColor(), Paint.Style.STROKE, lineWidth) : null;
		}

		private static Paint newPaint(int color, Paint.Style style, float width) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			paint.setStyle(style);
			paint.setStrokeWidth(width);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			return paint;
		}

		@Override
		public void paint(Canvas canvas) {
			// Fill is drawn first so the outline is stroked on top of it.
			if (_fill != null) {
				canvas.drawPath(_path, _fill);
			}
			if (_line != null) {
				canvas.drawPath(_path, _line);
			}
		}
	}

	private static class BitmapInstruction extends Instruction {
		private final Bitmap _bitmap;
		private final RectF _dst;
		private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		BitmapInstruction(Bitmap bitmap, RectF dst) {
			_bitmap = bitmap;
			_dst = dst;
		}

		@Override
		public void paint(Canvas canvas) {
			// A null source rectangle takes the whole bitmap, scaled with filtering into the
			// destination.
			canvas.drawBitmap(_bitmap, null, _dst, _paint);
		}
	}

	private final Sprite _owner;
	private final List<Instruction> _instructions = new CopyOnWriteArrayList<Instruction>();
	/**
	 * Defaults are black lines one unit wide and no fill.
	 */
	private PaintSolid _linePaint = PaintSolid.BLACK;
	private float _lineWidth = 1;
	private PaintSolid _fillPaint = null;

	Graphics(Sprite owner) {
		_owner = owner;
	}

	/** 線の色 (null なら線を引かない) */
	public void setLinePaint(PaintSolid paint) {
		_linePaint = paint;
	}

	public void setLineWidth(float width) {
		_lineWidth = width;
	}

	/** 塗りの色 (null なら塗らない) */
	public void setFillPaint(PaintSolid paint) {
		_fillPaint = paint;
	}

	public void drawRect(float x, float y, float width, float height) {
		Path path = new Path();
		// Width and height become the opposite corner: (10, 20, 30, 40) spans x 10..40 and y
		// 20..60.
		path.addRect(x, y, x + width, y + height, Path.Direction.CW);
		drawPath(path);
	}

	/** 線分 (塗りはしない) */
	public void drawLine(float x1, float y1, float x2, float y2) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		// Lines never use the fill colour, only the current line colour and width.
		addInstruction(new ShapeInstruction(path, null, _linePaint, _lineWidth));
	}

	/** path は写して記録する */
	public void drawPath(Path path) {
		// The copy keeps later edits to the caller's Path out of the recorded shape.
		addInstruction(new ShapeInstruction(new Path(path), _fillPaint, _linePaint, _lineWidth));
	}

	public void drawBitmap(Bitmap bitmap, float x, float y, float width, float height) {
		addInstruction(new BitmapInstruction(bitmap, new RectF(x, y, x + width, y + height)));
	}

	public void addInstruction(Instruction instruction) {
		_instructions.add(instruction);
		// Invalidation climbs the sprite tree, so this only repaints once the owner is attached
		// under a Stage.
		_owner.invalidate();
	}

	/** 命令をすべて消す */
	public void clear() {
		_instructions.clear();
		_owner.invalidate();
	}

	void paint(Canvas canvas) {
		for (Instruction instruction : _instructions) {
			instruction.paint(canvas);
		}
	}
}
