/*
 * Opens one model store file, systemsettings.state, in the app's files directory and keeps each
 * named settings object bound to the root property of the same name. initialize must run first
 * because getInstance is null before it, and registerSettings must run before getSettings for that
 * name. The store is opened lazily on first use. ensureSaved writes changes to disk, and
 * resetAllSettings empties the root and drops the cached settings objects.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.content.Context;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * アプリ全体のシステム設定 (ペン設定など)。
 * 設定ごとに、アプリのファイル領域のストア (systemsettings.state) のルートの同名プロパティのモデルに保存する。
 * 設定の種類 (名前とクラス) は起動時に registerSettings で登録する。
 */
public class NtSystemSettings {
	private static final String FILE_NAME = "systemsettings.state";
	private static final String ROOT_KIND = "$systemsettings";

	/**
	 * Process-wide instance, set once by initialize.
	 */
	private static NtSystemSettings _instance = null;

	private final Context _context;
	private final SettingsFactory _factory = new SettingsFactory();
	private final Map<String, ISettings> _settings = new HashMap<String, ISettings>();
	/**
	 * Null until the first getSettings or resetAllSettings opens the store.
	 */
	private IModelManager _modelManager = null;

	private NtSystemSettings(Context context) {
		_context = context;
	}

	/** 最初の呼び出しでインスタンスを作る。2 回目以降は何もしない */
	public static synchronized void initialize(Activity activity) {
		if (_instance == null) {
			// The application context is kept rather than the activity, so the instance outlives
			// the activity that created it.
			_instance = new NtSystemSettings(activity.getApplicationContext());
		}
	}

	/** initialize の前は null */
	public static synchronized NtSystemSettings getInstance() {
		return _instance;
	}

	public synchronized void registerSettings(String settingsName, Class<? extends ISettings> settingsClass) {
		_factory.register(settingsName, settingsClass);
	}

	/** ストアを開く (無い・壊れていれば作り直す) */
	private IModelManager modelManager() {
		if (_modelManager == null) {
			File file = new File(_context.getFilesDir(), FILE_NAME);
			// A store that cannot be restored is replaced by a new empty one of kind ROOT_KIND.
			_modelManager = ModelManagerFactory.restoreModelManager(file);
			if (_modelManager == null) {
				_modelManager = ModelManagerFactory.newModelManager(file, ROOT_KIND);
			}
		}
		return _modelManager;
	}

	/** settingsName の設定。登録の無い名前なら null */
	public synchronized ISettings getSettings(String settingsName) {
		// Settings objects are cached, so each name is created and bound only once until
		// resetAllSettings.
		ISettings settings = _settings.get(settingsName);
		if (settings == null) {
			settings = _factory.createSettings(settingsName);
			IModelManager modelManager = modelManager();
			// For a name with no registration, nothing is cached, so a later call tries again.
			if (settings == null || modelManager == null) {
				return null;
			}
			IModel root = modelManager.getRootModel();
			// The child model's kind is the settings name itself, and it is created only when the
			// root lacks that property.
			if (root.getPropertyAsModel(settingsName) == null) {
				root.setProperty(settingsName, modelManager.createModel(settingsName));
			}
			settings.bindModel(root.getPropertyAsModel(settingsName));
			_settings.put(settingsName, settings);
		}
		return settings;
	}

	/** 変更をファイルに書く */
	public synchronized void ensureSaved(ModelManagerSaveContext context) {
		// If no settings were ever fetched, the store was never opened and there is nothing to
		// write.
		if (_modelManager != null) {
			_modelManager.ensureSavedToStateData(context);
		}
	}

	/** どの設定からも参照されなくなった添付を捨てる */
	public synchronized void cleanup(ModelManagerCleanupContext context) {
		if (_modelManager != null) {
			_modelManager.cleanup(context);
		}
	}

	/** すべての設定を消して既定に戻す (次の getSettings から既定の値) */
	public synchronized void resetAllSettings() {
		IModelManager modelManager = modelManager();
		if (modelManager == null) {
			return;
		}
		IModel root = modelManager.getRootModel();
		// This removes every settings model, including those of names not fetched in this run.
		for (String name : root.getPropertyNames()) {
			root.deleteProperty(name);
		}
		// Clearing the cache makes the next getSettings create a new instance bound to a new empty
		// model.
		_settings.clear();
		// The reset is written to disk at once instead of waiting for ensureSaved.
		modelManager.ensureSavedToStateData(new ModelManagerSaveContext());
		CmLog.info("NtSystemSettings: all settings reset.");
	}
}
