/*
 * Manages locally stored notes through a singleton that joins three stores. Note files, both saved
 * notes and working copies, are kept by DmDocumentContentsManager. The searchable index, with
 * tags, folder path and body text, is kept by DmDocumentMetaDataManager, and folder and tag
 * definitions by TdFolderManager and TdTagInfoManager. Opening a note makes or copies a working
 * .state file, wraps it in an NtDocumentEditor and saves metadata into it. closeDocument with Save
 * snapshots an Index while the model is still open, closes the editor, copies the working files
 * over the saved note and then writes the index. Calls that carry a non-empty drive ID go to that
 * drive's SdDriveDocumentManager, and their callback outcome is gathered by DriveResult.
 */
package com.zenvitec.dm;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.media.voice.controller.VcRecording;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.TdTagInfoManager;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ローカルのノートの管理 (ノート・フォルダ・タグ・ゴミ箱)。
 * ノートのファイルは DmDocumentContentsManager、索引とタグは DmDocumentMetaDataManager (タグドライブのデータベース)、
 * フォルダとタグの定義は TdFolderManager / TdTagInfoManager。
 * ノートはタグを持ち、フォルダ ("/a/b/") はタグの並び。ノートのフォルダはそのタグに合うもっとも深いフォルダ (getAbsPathMatchTags)。
 * 開いたノートは作業コピーを編集し、closeDocument の Save で保存済みノートに書く。どのスレッドから呼んでもよい。
 * ドライブ (ドライブ ID のあるノート) は SdDriveDocumentManager の担当。
 */
public class DmDocumentManager {

	/**
	 * Default mimeType written by doInitMetaData; openNewDocument replaces it only when it is
	 * given a non-null mimeType.
	 */
	public static final String MIMETYPE_ATDOC = "application/vnd.zenvitec.model.atdoc";
	/** 共同編集設定を持つルートモデルのプロパティ */
	private static final String SHARE_SETTINGS = "MMJNsShareSettings";
	/** 本文検索の対象: モデルのこの名前の文字列プロパティ */
	private static final String TEXT_PROPERTY = "text";

	/**
	 * ドライブの処理の失敗。sdError() はドライブのエラー (SdError)。
	 */
	public static class DmSdException extends RuntimeException {
		/**
		 * Kept as Object so that sdError() can hand it back as whatever type the caller assigns it
		 * to; DriveResult stores an SdError here, or null when no failure was reported.
		 */
		private final Object _sdError;

		public DmSdException(Object sdError, String message) {
			super(message);
			_sdError = sdError;
		}

		@SuppressWarnings("unchecked")
		public <T> T sdError() {
			return (T)_sdError;
		}
	}

	/**
	 * Created eagerly when the class loads, so every caller shares the one current-folder state.
	 */
	private static final DmDocumentManager _instance = new DmDocumentManager();

	public static DmDocumentManager getInstance() {
		return _instance;
	}

	private final DmDocumentContentsManager _contents = DmDocumentContentsManager.getInstance();
	private final DmDocumentMetaDataManager _metaData = DmDocumentMetaDataManager.getInstance();
	// キャビネットで選んでいるフォルダ (タグの並び)
	private ArrayList<Object> _currentFolder = new ArrayList<Object>();

	/*------------------------------------------------------------------------*/
	/*    ノートを開く・閉じる                                                */
	/*------------------------------------------------------------------------*/

	public String generateDocumentId() {
		// The same ID source serves new notes, copies, imports and templates, so every saved and
		// working folder is named by one of these IDs.
		return CmLocalIdManager.getInstance().generateRootId("document");
	}

	/** 新しいノートのメタデータ (表題なし、テンプレートでない、作成・更新は今、タグなし) */
	public void doInitMetaData(NtDocumentEditorForMetaData editor) {
		// All three timestamps take one value, so a new note starts with create, update and
		// lastaccess equal, as seconds since the epoch.
		Double now = DmUtils.nowDateAsNumber();
		editor.setMetaData("title", "");
		editor.setMetaData("template", Boolean.FALSE);
		editor.setMetaData("create", now);
		editor.setMetaData("update", now);
		editor.setMetaData("lastaccess", now);
		editor.setMetaData("mimeType", MIMETYPE_ATDOC);
		editor.setMetaData("tags", new ArrayList<Object>());
	}

