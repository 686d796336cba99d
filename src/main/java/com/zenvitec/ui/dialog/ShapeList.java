/*
 * Places a shape on the page with a chosen line color, width and fill. onCreateDialog restores the
 * last choices into the radio groups and slider from the Shape* user defaults, or from the width
 * of a given style, and fills a grid with the shapes. A tap on a shape runs putShape, which builds
 * the pen style from the controls, writes it back to the defaults so the next opening starts from
 * it, and sends the add-shape command with the shape key and style. The dialog closes only after
 * the command is sent. The done button is hidden, so a shape tap is the only way to finish with a
 * result.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;

import com.zenvitec.cm.CmContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.common.UiRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 図形を選んでページに置く。線の色・太さと塗りを選び、図形を押すと
 * その書式をユーザー設定 (Shape*) に残して CMD_INTERNAL_ADD_SHAPE_UNIT を送る
 * (ExtData "shapeType": 図形の種類、"penStyle": 書式)。
 */
public class ShapeList extends UiDialog {

	/**
	 * These three arrays are parallel by index: position 2 gives the rectangle's key, icon and
	 * name.
	 */
	static final String[] SHAPES = { "line", "arrow", "rectangle", "ellipse", "triangle" };
	static final int[] SHAPE_ICONS = {
		R.drawable.shape_line, R.drawable.shape_arrow, R.drawable.shape_rectangle, R.drawable.shape_ellipse, R.drawable.shape_triangle
	};
	static final int[] SHAPE_NAMES = {
		R.string.Shape_Line, R.string.Shape_Arrow, R.string.Shape_Rectangle, R.string.Shape_Ellipse, R.string.Shape_Triangle
	};
	/**
	 * Indexed by the line-color radio buttons.
	 */
	static final int[] LINE_COLORS = { 0xFF007AFF, 0xFF000000, 0xFFFF3B30, 0xFF4CD964 };
	/** 塗り: 先頭は「塗らない」 */
	static final int[] FILL_COLORS = { 0, 0xFFC3FFFF, 0xFFFFF3B0, 0xFFFFD1DC };

	/**
	 * When set, this style object is changed in place and sent; otherwise a new one is built for
	 * each shape.
	 */
	private NtPenStyle _style;
	private CmContext _cmContext;
	/**
	 * Holds the saved line color until a palette button is pressed; stays null when nothing was
	 * saved.
	 */
	private List<Integer> _lineColors;
	private float _lineWidth = 1f;
	private Dialog _dlg;

	public ShapeList() {
	}

	public ShapeList(NtPenStyle style) {
		_style = style;
	}

