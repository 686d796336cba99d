/*
 * Draws a fixed-size menu row with the version label on the left and the product version, plus a
 * Kigyo label, right-aligned. The constructor measures both strings once to fix the width; the
 * height is 40dp. onMeasure reports that size whatever the parent asks, onLayout stores the given
 * bounds in _realrect, and onDraw positions the text from that rectangle.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

public class UiMenuVersionView extends View {

	static int M_L = 12; //dp
	static int M_R = 12; //dp
	/**
	 * Gap between the two texts; it only widens the measured width and plays no part in drawing.
	 */
	static int S_M = 4; //dp
	Context _context;
	private Rect _realrect = new Rect();
	String _label = CmUtils.loadString(R.string.SystemOption_Version);
	String _version = CmUtils.getProductVersion();
	float _labelH;
	float _versionH;
	float _offset;
	Paint _paint;
	Paint _paintForVersion;
	private int _layoutheight;
	private int _layoutwidth;
	
	public UiMenuVersionView(Context context) {
		super(context);
		//#Kigyo
		String label = CmUtils.loadString(R.string.VersionInfo_label_Kigyo);
		// The suffix is appended before the width is measured, so the measured width includes it.
		_version = _version + " " + label;
		
		_labelH = CmUtils.dipToPx(15);
		_versionH = CmUtils.dipToPx(12);
		_offset = CmUtils.dipToPx(8);
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		_paint.setAntiAlias(true);
		_paint.setColor(Color.BLACK);
		_paint.setTextSize(_labelH);
		_paintForVersion = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		_paintForVersion.setAntiAlias(true);
		_paintForVersion.setColor(Color.BLACK);
		_paintForVersion .setTextSize(_versionH);
		_layoutheight = (int) CmUtils.dipToPx(40);
		// Margins total 28dp plus both text widths; with 60px and 90px text at density 1 the width
		// is 178px.
		_layoutwidth = (int) (CmUtils.dipToPx(M_L + M_R + S_M) + _paint.measureText(_label) + _paintForVersion.measureText(_version));
	}
	@Override
	protected void onDraw(Canvas canvas) {
		float x = 0, y = 0;
		x = CmUtils.dipToPx(M_L);
		// The baseline at (height + text size) / 2 roughly centres the text; a 40px height and
		// 15px text give 27.5.
		y = (_realrect.height() + _labelH )/ 2;
		canvas.drawText(_label, x, y, _paint);

		y = (_realrect.height() + _versionH )/ 2;
		// Right-aligns the version text M_R dip from the right edge.
		x = _realrect.right - _paintForVersion.measureText(_version) - CmUtils.dipToPx(M_R);
		canvas.drawText(_version, x, y, _paintForVersion);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Parent constraints are ignored, so the row never shrinks below its text.
		setMeasuredDimension(_layoutwidth, _layoutheight);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		_realrect.left = 0;
		_realrect.top = 0;
		// Stored in local coordinates, so the rectangle's origin is always 0,0.
		_realrect.right = right - left;
		_realrect.bottom = bottom - top;
	}
}