	/** 白紙 (1ページ) の新しいノートを開く。閉じるときに保存するまで保存済みノートにはならない */
	public Object openNewDocument(ArrayList<Object> tags, String mimeType) {
		// A fresh ID is used, so the working copy built below is the note's only file until
		// closeDocument commits it.
		String docId = generateDocumentId();
		File stateFile = _contents.getEditingStateFile(docId);
		// Removes any leftover working folder under this ID before the state file is created
		// there.
		_contents.deleteEditing(docId);
		IModelManager manager = ModelManagerFactory.newModelManager(stateFile, NtDocumentTemplate.KIND_NOTE);
		// A null manager means no model could be created for the working state file, which is
		// reported as DM0001.
		if (manager == null) {
			throw new CmException("DM0001", "cannot create a document.");
		}
		try {
			// The new note starts with exactly one page appended under the root model.
			manager.getRootModel().appendChild(manager.createModel(NtDocumentTemplate.KIND_PAGE));
			manager.ensureSavedToStateData(new ModelManagerSaveContext());
		} finally {
			// The temporary manager is closed even when building fails, so it no longer holds the
			// state file when the editor opens it below.
			manager.close();
		}
		NtDocumentEditor editor = new NtDocumentEditor();
		editor.open(docId, null, stateFile, false);
		doInitMetaData(editor);
		if (mimeType != null) {
			editor.setMetaData("mimeType", mimeType);
		}
		// tagList turns a null tags list into an empty one, converts entries to strings, and drops
		// nulls and duplicates.
		editor.setMetaData("tags", tagList(tags));
		// Writes only to the working copy; no saved note exists yet, so isNewOpenDocument stays
		// true until a Save close.
		save(editor);
		return editor;
	}

	/** 保存済みノートを開く */
	public Object openDocument(String docId, DmDocumentManagerOpenMode mode) {
		// Throws DM0006 unless the note is both in the index and present as a saved state file.
		checkExists(docId);
		// The working copy uses the same ID as the saved note, and any earlier working copy under
		// that ID is deleted first.
		_contents.copyToEditing(docId, docId);
		NtDocumentEditor editor = new NtDocumentEditor();
		editor.open(docId, null, _contents.getEditingStateFile(docId), false);
		// タグとフォルダはキャビネットで変わるので索引のものにする
		editor.setMetaData("tags", _metaData.getTags(docId));
		editor.setMetaData("lastaccess", DmUtils.nowDateAsNumber());
		save(editor);
		return editor;
	}

	public Object editDocument(String docId) {
		// Same as openDocument in Edit mode.
		return openDocument(docId, DmDocumentManagerOpenMode.Edit);
	}

	/**
	 * ノートを閉じる。Save なら変更を保存済みノートに書き (更新日時は今)、索引を更新する。
	 * Discard なら作業コピーを捨てる (新しいノートは残らない)。読み取り専用のノートは保存しない。
	 */
	public void closeDocument(NtDocumentEditor editor, DmDocumentManagerCloseMode mode) {
		String docId = editor.getDocumentID();
		// A read-only editor closed with Save is handled like Discard: nothing is written, only
		// the last-access time of an existing saved note is updated.
		boolean doSave = (mode == DmDocumentManagerCloseMode.Save) && !editor.isReadOnly();
		Index index = null;
		try {
			if (doSave) {
				Double now = DmUtils.nowDateAsNumber();
				// A note whose create value was cleared, as newNoteTemplateBasedOnNote does, gets
				// the same current time as update.
				if (editor.metaDataForKey("create") == null) {
					editor.setMetaData("create", now);
				}
				editor.setMetaData("update", now);
				editor.setMetaData("lastaccess", now);
				IModelManager manager = editor.getModelManager();
				// アンドゥと編集状態はこの編集だけのもの
				manager.clearAllUndo();
				manager.getRootModel().deleteProperty(NtDocumentEditor.EDIT_STATUS_PROPERTY);
				save(editor);
				// The Index is built before editor.close because it walks the model tree for text
				// and share settings.
				index = new Index(docId, editor);
			}
		} finally {
			// The editor is closed even if saving throws; in that case the commit and the
			// working-copy deletion below are skipped and the exception propagates.
			editor.close();
		}
		if (doSave) {
			// Files are committed before the index is written, so the index entry is only added
			// once the saved state file is in place.
			_contents.commitEditing(docId);
			putIndex(index);
		} else if (_contents.existsDocument(docId)) {
			_metaData.setLastAccess(docId, DmUtils.nowDateAsNumber());
		}
		editor.setCurrentEditing(false);
		_contents.deleteEditing(docId);
	}

	/** まだ一度も保存していない (保存済みノートが無い) なら true */
	public boolean isNewOpenDocument(String docId) {
		// Also true for a null or unknown ID, because existsDocument is false for both.
		return !_contents.existsDocument(docId);
	}

	public boolean isNewOpenDocument(String driveId, String docId) {
		// Drive notes never count as new here: the result is false whenever driveId is non-empty.
		return isLocal(driveId) && isNewOpenDocument(docId);
	}

	/*------------------------------------------------------------------------*/
	/*    コピー・取り込み                                                    */
	/*------------------------------------------------------------------------*/

