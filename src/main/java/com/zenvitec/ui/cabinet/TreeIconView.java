/*
 * Draws the normal ImageView image, then, when the count is above zero, a filled circle at the
 * top-right corner with the count centred in it. setNoteCount redraws only when the value changes.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * フォルダツリーのアイコン。数 (ゴミ箱に入ったノートの数) が 1 以上なら右上に丸い印で出す。
 */
public class TreeIconView extends ImageView {

	private int _noteCount;
	private final Paint _badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TreeIconView(Context context) {
		this(context, null);
	}

	public TreeIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_badgePaint.setColor(0xFFD32F2F);
		_textPaint.setColor(0xFFFFFFFF);
		_textPaint.setTextAlign(Paint.Align.CENTER);
		_textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void setNoteCount(int count) {
		if (_noteCount != count) {
			_noteCount = count;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_noteCount > 0) {
			// The radius is a quarter of the shorter side. For a 48×48 view, r = 12, so the centre
			// is at (36, 12) and the circle touches the top and right edges.
			float r = Math.min(getWidth(), getHeight()) / 4f;
			float cx = getWidth() - r;
			float cy = r;
			canvas.drawCircle(cx, cy, r, _badgePaint);
			_textPaint.setTextSize(r * 1.3f);
			String text = (_noteCount > 99) ? "99+" : String.valueOf(_noteCount);
			// Moves the baseline by half of ascent+descent to centre the text vertically on cy.
			// Counts over 99 are shown as "99+".
			canvas.drawText(text, cx, cy - (_textPaint.ascent() + _textPaint.descent()) / 2, _textPaint);
		}
	}
}
