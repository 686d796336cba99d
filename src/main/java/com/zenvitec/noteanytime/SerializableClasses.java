package com.zenvitec.noteanytime;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * アプリが直列化して保存・受け渡しするクラスの登録。
 * 起動時に initialize で登録し、読み戻す側は isRegistered で確かめる。
 */
public class SerializableClasses {
	private static final Set<Class<? extends Serializable>> _classes = new LinkedHashSet<Class<? extends Serializable>>();

	public static synchronized void initialize() {
		_classes.clear();
		_classes.add(java.io.File.class);
		_classes.add(java.util.HashMap.class);
		_classes.add(java.util.ArrayList.class);
	}

	public static synchronized boolean isRegistered(Class<?> cls) {
		return _classes.contains(cls);
	}
}