	/** 保存済みノートを同じフォルダに複製して開く */
	public Object copyDocument(String docId) {
		checkExists(docId);
		// copyStoredDocument keeps the source's indexed tags (tags null) and renews the copy's
		// dates; the copy is saved and indexed before it is opened.
		return openDocument(copyStoredDocument(docId, null), DmDocumentManagerOpenMode.Edit);
	}

	/** ドライブのノートは、そのドライブで複製して開く */
	public Object copyDocument(String driveId, String docId) {
		if (isLocal(driveId)) {
			return copyDocument(docId);
		}
		DriveResult result = new DriveResult();
		// The success callback fills in the editor and the failure callback fills in the error.
		driveDocumentManager(driveId).editCopiedDocument(docId, result.success, result.failure);
		// Throws DmSdException when no editor has been delivered by the time editor() runs.
		return result.editor();
	}

	/** 保存済みノート (ノートテンプレートなど) と同じ内容の新しいノートを tags で開く */
	public Object copyDocumentAsNew(String docId, ArrayList<Object> tags) {
		checkExists(docId);
		String newId = generateDocumentId();
		// The working copy is made directly under the new ID, so no saved note exists until it is
		// closed with Save.
		_contents.copyToEditing(docId, newId);
		NtDocumentEditor editor = new NtDocumentEditor();
		editor.open(newId, null, _contents.getEditingStateFile(newId), false);
		Double now = DmUtils.nowDateAsNumber();
		// Title and mimeType are kept from the source; only the template flag, the dates and the
		// tags are reset.
		editor.setMetaData("template", Boolean.FALSE);
		editor.setMetaData("create", now);
		editor.setMetaData("update", now);
		editor.setMetaData("lastaccess", now);
		editor.setMetaData("tags", tagList(tags));
		save(editor);
		return editor;
	}

	/** giveTag なら元のノートのタグ、でなければ今のフォルダで */
	public Object copyDocumentAsNew(String docId, boolean giveTag) {
		checkExists(docId);
		// With giveTag the copy takes the source's indexed tags; otherwise it takes a snapshot of
		// the current folder's tags.
		return copyDocumentAsNew(docId, giveTag ? _metaData.getTags(docId) : getCurrentFolder());
	}

	/** ドライブには、手元のノート (ノートテンプレート) から新しいノートを作って開く */
	public Object copyDocumentAsNew(String driveId, String docId, ArrayList<Object> tags) {
		if (isLocal(driveId)) {
			return copyDocumentAsNew(docId, tags);
		}
		DriveResult result = new DriveResult();
		// Only the document ID and the tags are passed to the drive, which builds the new note
		// itself.
		driveDocumentManager(driveId).copyDocumentFromSheetTemplate(docId, tags, result.success, result.failure);
		return result.editor();
	}

	/** 保存済みノートから、settings を当てたノートテンプレートを作って保存し、その ID を返す */
	public String newNoteTemplateBasedOnNote(String docId, NtNoteTemplateSettings settings, boolean updateThumbnail) {
		checkExists(docId);
		String newId = generateDocumentId();
		_contents.copyToEditing(docId, newId);
		NtDocumentEditor editor = new NtDocumentEditor();
		editor.open(newId, null, _contents.getEditingStateFile(newId), false);
		// Settings are applied to the copied model before recordings are removed and the metadata
		// is set.
		settings.applyToModelMgr(editor.getModelManager());
		if (!settings.hasRecordings) {
			// Recordings are kept only when settings.hasRecordings is true; otherwise every
			// recording in the root model is removed.
			for (VcRecording recording : VcRecording.list(editor.getModelManager().getRootModel())) {
				recording.remove();
			}
		}
		editor.setMetaData("title", settings.titleRule);
		editor.setMetaData("template", Boolean.TRUE);
		// Clearing create makes closeDocument stamp it with the current time, so the template's
		// creation date is the moment it is committed.
		editor.setMetaData("create", null);
		editor.setMetaData("tags", _metaData.getTags(docId));
		// Unlike the copy methods, this commits and indexes the template immediately, so the
		// returned ID names a saved note.
		closeDocument(editor, DmDocumentManagerCloseMode.Save);
		// The thumbnail comes from the source: copyToEditing copied it and commitEditing carried
		// it into the new saved folder.
		if (updateThumbnail) {
			// パスワードの有無が変わったら、元のノートのサムネイルは使わない
			getThumbnailFile(newId).delete();
		}
		return newId;
	}

