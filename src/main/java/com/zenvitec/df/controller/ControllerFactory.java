/*
 * Maps model kinds to controller classes and builds a controller for a model by reflection.
 * register fills the map. createController looks up the model's kind, creates the class through
 * its no-argument constructor and calls init, which in turn builds the child controllers through
 * this same factory.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.Map;

/**
 * モデルの種別 (kind) からコントローラを作る。
 */
public class ControllerFactory {
	/**
	 * There is one class per kind, and registering a kind again replaces the earlier class.
	 */
	private final Map<String, Class<? extends DfController>> _classes = new HashMap<String, Class<? extends DfController>>();

	public ControllerFactory() {
	}

	public void register(String kind, Class<? extends DfController> controllerClass) {
		_classes.put(kind, controllerClass);
	}

	/**
	 * model のコントローラを作って初期化する (子コントローラも作られる)。
	 * 種別に登録が無ければ null (そのモデルにコントローラは付かない)。
	 */
	public DfController createController(DfDocument document, DfController parent, IModel model, ControllerContext context) {
		Class<? extends DfController> cls = _classes.get(model.getKind());
		if (cls == null) {
			return null;
		}
		DfController controller;
		try {
			// The class needs an accessible no-argument constructor. If creation fails, the
			// exception is logged and the result is null, the same as for an unregistered kind.
			controller = cls.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			CmLog.error(ex, "ControllerFactory: cannot create " + cls.getName());
			return null;
		}
		controller.init(document, parent, model, context);
		return controller;
	}
}
