/*
 * Keeps the pen templates in the bound settings model as a list of maps under "penTemplates",
 * together with the built-in version they were last merged at under "builtinVersion". bindModel
 * must be called first; until then every lookup sees only the three built-in templates.
 * updateModel writes the built-in templates over stored ones with the same ID, and
 * getPenTemplateById only fills in built-ins that are missing, so stored user templates survive
 * both.
 */
package com.zenvitec.nt;

import android.graphics.Color;

import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * システムのペン設定 (NtSystemSettings に "MMJNtSystemPenSettings" の名前で置く)。
 * ペンのテンプレートを設定のモデルのプロパティ "penTemplates" (Map の List) に持つ。
 */
public class NtSystemPenSettings implements ISettings {
	/**
	 * These IDs are the keys of the template map, and a stored template with one of these IDs is
	 * treated as that built-in.
	 */
	public static final String STANDARD1 = "com.zenvitec.pen.builtin.standard1";
	public static final String STANDARD2 = "com.zenvitec.pen.builtin.standard2";
	public static final String MARKER = "com.zenvitec.pen.builtin.marker";

	/** 組み込みテンプレートを変えたら上げる */
	private static final int BUILTIN_VERSION = 1;

	private IModel _model = null;

	public NtSystemPenSettings() {
	}

	@Override
	public void bindModel(IModel settingsModel) {
		_model = settingsModel;
	}

	/**
	 * モデルのテンプレートを今の組み込みテンプレートに合わせる (起動時)。
	 * 組み込みでない (ユーザーの) テンプレートは残す。
	 */
	public void updateModel() {
		// A fresh model has no "builtinVersion", reads as 0 and so is always merged; a model
		// already at the current version is left as it is.
		if (_model == null || _model.getPropertyAsInt("builtinVersion", 0) == BUILTIN_VERSION) {
			return;
		}
		Map<String, NtPenTemplate> templates = loadTemplates();
		// Built-ins replace stored entries with the same ID, and the LinkedHashMap keeps those
		// entries in their old place; built-ins not yet stored are appended after the user
		// templates.
		for (NtPenTemplate t : builtinTemplates()) {
			templates.put(t.getId(), t);
		}
		List<Object> list = new ArrayList<Object>();
		for (NtPenTemplate t : templates.values()) {
			list.add(t.toMap());
		}
		_model.setProperty("penTemplates", list);
		_model.setProperty("builtinVersion", BUILTIN_VERSION);
	}

	/** 無い ID なら標準ペン (standard1) */
	public NtPenTemplate getPenTemplateById(String penId) {
		Map<String, NtPenTemplate> templates = loadTemplates();
		// Unlike updateModel, a stored template wins here and built-ins only fill the gaps.
		for (NtPenTemplate t : builtinTemplates()) {
			if (!templates.containsKey(t.getId())) {
				templates.put(t.getId(), t);
			}
		}
		NtPenTemplate t = templates.get(penId);
		// An unknown or null penId falls back to STANDARD1, which the loop above makes sure is in
		// the map.
		return (t != null) ? t : templates.get(STANDARD1);
	}

	@SuppressWarnings("unchecked")
	private Map<String, NtPenTemplate> loadTemplates() {
		Map<String, NtPenTemplate> templates = new LinkedHashMap<String, NtPenTemplate>();
		List<Object> list = (_model != null) ? _model.getPropertyAsList("penTemplates") : null;
		if (list != null) {
			for (Object o : list) {
				// Entries that are not maps, or that fromMap turns into null, are skipped; a later
				// entry with a repeated ID replaces the earlier one.
				NtPenTemplate t = (o instanceof Map) ? NtPenTemplate.fromMap((Map<String, Object>)o) : null;
				if (t != null) {
					templates.put(t.getId(), t);
				}
			}
		}
		return templates;
	}

	private static List<NtPenTemplate> builtinTemplates() {
		NtPenStyle solid = new NtPenStyle();
		NtPenStyle dashed = new NtPenStyle();
		// The dashed pen draws 3 units and leaves a 2-unit gap.
		dashed.lineDash = new ArrayList<Float>(Arrays.asList(3f, 2f));
		NtPenStyle marker = new NtPenStyle();
		marker.lineWidth = 12;
		marker.lineAlpha = 0.4f;
		marker.setInkColors(Arrays.asList(Color.YELLOW));
		marker.setLineColor(Color.YELLOW);
		return Arrays.asList(new NtPenTemplate(STANDARD1, solid), new NtPenTemplate(STANDARD2, dashed),
			new NtPenTemplate(MARKER, marker));
	}
}
