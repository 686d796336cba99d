/*
 * Reads and writes user settings in a private SharedPreferences file. Scalars are stored natively,
 * while a Map or List is stored as JSON text behind a "{map}" or "{list}" prefix, and getMapValue
 * and getListValue parse only values that carry their own prefix. Every setValue or removeValue
 * commits synchronously and then calls the listeners registered for that key. initialize must run
 * before getInstance returns anything other than null.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.noteanytime.NoteAnytimeApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * ユーザー設定 (SharedPreferences に保存する)。
 * Map と List は JSON 文字列として保存する。
 */
public class NtUserDefaults {
	private static final String PREFS_NAME = "NtUserDefaults";
	/**
	 * These prefixes mark JSON-encoded strings, so a plain string value is never parsed as a map
	 * or list.
	 */
	private static final String MAP_PREFIX = "{map}";
	private static final String LIST_PREFIX = "{list}";

	private static NtUserDefaults _instance = null;

	private final Context _context;
	private final SharedPreferences _storage;
	/**
	 * Change listeners for each key, guarded by synchronizing on this map.
	 */
	private final Map<String, List<ICmEventHandler<NtUserDefaults>>> _listeners = new HashMap<String, List<ICmEventHandler<NtUserDefaults>>>();

	private NtUserDefaults(Context context) {
		_context = context;
		_storage = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized void initialize(NoteAnytimeApplication app) {
		// アプリケーションが作り直されたら (テストなど) その保存先に付け替える
		if (_instance == null || _instance._context != app) {
			_instance = new NtUserDefaults(app);
		}
	}

	public static NtUserDefaults getInstance() {
		return _instance;
	}

	public SharedPreferences getStorage() {
		return _storage;
	}

	public boolean getBoolValue(String key, boolean defValue) {
		// If the stored value has a different type, the default is returned. For example, an int
		// stored under a boolean key reads as defValue.
		Object v = _storage.getAll().get(key);
		return (v instanceof Boolean) ? (Boolean)v : defValue;
	}

	public int getIntValue(String key, int defValue) {
		Object v = _storage.getAll().get(key);
		// Any stored number is accepted, so a stored float or long is truncated by intValue.
		return (v instanceof Number) ? ((Number)v).intValue() : defValue;
	}

	public int getIntValue(String key, NtUserDefaultsConstants.DefValues defValue) {
		return getIntValue(key, defValue.intValue());
	}

	public float getFloatValue(String key, float defValue) {
		Object v = _storage.getAll().get(key);
		return (v instanceof Number) ? ((Number)v).floatValue() : defValue;
	}

	public String getStringValue(String key) {
		return getStringValue(key, null);
	}

	public String getStringValue(String key, String defValue) {
		Object v = _storage.getAll().get(key);
		return (v instanceof String) ? (String)v : defValue;
	}

	/** 保存されていなければ null */
	public Object getListValue(String key) {
		String s = getStringValue(key, null);
		// A missing value, or a string without the list prefix, reads as null.
		if (s == null || !s.startsWith(LIST_PREFIX)) {
			return null;
		}
		try {
			// リストは {"list": [...]} として保存してある
			return CmJson.createMapFromJson(new JSONObject(s.substring(LIST_PREFIX.length()))).get("list");
		} catch (JSONException e) {
			return null;
		}
	}

	/** 保存されていなければ null */
	@SuppressWarnings("rawtypes")
	public Map getMapValue(String key) {
		String s = getStringValue(key, null);
		if (s == null || !s.startsWith(MAP_PREFIX)) {
			return null;
		}
		try {
			return CmJson.createMapFromJson(new JSONObject(s.substring(MAP_PREFIX.length())));
		} catch (JSONException e) {
			return null;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setValue(String key, Object value) {
		SharedPreferences.Editor editor = _storage.edit();
		// Setting null removes the key, and listeners are still told.
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean)value);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			editor.putInt(key, ((Number)value).intValue());
		} else if (value instanceof Long) {
			editor.putLong(key, (Long)value);
		} else if (value instanceof Number) {
			editor.putFloat(key, ((Number)value).floatValue());
		} else if (value instanceof Map || value instanceof List) {
			try {
				editor.putString(key, (value instanceof Map)
						? MAP_PREFIX + CmJson.createJsonFromMap((Map)value)
						: LIST_PREFIX + CmJson.createJsonFromMap(Collections.singletonMap("list", value)));
			} catch (JSONException e) {
				// If encoding fails, nothing is committed and no listener is called.
				CmLog.error(e, "NtUserDefaults.setValue: " + key);
				return;
			}
		} else {
			// Any other object is stored as its toString text, so it reads back only as a String.
			editor.putString(key, value.toString());
		}
		// commit writes synchronously before the listeners run.
		editor.commit();
		fireChanged(key);
	}

	public void removeValue(String key) {
		_storage.edit().remove(key).commit();
		// Listeners fire even when the key was not stored.
		fireChanged(key);
	}

	public void addOnChangeListener(String key, ICmEventHandler<NtUserDefaults> handler) {
		synchronized (_listeners) {
			List<ICmEventHandler<NtUserDefaults>> list = _listeners.get(key);
			if (list == null) {
				list = new LinkedList<ICmEventHandler<NtUserDefaults>>();
				_listeners.put(key, list);
			}
			list.add(handler);
		}
	}

	public void removeOnChangeListener(String key, ICmEventHandler<NtUserDefaults> handler) {
		synchronized (_listeners) {
			List<ICmEventHandler<NtUserDefaults>> list = _listeners.get(key);
			if (list != null) {
				list.remove(handler);
			}
		}
	}

	private void fireChanged(String key) {
		List<ICmEventHandler<NtUserDefaults>> list;
		synchronized (_listeners) {
			list = _listeners.get(key);
			if (list == null) {
				return;
			}
			// Handlers run on a copy taken under the lock, so a handler can add or remove
			// listeners without breaking this loop, and handlers run outside the lock.
			list = new ArrayList<ICmEventHandler<NtUserDefaults>>(list);
		}
		for (ICmEventHandler<NtUserDefaults> handler : list) {
			handler.invoke(this);
		}
	}
}
