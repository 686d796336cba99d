package com.zenvitec.df.model;

/**
 * 保存時のコンテキスト。
 */
public class ModelManagerSaveContext {
	private int _savedModelCount = 0;

	/** 書き込んだモデルの数（ストアが設定する） */
	public int getSavedModelCount() {
		return _savedModelCount;
	}

	public void setSavedModelCount(int count) {
		_savedModelCount = count;
	}
}
