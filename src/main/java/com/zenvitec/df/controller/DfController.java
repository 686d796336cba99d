/*
 * Mirrors a model subtree with a tree of controllers, one for each model node whose kind the
 * factory knows. init stores the document, parent, model and context, then builds the children
 * through restoreChildren. restoreChildren reuses existing child controllers by model id and
 * creates the rest through the document's ControllerFactory. The child list has its own lock and
 * is handed out only as copies, so the recursive walks (event broadcast, window binding, teardown,
 * dump) iterate a snapshot. Teardown visits the children before finishing the node itself.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * モデルの1ノードに付くコントローラ。モデルの子に対応する子コントローラを持つ。
 * ControllerFactory が引数なしのコンストラクタで作り、init() で木につなぐ。
 */
public class DfController {
	private DfDocument _document = null;
	private DfController _parent = null;
	private IModel _model = null;
	private ControllerContext _context = null;
	private final List<DfController> _children = new ArrayList<DfController>();

	public DfController() {
	}

	/**
	 * 木につなぎ、子コントローラを作る (initChildren)。
	 */
	public void init(DfDocument document, DfController parent, IModel model, ControllerContext context) {
		_document = document;
		_parent = parent;
		_model = model;
		_context = context;
		// This runs last, so initChildren in a subclass, and the init of each child, already see
		// the document, model and context.
		initChildren(context);
	}

	/**
	 * init から呼ぶ。子を後で作るコントローラ (表示するときに restoreChildren する頁など) は上書きする。
	 */
	protected void initChildren(ControllerContext context) {
		restoreChildren(context);
	}

	/**
	 * モデルの子のうち、まだコントローラの無いものにコントローラを作り、モデルの順に並べる。
	 * 中断されたらそこで止める。
	 */
	public void restoreChildren(ControllerContext context) {
		// The new list is built aside and swapped in under the lock at the end, so readers never
		// see it half built. If the rebuild is cancelled, the old list stays as it was.
		List<DfController> children = new ArrayList<DfController>();
		ControllerFactory factory = _document.getControllerFactory();
		for (IModel child = _model.getFirstChild(); child != null; child = child.getNextSibling()) {
			// A null context means this rebuild cannot be cancelled.
			if (context != null && context.isCancelled()) {
				return;
			}
			// Matching by model id keeps an existing controller and its subtree when
			// restoreChildren runs again.
			DfController controller = findChildForModel(child);
			if (controller == null) {
				controller = factory.createController(_document, this, child, context);
			}
			// A model whose kind has no registered controller gets no controller and is left out
			// of the list.
			if (controller != null) {
				children.add(controller);
			}
		}
		synchronized (_children) {
			// Children whose models are no longer under this model fall out of the list here.
			_children.clear();
			_children.addAll(children);
		}
	}

	private DfController findChildForModel(IModel model) {
		synchronized (_children) {
			for (DfController child : _children) {
				// Ids are compared with equals, so the model of each existing child must have a
				// non-null id.
				if (child._model.getId().equals(model.getId())) {
					return child;
				}
			}
		}
		return null;
	}

	public DfDocument getDocument() {
		return _document;
	}

	public DfController getParent() {
		return _parent;
	}

	public IModel getModel() {
		return _model;
	}

	public IModelManager getModelManager() {
		return _document != null ? _document.getModelManager() : null;
	}

	public ControllerContext getControllerContext() {
		return _context;
	}

	void setControllerContext(ControllerContext context) {
		_context = context;
		// The method recurses, so the whole subtree shares the context and sees the same
		// cancellation.
		for (DfController child : getChildren()) {
			child.setControllerContext(context);
		}
	}

	/** 子コントローラの一覧 (写し) */
	public List<DfController> getChildren() {
		synchronized (_children) {
			// The copy lets callers iterate while restoreChildren or destroyController replaces
			// the list.
			return new ArrayList<DfController>(_children);
		}
	}

	/** 範囲外なら null */
	public DfController getChild(int index) {
		synchronized (_children) {
			return (index >= 0 && index < _children.size()) ? _children.get(index) : null;
		}
	}

	/** 編集 (アンドゥ1段) を始める。endEdit と対にする */
	public EditContext beginEdit(Object extraInfo) {
		// This delegates to the document, so nesting depth and undo grouping are shared by all
		// controllers of one document.
		return _document.beginEdit(extraInfo);
	}

	public void endEdit(EditContext editContext) {
		_document.endEdit(editContext);
	}

	/**
	 * 子孫 (includeSelf なら自分も) の onEvent にイベントを渡す。
	 */
	public void broadcastEventToDescendent(Object event, boolean includeSelf) {
		if (includeSelf) {
			onEvent(event);
		}
		for (DfController child : getChildren()) {
			// Descendants always receive the event whatever includeSelf is, in pre-order with each
			// parent before its children.
			child.broadcastEventToDescendent(event, true);
		}
	}

	/** broadcastEventToDescendent で届くイベント。必要なコントローラが上書きする */
	protected void onEvent(Object event) {
	}

	/** ドキュメントがウィンドウに結び付いた (DfDocument.bindToWindow)。子にも伝える */
	protected void onBindToWindow(IOwnerView ownerView) {
		for (DfController child : getChildren()) {
			child.onBindToWindow(ownerView);
		}
	}

	/** 破棄の前段 (表示やバックグラウンド処理を止める)。子から先に呼ぶ */
	public void preDestroyController(ControllerContext context) {
		for (DfController child : getChildren()) {
			child.preDestroyController(context);
		}
	}

	/** コントローラの木を破棄する。子から先に呼ぶ */
	public void destroyController(ControllerContext context) {
		for (DfController child : getChildren()) {
			child.destroyController(context);
		}
		// The list is cleared only after every child has been destroyed. The model reference is
		// kept and only the parent link is dropped.
		synchronized (_children) {
			_children.clear();
		}
		_parent = null;
	}

	void dump(StringBuilder sb, int depth) {
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		// Each line has two spaces per depth level, then the class simple name, the model kind and
		// the model id.
		sb.append(getClass().getSimpleName()).append(' ').append(_model.getKind()).append(' ').append(_model.getId()).append('\n');
		for (DfController child : getChildren()) {
			child.dump(sb, depth + 1);
		}
	}
}
