/*
 * Walks a model tree depth first, calling the visitor on each model before anything below it, and
 * a false return prunes that branch. For each visited model, the router installed for its kind
 * picks the next models. Kinds without a router fall back to defaultRoute. Recursion depth grows
 * with tree depth.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * モデルの木をたどる。どの下位モデルへ進むかは種別ごとのルータが決める
 * (ルータの無い種別は子モデルとプロパティのモデルすべて)。
 */
public class ModelTraverser {
	/** 種別ごとの進み先 */
	public interface ITraverseRouter {
		/** model から進む下位モデル */
		List<IModel> route(IModel model);
	}

	/** たどったモデルごとに呼ぶ。false を返すとその下へは進まない */
	public interface IModelVisitor {
		boolean visit(IModel model);
	}

	private final Map<String, ITraverseRouter> _routers = new HashMap<String, ITraverseRouter>();

	public ModelTraverser() {
	}

	public void installTraverseRouter(ITraverseRouter router, String kind) {
		// Installing again for the same kind replaces the earlier router; installing null makes
		// that kind use the default route.
		_routers.put(kind, router);
	}

	/** model から始めて、深さ優先 (親が先) に visitor を呼ぶ */
	public void traverse(IModel model, IModelVisitor visitor) {
		if (!visitor.visit(model)) {
			return;
		}
		ITraverseRouter router = _routers.get(model.getKind());
		List<IModel> next = router != null ? router.route(model) : defaultRoute(model);
		for (IModel m : next) {
			traverse(m, visitor);
		}
	}

	/** 子モデル (順に) とプロパティのモデル */
	public static List<IModel> defaultRoute(IModel model) {
		List<IModel> list = new ArrayList<IModel>();
		for (IModel child = model.getFirstChild(); child != null; child = child.getNextSibling()) {
			list.add(child);
		}
		// Property models come after all children, in the name set's iteration order; a null
		// result means the property holds no model.
		for (String name : model.getPropertyNames()) {
			IModel value = model.getPropertyAsModel(name);
			if (value != null) {
				list.add(value);
			}
		}
		return list;
	}
}
