/*
 * Converts between org.json trees and plain Java collections in both directions, recursing through
 * nested objects and arrays. fromJsonValue and toJsonValue choose the conversion by type and map
 * the JSON null sentinel to Java null and back. Other values such as strings, numbers and booleans
 * pass through unchanged.
 */
package com.zenvitec.cm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON と Map / List の相互変換。
 * JSONObject は Map<String,Object>、JSONArray は List<Object>、JSON の null は null になる。
 */
public class CmJson {
	public static Map<String, Object> createMapFromJson(JSONObject json) {
		// A HashMap, so the key order of the result does not follow the JSON text.
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Nested values are converted too, so {"a":[1,null]} becomes a map whose "a" is the
			// list [1, null].
			map.put(key, fromJsonValue(json.opt(key)));
		}
		return map;
	}

	public static JSONObject createJsonFromMap(Map<String, ?> map) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			json.put(entry.getKey(), toJsonValue(entry.getValue()));
		}
		return json;
	}

	private static List<Object> createListFromJson(JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJsonValue(array.opt(i)));
		}
		return list;
	}

	private static Object fromJsonValue(Object value) {
		if (value instanceof JSONObject) {
			return createMapFromJson((JSONObject)value);
		} else if (value instanceof JSONArray) {
			return createListFromJson((JSONArray)value);
		} else if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static Object toJsonValue(Object value) throws JSONException {
		if (value == null) {
			// Null becomes JSONObject.NULL because JSONObject.put with a null value removes the
			// key instead of storing it.
			return JSONObject.NULL;
		} else if (value instanceof Map) {
			return createJsonFromMap((Map<String, ?>)value);
		} else if (value instanceof Collection) {
			// Any Collection, including a Set, becomes a JSONArray in its iteration order.
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>)value) {
				array.put(toJsonValue(item));
			}
			return array;
		}
		// Other values go to JSONObject.put as they are, and put throws JSONException for a NaN or
		// infinite number.
		return value;
	}
}
