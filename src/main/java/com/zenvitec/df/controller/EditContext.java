/*
 * Wraps one recording session on the model store of whichever document is bound to the window when
 * the context is created. The constructor starts recording. detachUndo ends the recording once and
 * hands back the undo model, and destroy ends it if it is still open. When no document is bound,
 * nothing is recorded and the undo is null.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

/**
 * 編集 (アンドゥ1段) のコンテキスト。
 * 作ったときからウィンドウのドキュメントのモデルへの変更を記録し始め、detachUndo() で
 * 記録をまとめたアンドゥモデルを返す。ドキュメントの beginEdit/endEdit が作って渡す。
 */
public class EditContext {
	private IModelManager _modelManager;
	private Object _extraInfo = null;

	public EditContext() {
		DfDocument document = DfDocument.getWindowDocument();
		_modelManager = document != null ? document.getModelManager() : null;
		if (_modelManager != null) {
			_modelManager.beginEdit();
		}
	}

	public Object getExtraInfo() {
		return _extraInfo;
	}

	public void setExtraInfo(Object extraInfo) {
		_extraInfo = extraInfo;
	}

	/**
	 * 記録を終え、この編集のアンドゥモデルを返す (変更が無ければ null)。2回目からは null。
	 */
	public IModel detachUndo() {
		IModelManager modelManager = _modelManager;
		// The field is cleared before endEdit, so a second detachUndo, or the destroy that
		// follows, does not end the store's edit a second time.
		_modelManager = null;
		return modelManager != null ? modelManager.endEdit() : null;
	}

	/** 記録中なら終えて捨てる */
	public void destroy() {
		detachUndo();
		_extraInfo = null;
	}
}