	public void setCmContext(CmContext context) {
		_cmContext = context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_shape_list;
		mTitleId = R.string.Shape_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		_dlg = dlg;
		dlg.findViewById(R.id.ui_dialog_done).setVisibility(View.INVISIBLE);

		NtUserDefaults defaults = NtUserDefaults.getInstance();
		Integer savedLine = firstColor(defaults.getListValue("ShapeLineColors"));
		if (savedLine != null) {
			_lineColors = new ArrayList<Integer>();
			_lineColors.add(savedLine);
		}
		// A style given to the constructor wins over the saved width.
		_lineWidth = (_style != null) ? _style.lineWidth : defaults.getFloatValue("ShapeLineWidth", 1f);
		// Stays -1, with no button selected, when the saved color is not in the palette or nothing
		// was saved; putShape then keeps the saved color.
		int ci = -1;
		for (int i = 0; i < LINE_COLORS.length; i++) {
			if (savedLine != null && savedLine == LINE_COLORS[i]) {
				ci = i;
			}
		}
		((UiRadioGroup)dlg.findViewById(R.id.shape_line_color)).setCurrentButtonIndex(ci);
		// A saved fill type of none ignores the saved fill color, which stays stored.
		Integer fill = "none".equals(defaults.getStringValue("ShapeFillType")) ? null : firstColor(defaults.getListValue("ShapeFillColors"));
		int fi = 0;
		// Starts at 1 because entry 0 means no fill; when nothing matches, the no-fill button
		// stays selected.
		for (int i = 1; i < FILL_COLORS.length; i++) {
			if (fill != null && fill == FILL_COLORS[i]) {
				fi = i;
			}
		}
		((UiRadioGroup)dlg.findViewById(R.id.shape_fill_color)).setCurrentButtonIndex(fi);
		SeekBar width = (SeekBar)dlg.findViewById(R.id.shape_line_width);
		width.setMax(19);
		// Slider steps 0 to 19 mean widths 1 to 20: a width of 3.6 rounds to 4 and sets step 3;
		// widths outside that range are clamped.
		width.setProgress(Math.max(0, Math.min(19, Math.round(_lineWidth) - 1)));

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < SHAPES.length; i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("icon", SHAPE_ICONS[i]);
			row.put("name", getString(SHAPE_NAMES[i]));
			rows.add(row);
		}
		GridView grid = (GridView)dlg.findViewById(R.id.shape_grid);
		grid.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.shape_list_item,
				new String[] { "icon", "name" }, new int[] { R.id.shape_item_icon, R.id.shape_item_name }));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				putShape(SHAPES[position]);
				// The shape command is sent before the dialog closes.
				onDone(view);
			}
		});
		return dlg;
	}

	// 保存された色の並びの先頭 (なければ null)
	private static Integer firstColor(Object list) {
		// Anything but a non-empty list whose first item is a number gives null.
		if (list instanceof List && !((List<?>)list).isEmpty() && ((List<?>)list).get(0) instanceof Number) {
			return ((Number)((List<?>)list).get(0)).intValue();
		}
		return null;
	}

	// 選んだ書式で図形を置き、書式を次回の既定にする
	private void putShape(String shape) {
		int ci = ((UiRadioGroup)_dlg.findViewById(R.id.shape_line_color)).getCurrentButtonIndex();
		// A pressed palette button wins, then the saved color, and the first palette entry is the
		// last fallback.
		if (ci >= 0) {
			_lineColors = new ArrayList<Integer>();
			_lineColors.add(LINE_COLORS[ci]);
		} else if (_lineColors == null) {
			_lineColors = new ArrayList<Integer>();
			_lineColors.add(LINE_COLORS[0]);
		}
		// Step 3 becomes width 4, so the width is always a whole number from 1 to 20.
		_lineWidth = 1 + ((SeekBar)_dlg.findViewById(R.id.shape_line_width)).getProgress();
		int fi = Math.max(0, ((UiRadioGroup)_dlg.findViewById(R.id.shape_fill_color)).getCurrentButtonIndex());
		List<Integer> fillColors = new ArrayList<Integer>();
		// An empty fill list goes with fill type none.
		if (fi > 0) {
			fillColors.add(FILL_COLORS[fi]);
		}
		// Only the arrow shape gets an arrow, placed at the end.
		boolean arrow = "arrow".equals(shape);

		NtPenStyle style = (_style != null) ? _style : new NtPenStyle();
		style.setInkColors(_lineColors);
		style.setLineColor(_lineColors.get(0));
		style.inkType = "standard";
		style.lineWidth = _lineWidth;
		style.fillType = (fi > 0) ? "standard" : "none";
		style.setFillColors(fillColors);
		style.hasArrow = arrow;
		style.arrowType = arrow ? "end" : "none";
		style.arrowKinds = "default";

		NtUserDefaults defaults = NtUserDefaults.getInstance();
		defaults.setValue("ShapeLineColors", _lineColors);
		// The alpha values come from the style as they are; this dialog has no control for them.
		defaults.setValue("ShapeLineAlpha", style.lineAlpha);
		defaults.setValue("ShapeLineWidth", _lineWidth);
		defaults.setValue("ShapeFillType", style.fillType);
		// The fill colors are saved only when one was chosen, so choosing no fill keeps the last
		// color for next time.
		if (fi > 0) {
			defaults.setValue("ShapeFillColors", fillColors);
			defaults.setValue("ShapeFillAlpha", style.fillAlpha);
		}
		defaults.setValue("ShapeArrowType", style.arrowType);
		defaults.setValue("ShapeArrowKinds", style.arrowKinds);

		// A context from setCmContext receives the shape and style; otherwise a new one is used.
		CmContext context = (_cmContext != null) ? _cmContext : new CmContext();
		context.setExtData("shapeType", shape);
		context.setExtData("penStyle", style);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_INTERNAL_ADD_SHAPE_UNIT, context);
	}
}
