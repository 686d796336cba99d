/*
 * Keeps the current pen style and tool in NtUserDefaults, along with a color history for each ink
 * type, newest first. Setting a pen style also puts its line color at the front of the history for
 * its ink type.
 */
package com.zenvitec.nt;

import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描くときのペン: 今の書式、ツール (ペン・消しゴム・選択)、色の履歴。NtUserDefaults に保存する。
 * ツール選択 (パレット) が設定し、描画ユニットが読む。
 */
public class NtInkManager {
	/** ツール (NtDocument.ToolMode と同じ値) */
	public static final int TOOL_PEN = 1;
	public static final int TOOL_ERASER = 2;
	public static final int TOOL_SELECT = 3;

	/** 色の履歴の長さ */
	static final int COLOR_HISTORY_MAX = 10;

	private static final String KEY_PEN_STYLE = "CurrentPenStyle";
	private static final String KEY_TOOL = "CurrentDrawTool";

	private NtInkManager() {
	}

	/** 今のペンの書式 (写し)。未設定なら標準ペン */
	@SuppressWarnings("unchecked")
	public static NtPenStyle getCurrentPenStyle() {
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// When user defaults are not available, or no style has been saved, a default NtPenStyle
		// is returned.
		Map<String, Object> map = (ud != null) ? (Map<String, Object>)ud.getMapValue(KEY_PEN_STYLE) : null;
		return (map != null) ? NtPenStyle.fromMap(map) : new NtPenStyle();
	}

	/** ペンの書式を変える。線の色は色の履歴の先頭に入る */
	public static void setCurrentPenStyle(NtPenStyle style) {
		NtUserDefaults.getInstance().setValue(KEY_PEN_STYLE, style.toMap());
		List<Integer> colors = new ArrayList<Integer>();
		colors.add(style.getLineColor());
		// Gradation ink and every other ink type keep separate histories under different keys.
		saveColorHistory(colors, "gradation".equals(style.inkType) ? "SetPenColorHistoryGradation" : "SetPenColorHistoryStandard");
	}

	public static int getTool() {
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// The pen tool is returned when no value is stored or user defaults are not available.
		return (ud != null) ? ud.getIntValue(KEY_TOOL, TOOL_PEN) : TOOL_PEN;
	}

	public static void setTool(int tool) {
		NtUserDefaults.getInstance().setValue(KEY_TOOL, tool);
	}

	/**
	 * colors を履歴 key の先頭に入れる (重なる色は前から除き、COLOR_HISTORY_MAX 色まで)。
	 */
	public static void saveColorHistory(List<Integer> colors, String key) {
		// Example: colors [R] with a stored history [B, R, G] gives [R, B, G]. If the result has
		// 11 colors, the last (oldest) one is dropped.
		List<Integer> history = new ArrayList<Integer>(colors);
		for (Integer c : getColorHistory(key)) {
			if (!history.contains(c)) {
				history.add(c);
			}
		}
		while (history.size() > COLOR_HISTORY_MAX) {
			history.remove(history.size() - 1);
		}
		NtUserDefaults.getInstance().setValue(key, history);
	}

	/** 履歴 key の色 (新しい順)。無ければ空 */
	public static List<Integer> getColorHistory(String key) {
		List<Integer> colors = new ArrayList<Integer>();
		Object list = NtUserDefaults.getInstance().getListValue(key);
		if (list instanceof List) {
			for (Object c : (List<?>)list) {
				// Entries that are not numbers are skipped.
				if (c instanceof Number) {
					colors.add(((Number)c).intValue());
				}
			}
		}
		return colors;
	}
}
