/*
 * Maps settings names to ISettings classes and builds a fresh instance on each createSettings call
 * through the class's no-argument constructor.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 設定名から設定クラスを作る。
 */
public class SettingsFactory {
	private final Map<String, Class<? extends ISettings>> _classes = new HashMap<String, Class<? extends ISettings>>();

	public SettingsFactory() {
	}

	public void register(String settingsName, Class<? extends ISettings> settingsClass) {
		// Registering a name again replaces the earlier class.
		_classes.put(settingsName, settingsClass);
	}

	/** 登録の無い名前、作れないクラスなら null */
	public ISettings createSettings(String settingsName) {
		Class<? extends ISettings> cls = _classes.get(settingsName);
		if (cls == null) {
			return null;
		}
		try {
			// Any reflection failure, such as a missing or inaccessible no-argument constructor,
			// is logged and turned into null.
			return cls.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			CmLog.error(ex, "SettingsFactory: cannot create " + cls.getName());
			return null;
		}
	}
}
