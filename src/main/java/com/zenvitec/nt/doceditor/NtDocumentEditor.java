/*
 * A single open note being edited. It holds the model store of the note's working .state copy, its
 * document and drive IDs, a read-only mark and an encryptor kept only in memory. open must succeed
 * before the other calls are useful, and it makes sure the root has an edit-status model.
 * setCurrentEditing(true) writes a small JSON restore record with docId, driveId and readOnly.
 * isExistRestoreData and restoreCurrentEditing later read that record to reopen the same working
 * copy. setCurrentEditing(false) deletes the record only when it belongs to this note.
 */
package com.zenvitec.nt.doceditor;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtDocumentTemplate;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 開いている1冊のノート (編集セッション)。
 * ノートの作業コピー (.state) のモデルストア、ドキュメント ID とドライブ ID (ローカルは null)、
 * メタデータ、暗号化 (PBE、メモリ上だけ)、読み取り専用の印を持つ。
 * 開く・閉じる (保存/破棄) は DmDocumentManager が行う。
 * setCurrentEditing(true) で復元情報を書き、アクティビティやプロセスが作り直されたら restoreCurrentEditing で開き直す。
 */
public class NtDocumentEditor extends NtDocumentEditorForMetaData {

	/** 編集セッションの状態を持つルートモデルのプロパティ (開くたびに作り直す) */
	public static final String EDIT_STATUS_PROPERTY = "?editstatus";

	/** エディタが閉じる処理の最中なら true */
	public static volatile boolean CLOSING = false;

	/**
	 * Null until open succeeds.
	 */
	private String _documentId;
	/**
	 * Null for a local note, and always null for notes opened through openStateFile.
	 */
	private String _driveId;
	private boolean _readOnly;
	/**
	 * Never written to disk; it is set by setEncryptor and lost when the process ends.
	 */
	private PBE _encryptor;

	public NtDocumentEditor() {
	}

	/**
	 * 作業コピーの stateFile を開く。ルートに編集状態のモデルが無ければ作る。
	 */
	public void open(String docId, String driveId, File stateFile, boolean readOnly) {
		IModelManager manager = ModelManagerFactory.restoreModelManager(stateFile);
		if (manager == null) {
			// On failure, this throws before any field is changed, so the editor keeps its
			// previous state.
			throw new CmException("NtDocumentEditor: cannot open " + stateFile);
		}
		// The store field is inherited from the base class, which is what getModelManager returns.
		_modelManager = manager;
		_documentId = docId;
		_driveId = driveId;
		_readOnly = readOnly;
		IModel root = manager.getRootModel();
		// The edit-status model is created only when the root lacks it.
		if (root.getPropertyAsModel(EDIT_STATUS_PROPERTY) == null) {
			root.setProperty(EDIT_STATUS_PROPERTY, manager.createModel(NtDocumentTemplate.KIND_EDIT_STATUS));
		}
	}

	/**
	 * stateFile を docId のノートとして開く (保存済みノートには入れない一時ノート。stateFile は写して使う)。
	 */
	public void openStateFile(String docId, File stateFile) {
		DmDocumentContentsManager contents = DmDocumentContentsManager.getInstance();
		// The given file is copied into the editing area, and the copy is opened as a writable
		// note with no drive.
		contents.copyStateToEditing(stateFile, docId);
		open(docId, null, contents.getEditingStateFile(docId), false);
	}

	/** モデルストアを閉じる (保存していない変更は捨てる) */
	public void close() {
		// close does nothing if the editor was never opened.
		if (_modelManager != null) {
			_modelManager.close();
		}
	}

	public String getDocumentID() {
		return _documentId;
	}

	public String getDriveID() {
		return _driveId;
	}

	public boolean isReadOnly() {
		return _readOnly;
	}

	/** ノートの設定 (ルートモデルに保存される) */
	public NtDocumentSettings getDocumentSettings() {
		return NtDocumentSettings.forModelManager(getModelManager());
	}

	public PBE getEncryptor() {
		return _encryptor;
	}

	public void setEncryptor(PBE encryptor) {
		_encryptor = encryptor;
	}

	/** ページのサムネイル画像の書き先 (作業コピー。保存で保存済みノートに移る) */
	public File getThumbnailFile() {
		return DmDocumentContentsManager.getInstance().getEditingThumbnailFile(_documentId);
	}

	/*** 編集中ノートの復元 ***/

	/**
	 * true: このノートを編集中として復元情報を書く。false: 復元情報がこのノートのものなら消す。
	 */
	public void setCurrentEditing(boolean editing) {
		File file = DmDocumentContentsManager.getInstance().getRestoreDataFile();
		if (editing) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("docId", _documentId);
			data.put("driveId", _driveId);
			data.put("readOnly", _readOnly);
			try {
				// The parent directory is created first because the record may be the first file
				// written there.
				file.getParentFile().mkdirs();
				CmUtils.writeStringToFile(file, CmJson.createJsonFromMap(data).toString(), false);
			} catch (JSONException e) {
				// The JSON error is rethrown as CmException.
				throw new CmException("NtDocumentEditor.setCurrentEditing", e);
			}
		} else {
			Map<String, Object> data = readRestoreData();
			// The record is deleted only when it names this note, so closing another editor leaves
			// the current record in place.
			if (data != null && _documentId != null && _documentId.equals(data.get("docId"))) {
				file.delete();
			}
		}
	}

	/** 復元できる編集中ノートがあれば true */
	public static boolean isExistRestoreData() {
		Map<String, Object> data = readRestoreData();
		// Restoring needs both a valid record and the working .state file it names.
		return data != null && DmDocumentContentsManager.getInstance().getEditingStateFile((String)data.get("docId")).isFile();
	}

	/** 編集中だったノートを新しいエディタで開き直す。無い・開けなければ null */
	public static NtDocumentEditor restoreCurrentEditing() {
		return restoreCurrentEditing(new NtDocumentEditor());
	}

	/** 編集中だったノートを editor で開き直して返す。無い・開けなければ null */
	public static NtDocumentEditor restoreCurrentEditing(NtDocumentEditor editor) {
		if (!isExistRestoreData()) {
			return null;
		}
		// The record is read again here; isExistRestoreData has just shown that it exists and
		// holds a string docId.
		Map<String, Object> data = readRestoreData();
		String docId = (String)data.get("docId");
		try {
			editor.open(docId, (String)data.get("driveId"),
					DmDocumentContentsManager.getInstance().getEditingStateFile(docId), CmUtils.toBool(data.get("readOnly")));
			return editor;
		} catch (CmException e) {
			CmLog.error(e, "NtDocumentEditor.restoreCurrentEditing");
			return null;
		}
	}

	private static Map<String, Object> readRestoreData() {
		File file = DmDocumentContentsManager.getInstance().getRestoreDataFile();
		if (!file.isFile()) {
			return null;
		}
		try {
			Map<String, Object> data = CmJson.createMapFromJson(new JSONObject(CmUtils.readStringFromFile(file)));
			// A record without a string docId counts as missing, which lets callers cast docId
			// without checking.
			return (data.get("docId") instanceof String) ? data : null;
		} catch (Exception e) {
			CmLog.error(e, "NtDocumentEditor: broken restore data");
			return null;
		}
	}
}
