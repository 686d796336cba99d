package com.zenvitec.dm;

/**
 * ノートを閉じるモード
 */
public enum DmDocumentManagerCloseMode {
	/** 変更を保存済みノートに書く (新しいノートはここで保存される) */
	Save,
	/** 変更を捨てる (新しいノートは残らない) */
	Discard,
}
