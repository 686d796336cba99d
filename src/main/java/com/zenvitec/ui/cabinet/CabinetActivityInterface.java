/*
 * Contract the cabinet screens implement so shared cabinet code can show menus, thumbnails, sync
 * progress and the trash count, and rebuild the views, without knowing which screen it has.
 * CabinetUtils.reloadAllView reaches it by checking whether an activity implements it.
 */
package com.zenvitec.ui.cabinet;

import android.graphics.Rect;

import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;

import java.util.ArrayList;

/**
 * キャビネット画面 (MainActivity, NoteListViewActivity) が持つもの。
 * ノート一覧・同期の進み具合・ゴミ箱の数を画面に出すのに使う。
 */
public interface CabinetActivityInterface {

	/** menuArea の近くにコンテキストメニューを出す */
	void ShowContextMenu(ArrayList<UiMenuItem> directItems, MenuEventListener listener, Rect menuArea);

	/** ノートのサムネイルを大きく出す */
	void ShowThumbView(Rect rect, String docId, int parentViewWidth);

	/** ツリーと一覧を作り直す */
	void reloadAllView();

	/** 同期の状態の表示 */
	void showSyncStatusView(String message);
	/**
	 * Removes what showSyncStatusView put up.
	 */
	void hideSyncStatusView();

	/** ゴミ箱に入ったノートの数 */
	void setDeletedNoteCount(int noteCount);

	/** 一覧のノートに同期中の印を付ける / 外す */
	void showNoteListSyncInfo(ArrayList<String> docIDs, boolean isUpload);
	/**
	 * Single-note forms of the list methods.
	 */
	void showNoteListSyncInfo(String docID, boolean isUpload);
	void hideNoteListSyncInfo(ArrayList<String> docIDs);
	void hideNoteListSyncInfo(String docID);
}
