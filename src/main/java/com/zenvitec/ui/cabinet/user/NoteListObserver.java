/*
 * One shared object sends note changes to the note lists: notifyRequest puts the change on the UI
 * thread, where onNoteChanged fires with the note's docId.
 */
package com.zenvitec.ui.cabinet.user;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmTaskManager;

/**
 * ノートの変更 (エディタで閉じた、同期で更新したなど) をノート一覧に知らせる。
 * 一覧は onNoteChanged にハンドラを登録し、UIスレッドでノートIDを受け取る。
 */
public class NoteListObserver {
	/**
	 * Created once when the class loads.
	 */
	private static final NoteListObserver _instance = new NoteListObserver();

	/** ノート一覧が登録する (remove(owner) で外す) */
	public final CmEventListener<String> onNoteChanged = new CmEventListener<String>();

	public static NoteListObserver getInstance() {
		return _instance;
	}

	/** ノート docId の表示し直しを求める (どのスレッドからでもよい) */
	public void notifyRequest(final String docId) {
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread, so handlers can update views directly.
				onNoteChanged.fire(docId);
			}
		});
	}

}