	/** 用紙テンプレート (ライブラリの .state) から新しいノートを開く */
	public Object copyDocumentFromTemplate(String entityId, File contentsFile, ArrayList<Object> tags) {
		// A null or non-regular file is rejected with DM0002, and the message names entityId.
		if (contentsFile == null || !contentsFile.isFile()) {
			throw new CmException("DM0002", "no template contents for " + entityId);
		}
		String newId = generateDocumentId();
		_contents.copyStateToEditing(contentsFile, newId);
		NtDocumentEditor editor = new NtDocumentEditor();
		editor.open(newId, null, _contents.getEditingStateFile(newId), false);
		// Undo history from the template file is not carried into the new note.
		editor.getModelManager().clearAllUndo();
		// doInitMetaData overwrites every metadata field from the template file, including title
		// and template flag.
		doInitMetaData(editor);
		editor.setMetaData("tags", tagList(tags));
		save(editor);
		return editor;
	}

	public Object copyDocumentFromTemplate(String driveId, String entityId, File contentsFile, ArrayList<Object> tags) {
		if (isLocal(driveId)) {
			return copyDocumentFromTemplate(entityId, contentsFile, tags);
		}
		DriveResult result = new DriveResult();
		// For a drive only the template file and the tags are passed on; entityId is not part of
		// the call.
		driveDocumentManager(driveId).copyDocumentFromFile(contentsFile, tags, result.success, result.failure);
		return result.editor();
	}

	/** 保存済みノートを toTags のフォルダに複製する (フォルダ以外のタグは引き継ぐ) */
	public void copyDocumentFile(String docId, ArrayList<Object> toTags) {
		DmDocumentMetaData meta = checkExists(docId);
		// Example: a note tagged [A, B, X] in folder /A/B/ copied to toTags [C] gets [C, X]; the
		// copy is saved and indexed with renewed dates but not opened.
		copyStoredDocument(docId, moveTags(_metaData.getTags(docId), meta.getFolderPath(), TdUtils.createAbsPath(toTags)));
	}

	/** .state ファイルを新しい保存済みノートとして取り込み、その ID を返す */
	public String importDocumentBinaryToStorageWithTags(File stateFile, ArrayList<Object> tags) {
		String docId = generateDocumentId();
		// The file becomes a saved note directly; there is no working copy and no thumbnail.
		_contents.importStateFile(stateFile, docId);
		try {
			// A null tags list falls back to the current folder; renew is false, so the file keeps
			// its own dates unless it has no metadata at all.
			indexStoredDocument(docId, tagList((tags != null) ? tags : getCurrentFolder()), false);
		} catch (RuntimeException e) {
			// If indexing fails, the whole saved folder is removed, so no unindexed note is left
			// behind.
			_contents.deleteDocument(docId);
			throw e;
		}
		return docId;
	}

	/*------------------------------------------------------------------------*/
	/*    ノートの移動・情報・検索                                            */
	/*------------------------------------------------------------------------*/

	/** ノートを toTags のフォルダへ移せるなら true */
	public boolean checkMoveDocument(String docId, ArrayList<Object> fromTags, ArrayList<Object> toTags) {
		DmDocumentMetaData meta = _metaData.getMetaData(docId);
		String to = TdUtils.createAbsPath(toTags);
		// True when the note is indexed and the target folder exists, and either the note is in
		// the trash (any target, even its own folder) or the target differs from its current
		// folder.
		return meta != null && TdFolderManager.getInstance().existsFolder(to)
				&& (meta.isTrash() || !to.equals(meta.getFolderPath()));
	}

	/** ノートを fromTags のフォルダから toTags のフォルダへ移す (ゴミ箱からも出す) */
	public void moveDocument(String docId, ArrayList<Object> fromTags, ArrayList<Object> toTags) {
		// 外すのはノートが実際にあるフォルダのタグ (fromTags は一覧で見ていたフォルダ)
		DmDocumentMetaData meta = checkExists(docId);
		String to = TdUtils.createAbsPath(toTags);
		// The index folder is set directly to the target path rather than being worked out from
		// the tags by getAbsPathMatchTags.
		_metaData.setTags(docId, moveTags(_metaData.getTags(docId), meta.getFolderPath(), to), to);
	}

	/** ノートがそのフォルダ直下にあれば (ゴミ箱を除く) true */
	public boolean existsDocumentInFolder(String docId, Object absPath) {
		DmDocumentMetaData meta = _metaData.getMetaData(docId);
		// Compares the indexed folder path with the normalized path, so notes in subfolders of
		// absPath do not match.
		return meta != null && !meta.isTrash() && meta.getFolderPath().equals(TdUtils.normalizeAbsPath(absPath));
	}

	/** 保存済みノートの情報。無ければ null */
	public DmDocumentMetaData getDocumentInfo(String docId) {
		return _metaData.getMetaData(docId);
	}

	/** ノートのサムネイル画像 (まだ無いこともある) */
	public File getThumbnailFile(String docId) {
		return _contents.getThumbnailFile(docId);
	}

	/** 表題・本文・タグ・フォルダで探し、並べて返す */
	public List<DmDocumentMetaData> searchDocuments(DmDocumentSearchCondition condition) {
		return _metaData.search(condition);
	}

