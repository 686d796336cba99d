package com.zenvitec.df.model;

/**
 * 後始末時のコンテキスト。
 */
public class ModelManagerCleanupContext {
	private int _removedAttachmentCount = 0;

	/** 捨てた添付ファイルの数（ストアが設定する） */
	public int getRemovedAttachmentCount() {
		return _removedAttachmentCount;
	}

	public void setRemovedAttachmentCount(int count) {
		_removedAttachmentCount = count;
	}
}
