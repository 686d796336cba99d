package com.zenvitec.ui;

/**
 * メニューが閉じたとき (項目選択・外側タップ・取消のいずれでも) に呼ばれる。
 */
public interface MenuCloseEventListener {
	/**
	 * Runs for every kind of close, not only after a selection.
	 */
	void onMenuClosed();
}