	/** 同じ共同編集の会議室のノート (無ければ null) */
	public String searchShareNoteByCompanyIdAndRoomId(String companyId, String roomId) {
		return _metaData.findShareNote(companyId, roomId);
	}

	/*------------------------------------------------------------------------*/
	/*    ゴミ箱                                                              */
	/*------------------------------------------------------------------------*/

	public void moveToTrash(String docId) {
		checkExists(docId);
		// Only the index flag changes; the files stay until deleteDocument removes them.
		_metaData.setTrash(docId, true);
	}

	public boolean hasDocumentInTrash() {
		return _metaData.hasTrash();
	}

	/** ノートを消す (ゴミ箱を空にする) */
	public void deleteDocument(String docId) {
		// The index entry is removed first, then the files; nothing checks first that the note
		// exists.
		_metaData.deleteMetaData(docId);
		_contents.deleteDocument(docId);
	}

	/*------------------------------------------------------------------------*/
	/*    フォルダ                                                            */
	/*------------------------------------------------------------------------*/

	public synchronized ArrayList<Object> getCurrentFolder() {
		// Returns a copy, so callers cannot change the stored list.
		return new ArrayList<Object>(_currentFolder);
	}

	public synchronized void ____setCurrentFolder(ArrayList<Object> tags) {
		// Stores a normalized copy (strings, no nulls or duplicates), so later changes to the
		// caller's list have no effect.
		_currentFolder = tagList(tags);
	}

	public void createFolder(TdFolderInfoBean folderInfo) {
		TdFolderManager.getInstance().createFolder(folderInfo);
	}

	/** フォルダ名を変える。中のノートも付いていく。新しいパスを返す */
	public String renameFolder(Object absPath, String newTagName) {
		String from = TdUtils.normalizeAbsPath(absPath);
		// TdFolderManager returns the renamed path, and the notes indexed under the old path are
		// relocated to it.
		String to = TdFolderManager.getInstance().renameFolder(from, newTagName);
		_metaData.relocateDocuments(from, to, true);
		return to;
	}

	/** fromTags のフォルダを toTags の下へ移せるなら true (自分の配下へ、同名のある所へは移せない) */
	public boolean checkMoveFolder(List<Object> fromTags, List<Object> toTags, List<Object> subFolders) {
		String from = TdUtils.createAbsPath(fromTags);
		String to = TdUtils.createAbsPath(toTags);
		TdFolderManager fm = TdFolderManager.getInstance();
		// Example: /A/B/ may be moved under /A/ (its own parent, a reorder only) even though /A/B/
		// exists there; /A/ may not go under /A/B/ because the target starts with the source. The
		// root (empty fromTags) is refused before childOf could be called on an empty list.
		return !fromTags.isEmpty() && fm.existsFolder(from) && fm.existsFolder(to) && !to.startsWith(from)
				&& (to.equals(TdUtils.getParentAbsPath(from)) || !fm.existsFolder(childOf(to, fromTags)));
	}

	/**
	 * fromTags のフォルダを toTags の下へ移し、toTags の子を subFolders (タグ名) の順に並べる。
	 * withDocuments ならノートも付いていき、でなければ元の親フォルダに残る。
	 */
	public void moveFolder(List<Object> fromTags, List<Object> toTags, List<Object> subFolders, boolean withDocuments) {
		if (!checkMoveFolder(fromTags, toTags, subFolders)) {
			// The same checks as checkMoveFolder guard the move; a failed check is reported as
			// DM0003.
			throw new CmException("DM0003", "cannot move the folder.");
		}
		String from = TdUtils.createAbsPath(fromTags);
		String to = TdUtils.createAbsPath(toTags);
		TdFolderManager fm = TdFolderManager.getInstance();
		// When the target is already the parent, nothing moves and only the reorder below runs.
		if (!to.equals(TdUtils.getParentAbsPath(from))) {
			String newPath = fm.moveFolder(from, to);
			// With withDocuments the notes follow to the new path; otherwise they are relocated to
			// the old parent folder.
			_metaData.relocateDocuments(from, withDocuments ? newPath : TdUtils.getParentAbsPath(from), withDocuments);
		}
		fm.reorderFolders(to, subFolders);
	}

	/** fromTags のフォルダを toTags の下へ複製できるなら true */
	public boolean checkCopyFolderFrom(List<Object> fromTags, List<Object> toTags, List<Object> subFolders) {
		String from = TdUtils.createAbsPath(fromTags);
		String to = TdUtils.createAbsPath(toTags);
		TdFolderManager fm = TdFolderManager.getInstance();
		return !fromTags.isEmpty() && fm.existsFolder(from) && fm.existsFolder(to) && !to.startsWith(from)
				&& !fm.existsFolder(childOf(to, fromTags));
	}

