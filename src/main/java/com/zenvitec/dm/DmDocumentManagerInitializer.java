/*
 * Startup and upgrade upkeep for local notes. doInitialize prepares the index tables, then deletes
 * every working copy unless the editor has restore data to reopen. conditioningOnUpgrade walks the
 * saved note folders and indexes from its .state any note the index lacks, logging each failure
 * and going on to the next note.
 */
package com.zenvitec.dm;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.nt.doceditor.NtDocumentEditor;

/**
 * ノート管理の起動時処理と更新時の整備
 */
public class DmDocumentManagerInitializer {

	/**
	 * 索引のテーブルを用意し、復元する編集中ノートが無ければ異常終了で残った作業コピーを消す。
	 */
	public static void doInitialize() {
		DmDocumentMetaDataManager.getInstance().prepare();
		if (!NtDocumentEditor.isExistRestoreData()) {
			DmDocumentContentsManager.getInstance().deleteAllEditing();
		}
	}

	/**
	 * 索引に無い保存済みノートを .state から索引に入れる。すべてできたら true。
	 */
	public static boolean conditioningOnUpgrade() {
		DmDocumentContentsManager contents = DmDocumentContentsManager.getInstance();
		DmDocumentMetaDataManager metaData = DmDocumentMetaDataManager.getInstance();
		boolean ok = true;
		for (String docId : contents.getDocumentIds()) {
			if (metaData.getMetaData(docId) == null) {
				try {
					// Null tags keep the note's own tags, and renew false keeps its stored dates.
					DmDocumentManager.getInstance().indexStoredDocument(docId, null, false);
				} catch (RuntimeException e) {
					CmLog.error(e, "DmDocumentManagerInitializer: cannot index " + docId);
					ok = false;
				}
			}
		}
		return ok;
	}
}
