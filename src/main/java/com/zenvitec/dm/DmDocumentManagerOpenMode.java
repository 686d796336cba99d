package com.zenvitec.dm;

/**
 * ノートを開くモード
 */
public enum DmDocumentManagerOpenMode {
	/** 編集する (作業コピーを開く) */
	Edit,
}