	/** fromTags のフォルダを配下ごと toTags の下へ複製する。withDocuments ならノートも複製する */
	public void copyFolder(List<Object> fromTags, List<Object> toTags, List<Object> subFolders, boolean withDocuments) {
		if (!checkCopyFolderFrom(fromTags, toTags, subFolders)) {
			throw new CmException("DM0004", "cannot copy the folder.");
		}
		String from = TdUtils.createAbsPath(fromTags);
		// Example: copying /A/B/ under /C/ gives newRoot /C/B/.
		String newRoot = childOf(TdUtils.createAbsPath(toTags), fromTags);
		ArrayList<String> folders = new ArrayList<String>();
		// collectFolders lists a folder before its children, so the loop below creates each parent
		// before its subfolders.
		collectFolders(from, folders);
		for (String folder : folders) {
			// Each path is mapped by swapping the source prefix for newRoot, e.g. /A/B/x/ becomes
			// /C/B/x/.
			createFolder(TdFolderInfoBean.beanWithAbsPath(newRoot + folder.substring(from.length()), null));
		}
		if (withDocuments) {
			for (String folder : folders) {
				String newFolder = newRoot + folder.substring(from.length());
				DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
				cond.setFolder(folder);
				// The search is made per folder, and each note's folder tags are rewritten from
				// the old folder to its new counterpart; the copies get renewed dates.
				for (DmDocumentMetaData meta : _metaData.search(cond)) {
					copyStoredDocument(meta.getEntityId(), moveTags(_metaData.getTags(meta.getEntityId()), folder, newFolder));
				}
			}
		}
	}

	/** parentTags の子フォルダを order (タグ名) の順に並べる */
	public void reOrderFolderIn(ArrayList<Object> parentTags, ArrayList<Object> order) {
		TdFolderManager.getInstance().reorderFolders(TdUtils.createAbsPath(parentTags), order);
	}

	/** フォルダを配下ごと消す。中のノートはゴミ箱へ */
	public void deleteFolder(String absPath) {
		String path = TdUtils.normalizeAbsPath(absPath);
		// The root folder, with no tag names, is ignored.
		if (!TdUtils.getTagNameList(path).isEmpty()) {
			// Notes under the folder are trashed before the folder definitions are deleted.
			_metaData.trashDocumentsUnder(path);
			TdFolderManager.getInstance().deleteFolder(path);
		}
	}

	/** フォルダを配下ごと消す。中のノートは親フォルダへ移る */
	public void deleteFolderRecursive(Object absPath) {
		String path = TdUtils.normalizeAbsPath(absPath);
		if (!TdUtils.getTagNameList(path).isEmpty()) {
			// Notes are relocated to the parent before the folder definitions are deleted.
			_metaData.relocateDocuments(path, TdUtils.getParentAbsPath(path), false);
			TdFolderManager.getInstance().deleteFolder(path);
		}
	}

	/*------------------------------------------------------------------------*/
	/*    タグ                                                                */
	/*------------------------------------------------------------------------*/

	public ArrayList<TdTagInfoBean> getTagList() {
		return TdTagInfoManager.getInstance().getTagInfoList();
	}

	/** タグ (TdTagInfoBean)。無ければ null */
	public Object getTag(String tagId) {
		return TdTagInfoManager.getInstance().getTagInfo(tagId);
	}

	/** フォルダ直下のノートに付いている (フォルダ以外の) タグ */
	public ArrayList<Object> getTagsInFolder(Object absPath) {
		return _metaData.getTagsInFolder(TdUtils.normalizeAbsPath(absPath));
	}

	/** ノートのタグ (フォルダのタグが先)。ノートが無ければ null */
	public ArrayList<Object> getTagIdListForDocument(String docId) {
		return _metaData.getTags(docId);
	}

	/**
	 * タグに合うフォルダのタグの並び: ルートから、子フォルダ (並び順) のうちタグに含まれる最初のものをたどる。
	 */
	public ArrayList<Object> getAbsPathMatchTags(List<Object> tags) {
		// tagList turns null tags into an empty list, so the result is then empty.
		ArrayList<Object> rest = tagList(tags);
		ArrayList<Object> result = new ArrayList<Object>();
		TdFolderManager fm = TdFolderManager.getInstance();
		boolean found = true;
		// Each pass goes one level deeper: among the children of the path built so far, the first
		// one (in the order getChildFolders returns) whose name is still in the remaining tags is
		// added. The loop ends when no child matches. Example: tags [X, B, A] with folders /A/ and
		// /A/B/ give [A, B], and X is left over.
		while (found) {
			found = false;
			for (TdFolderInfoBean child : fm.getChildFolders(TdUtils.createAbsPath(result))) {
				// A folder's own name is the last entry of its tagsList.
				Object name = child.tagsList.get(child.tagsList.size() - 1);
				// Removing the matched tag means each tag can place the note at most one level
				// deeper.
				if (rest.remove(name)) {
					result.add(name);
					found = true;
					break;
				}
			}
		}
		return result;
	}

