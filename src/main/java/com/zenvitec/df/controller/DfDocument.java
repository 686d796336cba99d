/*
 * Owns one open document: the model store, the controller tree rooted at a DfNoteController,
 * settings objects by name, and the undo grouping for edits. init must run first. It stores the
 * collaborators and builds the controller tree from the root model. bindToWindow makes this
 * instance the window document, and each new EditContext records against whichever document is
 * bound at that moment. destroy tears down the controllers, unbinds the document if it is still
 * bound, and drops the store reference without closing the store.
 */
package com.zenvitec.df.controller;

import android.content.Context;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;

import java.util.HashMap;
import java.util.Map;

/**
 * ドキュメント: モデルストアの上にコントローラの木 (ルートはノート) を作って持つ。
 */
public class DfDocument {
	/**
	 * This is static and guarded by the class lock. At most one document is bound at a time: the
	 * last one that called bindToWindow.
	 */
	private static DfDocument _windowDocument = null;

	protected IModelManager _modelManager = null;
	protected DfNoteController _rootController = null;
	/** テンプレート (新規作成) から開いたとき true (サブクラスが init の前に立てる) */
	protected boolean _fromTemplate = false;
	private IOwnerView _owner = null;
	private SizeF _displaySize = null;
	private ControllerFactory _controllerFactory = null;
	private SettingsFactory _settingsFactory = null;
	private final Map<String, ISettings> _settings = new HashMap<String, ISettings>();
	private EditContext _editContext = null;
	private int _editDepth = 0;

	public DfDocument() {
	}

	/** ウィンドウに結び付いているドキュメント (EditContext が変更を記録する先)。無ければ null */
	public static synchronized DfDocument getWindowDocument() {
		return _windowDocument;
	}

	/**
	 * モデルストアからコントローラの木を作る。ルートモデルの種別には DfNoteController を
	 * 登録しておくこと。
	 */
	public void init(IOwnerView ownerView, IModelManager modelManager, ControllerFactory controllerFactory,
		SettingsFactory settingsFactory, SizeF displaySize, ControllerContext context)
	{
		_owner = ownerView;
		_modelManager = modelManager;
		_controllerFactory = controllerFactory;
		_settingsFactory = settingsFactory;
		_displaySize = displaySize;

		IModel rootModel = modelManager.getRootModel();
		// Creating the root controller also builds its descendants, because init calls
		// initChildren, which by default calls restoreChildren.
		DfController root = controllerFactory.createController(this, null, rootModel, context);
		// This check also rejects null, which comes back when the root kind is unregistered or its
		// controller cannot be created.
		if (!(root instanceof DfNoteController)) {
			throw new CmException("DfDocument.init: no note controller for the root kind " + rootModel.getKind());
		}
		_rootController = (DfNoteController)root;
	}

	public IModelManager getModelManager() {
		return _modelManager;
	}

	public IOwnerView getOwnerView() {
		return _owner;
	}

	public ControllerFactory getControllerFactory() {
		return _controllerFactory;
	}

	public SizeF getDisplaySize() {
		return _displaySize;
	}

	public Context getAndroidContext() {
		return _owner != null ? _owner.getAndroidContext() : null;
	}

	/**
	 * ドキュメントをウィンドウに結び付ける: 編集の記録先になり、コントローラに知らせる。
	 */
	public void bindToWindow() {
		// Uses the class lock, the same lock as the static synchronized getWindowDocument.
		synchronized (DfDocument.class) {
			_windowDocument = this;
		}
		if (_rootController != null) {
			_rootController.onBindToWindow(_owner);
		}
	}

	/** extraInfo は ExtData "extraInfo" に入れる (null なら入れない) */
	public ControllerContext createControllerContext(Object extraInfo) {
		ControllerContext context = new ControllerContext();
		if (extraInfo != null) {
			context.setExtData("extraInfo", extraInfo);
		}
		return context;
	}

	/** controller 以下のコントローラの処理に context を使わせる (中断の受け渡し) */
	public void updateControllerContext(ControllerContext context, DfController controller) {
		if (controller != null) {
			controller.setControllerContext(context);
		}
	}

	/**
	 * 編集を始める。入れ子にでき、一番外の endEdit でアンドゥ1段になる。
	 */
	public synchronized EditContext beginEdit(Object extraInfo) {
		// Only the outermost call creates a context, and nested calls reuse it, so one undo step
		// covers them all. Example: begin, begin, end, end moves the depth 1, 2, 1, 0, and the
		// undo is committed once, at the last end.
		if (_editContext == null) {
			_editContext = new EditContext();
		}
		_editDepth += 1;
		// Each call overwrites the extra info, so the value from the latest beginEdit is the one
		// that remains.
		_editContext.setExtraInfo(extraInfo);
		return _editContext;
	}

	public synchronized void endEdit(EditContext editContext) {
		// Inner calls only count down. At zero the passed context is detached, so it should be the
		// one that beginEdit returned.
		_editDepth -= 1;
		if (_editDepth > 0) {
			return;
		}
		IModel undo = editContext.detachUndo();
		if (undo != null) {
			// Null means the edit recorded no change, so no empty undo step is stored.
			_modelManager.addUndo(undo);
		}
		editContext.destroy();
		// Clearing this makes the next beginEdit start a fresh undo step.
		_editContext = null;
	}

	/**
	 * settingsName の設定。ルートモデルの同名プロパティのモデルに保存する (無ければ作る)。
	 * 登録の無い名前なら null。
	 */
	public ISettings getDocumentSettingsForType(String settingsName) {
		synchronized (_settings) {
			ISettings settings = _settings.get(settingsName);
			// Settings are cached by name. The method returns null without caching when there is
			// no factory or store, or when the factory does not know the name.
			if (settings == null && _settingsFactory != null && _modelManager != null) {
				settings = _settingsFactory.createSettings(settingsName);
				if (settings != null) {
					IModel root = _modelManager.getRootModel();
					// The backing model is created on first use, so the setting values live among
					// the document's models and are saved with them.
					if (root.getPropertyAsModel(settingsName) == null) {
						root.setProperty(settingsName, _modelManager.createModel(settingsName));
					}
					settings.bindModel(root.getPropertyAsModel(settingsName));
					_settings.put(settingsName, settings);
				}
			}
			return settings;
		}
	}

	/** モデルを .state ファイルに保存する */
	public void saveModels() {
		if (_modelManager != null) {
			_modelManager.ensureSavedToStateData(new ModelManagerSaveContext());
		}
	}

	/** コントローラの木を破棄し、ウィンドウから外す (モデルストアは閉じない) */
	public void destroy() {
		if (_rootController != null) {
			// Teardown uses a new context that carries no extra info.
			_rootController.destroyController(createControllerContext(null));
			_rootController = null;
		}
		synchronized (DfDocument.class) {
			// The window binding is cleared only if no other document has bound itself since.
			if (_windowDocument == this) {
				_windowDocument = null;
			}
		}
		synchronized (_settings) {
			_settings.clear();
		}
		_owner = null;
		_modelManager = null;
	}

	/** コントローラの木をログに出す (デバッグ用) */
	public void dump() {
		StringBuilder sb = new StringBuilder("DfDocument dump\n");
		if (_rootController != null) {
			_rootController.dump(sb, 0);
		}
		CmLog.info(sb.toString());
	}
}
