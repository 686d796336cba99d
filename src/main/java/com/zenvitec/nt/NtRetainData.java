/*
 * Holds objects by string key in a map whose every access is synchronized on the instance, so set,
 * get and clear can be called from different threads.
 */
package com.zenvitec.nt;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity の作り直しをまたいで持つオブジェクト (ビューやドキュメントエディタ)。
 * NtEditorWindowController が持つ。メモリ上だけに持ち、直列化はしない。
 */
public class NtRetainData {
	private final Map<String, Object> _data = new HashMap<String, Object>();

	public NtRetainData() {
	}

	public synchronized void set(String key, Object value) {
		_data.put(key, value);
	}

	/** 無ければ null */
	public synchronized Object get(String key) {
		return _data.get(key);
	}

	public synchronized void clear() {
		_data.clear();
	}
}