	public void deleteTag(String tagName) {
		TdTagInfoManager.getInstance().deleteTagInfo(tagName);
	}

	/*------------------------------------------------------------------------*/
	/*    内部                                                                */
	/*------------------------------------------------------------------------*/

	/** 索引に書く内容 (モデルを開いている間に読む) */
	private static class Index {
		/**
		 * Snapshot of everything putIndex writes, taken while the model is still open, so it stays
		 * usable after the editor or manager is closed.
		 */
		final DmDocumentMetaData meta = new DmDocumentMetaData();
		final ArrayList<Object> tags;
		final String text;
		final String companyId;
		final String roomId;

		Index(String docId, NtDocumentEditorForMetaData editor) {
			meta.setEntityId(docId);
			meta.setTitle((String)editor.metaDataForKey("title"));
			// Only Boolean.TRUE counts as a template; null or any other value gives false.
			meta.setTemplateFlg(Boolean.TRUE.equals(editor.metaDataForKey("template")));
			meta.setMimeType((String)editor.metaDataForKey("mimeType"));
			// toDate turns a missing or non-numeric value into a null date.
			meta.setCreate(toDate(editor.metaDataForKey("create")));
			meta.setUpdate(toDate(editor.metaDataForKey("update")));
			meta.setLastAccess(toDate(editor.metaDataForKey("lastaccess")));
			tags = tagList((List<?>)editor.metaDataForKey("tags"));
			IModel root = editor.getModelManager().getRootModel();
			StringBuilder sb = new StringBuilder();
			// Body text is gathered from the whole model tree, so search can find text in any
			// page.
			collectText(root, sb);
			text = sb.toString();
			IModel share = root.getPropertyAsModel(SHARE_SETTINGS);
			// A note without share settings is indexed with empty company and room IDs.
			companyId = (share != null) ? share.getPropertyAsString("companyId", "") : "";
			roomId = (share != null) ? share.getPropertyAsString("roomId", "") : "";
		}
	}

	private void putIndex(Index index) {
		// The folder is worked out from the tags at write time, so it is the deepest existing
		// folder the tags reach.
		String folder = TdUtils.createAbsPath(getAbsPathMatchTags(index.tags));
		_metaData.putMetaData(index.meta, folder, index.tags, index.text, index.companyId, index.roomId);
	}

	/**
	 * 保存済みノートの .state からメタデータを読んで索引に書く。メタデータが無ければ新しいノートのものにする。
	 * tags が null ならノートのメタデータのタグ。renew なら作成・更新日時を今にする (複製)。
	 */
	void indexStoredDocument(String docId, List<Object> tags, boolean renew) {
		// Reads the saved state file directly, not a working copy.
		IModelManager manager = ModelManagerFactory.restoreModelManager(_contents.getStateFile(docId));
		if (manager == null) {
			// An unreadable state file is reported as DM0005.
			throw new CmException("DM0005", "not a document: " + docId);
		}
		try {
			NtDocumentEditorForMetaData editor = new NtDocumentEditorForMetaData(manager);
			// A file with no metadata dictionary is treated as new: empty title, current dates and
			// empty tags, unless tags are supplied below.
			if (manager.getRootModel().getPropertyAsDictionary(NtDocumentEditorForMetaData.METADATA_PROPERTY) == null) {
				doInitMetaData(editor);
			}
			if (renew) {
				Double now = DmUtils.nowDateAsNumber();
				editor.setMetaData("create", now);
				editor.setMetaData("update", now);
				editor.setMetaData("lastaccess", now);
			}
			if (tags != null) {
				editor.setMetaData("tags", tagList(tags));
			}
			// The changed metadata is written back into the saved .state before indexing, so the
			// file and the index agree.
			manager.ensureSavedToStateData(new ModelManagerSaveContext());
			putIndex(new Index(docId, editor));
		} finally {
			// The manager is closed even when indexing throws.
			manager.close();
		}
	}

	/** 保存済みノートを複製して新しい ID を返す。tags が null なら同じタグ */
	private String copyStoredDocument(String docId, List<Object> tags) {
		String newId = generateDocumentId();
		_contents.copyDocument(docId, newId);
		try {
			// A null tags list means the source's indexed tags; renew is true, so the copy's
			// create, update and lastaccess are all now.
			indexStoredDocument(newId, (tags != null) ? tags : _metaData.getTags(docId), true);
		} catch (RuntimeException e) {
			// If indexing the copy fails, its saved folder is deleted and the exception is
			// rethrown.
			_contents.deleteDocument(newId);
			throw e;
		}
		return newId;
	}

