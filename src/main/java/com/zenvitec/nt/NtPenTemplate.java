/*
 * Pairs a pen ID with its default NtPenStyle and converts both to and from a plain map under the
 * keys "id" and "style", with the style nested as its own map.
 */
package com.zenvitec.nt;

import com.zenvitec.nt.share.NtPenStyle;

import java.util.HashMap;
import java.util.Map;

/**
 * ペンのテンプレート (ID と既定の書式)。NtSystemPenSettings が持つ。
 */
public class NtPenTemplate {
	private final String _id;
	private final NtPenStyle _defaultStyle;

	public NtPenTemplate(String id, NtPenStyle defaultStyle) {
		_id = id;
		_defaultStyle = defaultStyle;
	}

	public String getId() {
		return _id;
	}

	/** 既定の書式の写し (呼び出し側が書き換えてよい) */
	public NtPenStyle getDefaultStyle() {
		return _defaultStyle.copy();
	}

	Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", _id);
		map.put("style", _defaultStyle.toMap());
		return map;
	}

	/**
	 * Returns null, rather than throwing, when either key is missing or holds the wrong type, so
	 * callers must check the result.
	 */
	@SuppressWarnings("unchecked")
	static NtPenTemplate fromMap(Map<String, Object> map) {
		Object id = map.get("id");
		Object style = map.get("style");
		if (!(id instanceof String) || !(style instanceof Map)) {
			return null;
		}
		return new NtPenTemplate((String)id, NtPenStyle.fromMap((Map<String, Object>)style));
	}
}
