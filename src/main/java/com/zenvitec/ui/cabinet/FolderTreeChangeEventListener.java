package com.zenvitec.ui.cabinet;

/**
 * フォルダの構成が変わったとき、フォルダを開いたときにキャビネット画面へ知らせる。
 */
public interface FolderTreeChangeEventListener {

	/** フォルダが増えた・消えた・動いた: ツリーを作り直す */
	void onFolderChanged();

	/** item を開いた (ツリーで展開して選ぶ) */
	void onFolderOpened(CabinetTreeItem item);
}