	private static void save(NtDocumentEditorForMetaData editor) {
		// Writes to the state file the editor opened, which for opened notes is the working copy,
		// not the saved note.
		editor.getModelManager().ensureSavedToStateData(new ModelManagerSaveContext());
	}

	private DmDocumentMetaData checkExists(String docId) {
		DmDocumentMetaData meta = _metaData.getMetaData(docId);
		// Both checks are needed: the index entry alone does not prove the state file exists, nor
		// the other way round.
		if (meta == null || !_contents.existsDocument(docId)) {
			throw new CmException("DM0006", "no such document: " + docId);
		}
		return meta;
	}

	private static boolean isLocal(String driveId) {
		// A null or empty drive ID means the local store.
		return driveId == null || driveId.isEmpty();
	}

	private static SdDriveDocumentManager driveDocumentManager(String driveId) {
		SdDriveDocumentManager manager = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
		if (manager == null) {
			// An unknown drive ID is reported as DM0007.
			throw new CmException("DM0007", "no such drive: " + driveId);
		}
		return manager;
	}

	/** ドライブの文書管理の結果: 成功ならその editor、失敗ならその SdError を持つ DmSdException */
	private static class DriveResult {
		private NtDocumentEditor _editor;
		private SdError _error;

		final SdSuccessBlock success = new SdSuccessBlock() {
			@SuppressWarnings("unchecked")
			@Override
			public Void call() {
				// The success argument is a Map, and the opened editor is stored under the key
				// "editor".
				_editor = (NtDocumentEditor)((Map<String, Object>)getArgument()).get("editor");
				return null;
			}
		};
		final SdFailureBlock failure = new SdFailureBlock() {
			@Override
			public Void call() {
				// The failure argument is kept as the SdError that editor() later wraps in
				// DmSdException.
				_error = getArgument();
				return null;
			}
		};

		NtDocumentEditor editor() {
			if (_editor == null) {
				// Also reached when neither callback has run yet, in which case the exception
				// carries a null error.
				throw new DmSdException(_error, "drive document error: " + _error);
			}
			return _editor;
		}
	}

	/** タグの並びを文字列の並びにする (null は空) */
	private static ArrayList<Object> tagList(List<?> tags) {
		ArrayList<Object> list = new ArrayList<Object>();
		if (tags != null) {
			for (Object tag : tags) {
				// Duplicates are compared after toString, so ["A", null, "A", "B"] becomes ["A",
				// "B"].
				if (tag != null && !list.contains(tag.toString())) {
					list.add(tag.toString());
				}
			}
		}
		return list;
	}

	/** フォルダを移すときのタグ: fromFolder のタグを外し、toFolder のタグを先に付ける */
	private static ArrayList<Object> moveTags(List<Object> tags, String fromFolder, String toFolder) {
		ArrayList<Object> rest = tagList(tags);
		// Removes every tag of the source folder path, then starts the result with the target
		// folder's tags so that folder tags come first. Example: [A, B, X] moved from /A/B/ to /C/
		// gives [C, X].
		rest.removeAll(TdUtils.getTagNameList(fromFolder));
		ArrayList<Object> result = TdUtils.getTagNameList(toFolder);
		for (Object tag : rest) {
			// A remaining tag that already appears in the target path is not added a second time.
			if (!result.contains(tag)) {
				result.add(tag);
			}
		}
		return result;
	}

	/** parent の下の、tags の最後のタグの名前のフォルダ */
	private static String childOf(String parent, List<Object> tags) {
		// parent must end with "/" and tags must be non-empty; e.g. "/C/" with [A, B] gives
		// "/C/B/".
		return parent + tags.get(tags.size() - 1) + "/";
	}

	private static void collectFolders(String path, List<String> out) {
		// Pre-order: the folder itself first, then each child's whole subtree.
		out.add(path);
		for (TdFolderInfoBean child : TdFolderManager.getInstance().getChildFolders(path)) {
			collectFolders(child.absPath, out);
		}
	}

	private static void collectText(IModel model, StringBuilder sb) {
		// Model-valued properties are searched recursively; only String values of properties named
		// "text" are added, each followed by a newline.
		for (String name : model.getPropertyNames()) {
			Object value = model.getPropertyAsObject(name);
			if (value instanceof IModel) {
				collectText((IModel)value, sb);
			} else if (TEXT_PROPERTY.equals(name) && value instanceof String) {
				sb.append((String)value).append('\n');
			}
		}
		// Child models are visited after the properties, in index order.
		for (int i = 0; i < model.getChildCount(); i++) {
			collectText(model.getChildAt(i), sb);
		}
	}

	private static Date toDate(Object unixTime) {
		// Fractional seconds, as stored by DmUtils, are passed through as a double; a null or
		// non-number value gives null.
		return (unixTime instanceof Number) ? TimeUtils.unixtime2datetime(((Number)unixTime).doubleValue()) : null;
	}
}
