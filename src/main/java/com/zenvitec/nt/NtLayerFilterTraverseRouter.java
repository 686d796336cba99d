/*
 * Routes traversal out of a page. It takes the default route and drops the layers the filter
 * rejects, while property models and any other routed models pass through.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 頁 ($page) のルータ: 子のレイヤのうち、FilterProc が false を返したものへは進まない。
 * 頁のプロパティのモデルへは進む。
 */
public class NtLayerFilterTraverseRouter implements ModelTraverser.ITraverseRouter {
	/** レイヤを残すなら true */
	public static abstract class FilterProc {
		public FilterProc() {
		}

		public abstract boolean perform(IModel pageModel, IModel layerModel);
	}

	private final FilterProc _filter;

	public NtLayerFilterTraverseRouter(FilterProc filter) {
		_filter = filter;
	}

	@Override
	public List<IModel> route(IModel pageModel) {
		List<IModel> list = new ArrayList<IModel>();
		for (IModel model : ModelTraverser.defaultRoute(pageModel)) {
			// Both tests are needed: a model routed from a property is not found by indexOfChild,
			// so it is never filtered.
			boolean isLayer = model.getParent() == pageModel && pageModel.indexOfChild(model) >= 0;
			if (!isLayer || _filter.perform(pageModel, model)) {
				list.add(model);
			}
		}
		return list;
	}
}
