/*
 * Keeps one shared drive's notes and folders on local storage and reconciles them with the server
 * over WebDAV. Every mutation edits three in-memory JSON collections under the object's monitor
 * and then rewrites index.json in full with save(). The collections are a note map, an ordered
 * folder list and a queue of ids to delete on the server. A note counts as changed when the SHA-1
 * of its file differs from the hash stored at the last sync, so emptying a stored hash forces an
 * upload. syncWithServer drains the delete queue, uploads changed notes, downloads new or newer
 * notes, and drops notes that vanished from the server. Editing runs on a copy under editing/,
 * which closeDocument copies back on save.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.sync.DmIntentServiceEventParams;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.td.TdUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1つの共有ドライブのノートとフォルダ (DmDocumentManager の共有ドライブ版)。
 * ノートはドライブのフォルダ (files/SharedDrives/<driveId>/) に状態ファイルとして置き (編集中は editing/ の写しを開く)、
 * 索引 index.json に ノート (フォルダのパス、サーバーでのリビジョン、同期したときの内容のハッシュ)、
 * フォルダの並び、サーバーから消すノートを持つ。
 * 結果は呼び出したスレッドのまま、戻る前に SdSuccessBlock / SdFailureBlock で返す。
 */
public class SdDriveDocumentManager
{
	/**
	 * Name of the index file inside _dir; save() always rewrites it whole, never in part.
	 */
	private static final String INDEX_FILE = "index.json";
	private static final String NOTE_EXT = ".note";

	private final String _driveId;
	private final File _dir;
	private final SdCloudService _cloudService;
	/**
	 * Note id → {"revision": server revision, 0 until uploaded or downloaded; "hash": SHA-1 hex of
	 * the note file at the last sync; "tags": folder path}.
	 */
	private JSONObject _docs;
	/**
	 * Folder paths in display order; addFolder appends parents before children, and
	 * reOrderFolderIn rewrites the order.
	 */
	private JSONArray _folders;
	/**
	 * Ids of removed notes that had a server revision; each one waits here until syncWithServer
	 * deletes it on the server.
	 */
	private JSONArray _deleted;
	/**
	 * Set by local changes and by setNeedSyncFlag; cleared by resetNeedSyncFlag or at the end of a
	 * syncWithServer run that is neither cancelled nor failed; kept in the index.
	 */
	private boolean _needSync;

	public SdDriveDocumentManager(String p_driveId, File p_dir)
	{
		_driveId = p_driveId;
		_dir = p_dir;
		_cloudService = new SdCloudService(p_driveId);
		// The index is read at construction, so a drive with no index.json starts with empty
		// collections.
		load();
	}

	public String getDriveId()
	{
		return _driveId;
	}

	public SdCloudService getCloudService()
	{
		return _cloudService;
	}

	//==================================================
	// 索引
	//==================================================
	private synchronized void load()
	{
		// Resetting first means a missing index leaves everything empty. A JSONException stops the
		// assignments where it occurs, so keys parsed before it keep their values and later ones
		// stay empty.
		_docs = new JSONObject();
		_folders = new JSONArray();
		_deleted = new JSONArray();
		File index = new File(_dir, INDEX_FILE);
		if (index.exists()) {
			try {
				JSONObject json = new JSONObject(CmUtils.readStringFromFile(index));
				_docs = json.getJSONObject("docs");
				_folders = json.getJSONArray("folders");
				_deleted = json.getJSONArray("deleted");
				// optBoolean reads an absent key as false.
				_needSync = json.optBoolean("needSync");
			} catch (JSONException e) {
				CmLog.error(e, "SdDriveDocumentManager: broken index of " + _driveId);
			}
		}
	}

	private synchronized void save()
	{
		try {
			// The directory may not exist yet or may have been removed by clearLocalData, so it is
			// recreated before every write.
			_dir.mkdirs();
			JSONObject json = new JSONObject().put("docs", _docs).put("folders", _folders).put("deleted", _deleted).put("needSync", _needSync);
			CmUtils.writeStringToFile(new File(_dir, INDEX_FILE), json.toString(), false);
		} catch (JSONException e) {
			// Rethrown unchecked so that callers of save() need not declare JSONException.
			throw new IllegalStateException(e);
		}
	}

	/** 変更があって同期がいるか */
	public synchronized boolean needSyncFlag()
	{
		return _needSync;
	}

	public synchronized void resetNeedSyncFlag()
	{
		_needSync = false;
		save();
	}

	/** サーバー側が変わっているのを見つけたとき (SdDriveUpdateChecker) */
	public synchronized void setNeedSyncFlag()
	{
		_needSync = true;
		save();
	}

	/** ドライブのローカルのデータをすべて消す */
	public synchronized void clearLocalData()
	{
		// Deletes the notes, editing copies and index together. load() then empties docs, folders
		// and deleted but does not touch _needSync.
		CmUtils.deleteDirOrFile(_dir);
		load();
	}

	File noteFile(String p_docId)
	{
		// The synced copy of a note, <dir>/<docId>.note; hashes, uploads and downloads all use
		// this file, never the editing copy.
		return new File(_dir, p_docId + NOTE_EXT);
	}

	/** 編集中の写し */
	private File editingFile(String p_docId)
	{
		return new File(new File(_dir, "editing"), p_docId + NOTE_EXT);
	}

	private static String newDocumentId()
	{
		// A random UUID in upper case serves as both the index key and the file name.
		return UUID.randomUUID().toString().toUpperCase();
	}

	/** ノートを索引に載せる (変更ありとして) */
	private synchronized void putDoc(String p_docId, String p_path) throws JSONException
	{
		// An existing entry keeps its revision and hash. A new one starts at revision 0 with an
		// empty hash, so it is uploaded as new and is never queued for server deletion.
		JSONObject doc = _docs.optJSONObject(p_docId);
		if (doc == null) {
			doc = new JSONObject().put("revision", 0).put("hash", "");
			_docs.put(p_docId, doc);
		}
		doc.put("tags", p_path);
		// Also registers every missing ancestor folder of the path.
		addFolder(p_path);
		// Does not call save(); each caller saves after its own batch of changes.
		_needSync = true;
	}

	//==================================================
	// 問い合わせ
	//==================================================
	/** ノートの索引 (なければ null) */
	public synchronized Object getDocumentInfo(String p_docId)
	{
		return _docs.optJSONObject(p_docId);
	}

	public synchronized List<String> getTagNameListForDocument(String p_docId)
	{
		JSONObject doc = _docs.optJSONObject(p_docId);
		// Returns null for an unknown id; otherwise the tag list is derived from the stored path.
		return (doc != null) ? SdUtils.tagsFromPath(doc.optString("tags")) : null;
	}

	/** フォルダ p_absPath 以下にあるノートのタグ */
	public synchronized List<SdTagBean> getTagsInFolder(Object p_absPath)
	{
		// LinkedHashSet drops repeated tag names but keeps the order in which they first appear.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		// docIdsUnder matches by prefix, so notes in subfolders contribute their tags too.
		for (String docId : docIdsUnder(String.valueOf(p_absPath))) {
			names.addAll(SdUtils.tagsFromPath(_docs.optJSONObject(docId).optString("tags")));
		}
		List<SdTagBean> tags = new ArrayList<SdTagBean>();
		for (String name : names) {
			tags.add(new SdTagBean(name));
		}
		return tags;
	}

	public synchronized boolean existsFolder(Object p_absPath)
	{
		String path = String.valueOf(p_absPath);
		// The root "/" always exists and is never stored in _folders.
		return "/".equals(path) || indexOfFolder(path) >= 0;
	}

	/** タグの並びに合うフォルダのパス (無いところは、ある一番深い親) */
	public synchronized String getAbsPathMatchTags(List<String> p_tags)
	{
		List<String> tags = (p_tags != null) ? new ArrayList<String>(p_tags) : new ArrayList<String>();
		// Drops trailing tags until a stored folder matches. For example, tags [A, B, C] with only
		// [A] stored try [A, B, C], then [A, B], then stop at [A].
		while (!tags.isEmpty() && !existsFolder(SdUtils.pathFromTags(tags))) {
			tags.remove(tags.size() - 1);
		}
		return SdUtils.pathFromTags(tags);
	}

	private List<String> docIdsUnder(String p_path)
	{
		List<String> ids = new ArrayList<String>();
		Iterator<String> keys = _docs.keys();
		while (keys.hasNext()) {
			String id = keys.next();
			if (_docs.optJSONObject(id).optString("tags").startsWith(p_path)) {
				ids.add(id);
			}
		}
		return ids;
	}

	//==================================================
	// フォルダ
	//==================================================
	private int indexOfFolder(String p_path)
	{
		for (int i = 0; i < _folders.length(); i++) {
			if (p_path.equals(_folders.optString(i))) {
				return i;
			}
		}
		return -1;
	}

	/** フォルダとその親を (無ければ) 作る */
	private void addFolder(String p_path)
	{
		List<String> tags = SdUtils.tagsFromPath(p_path);
		// Builds each prefix of the tag list in turn, so [A, B] first adds the path for [A] and
		// then the one for [A, B], keeping parents ahead of children.
		for (int i = 1; i <= tags.size(); i++) {
			String path = SdUtils.pathFromTags(tags.subList(0, i));
			if (indexOfFolder(path) < 0) {
				_folders.put(path);
			}
		}
	}

	/** p_path とその下のフォルダを p_newPath の下へ付け替える (ノートも) */
	private void renamePathPrefix(String p_path, String p_newPath) throws JSONException
	{
		for (int i = 0; i < _folders.length(); i++) {
			String path = _folders.optString(i);
			// Rewrites each entry in place, so the folder and its descendants keep their positions
			// in the order.
			if (path.startsWith(p_path)) {
				_folders.put(i, p_newPath + path.substring(p_path.length()));
			}
		}
		for (String docId : docIdsUnder(p_path)) {
			JSONObject doc = _docs.getJSONObject(docId);
			doc.put("tags", p_newPath + doc.getString("tags").substring(p_path.length()));
			// An empty hash makes changedDocs report the note, so the next sync uploads it under
			// its new path.
			doc.put("hash", "");
		}
	}

	/** 直下のフォルダのパス (保存順) */
	public synchronized List<String> getChildFolders(Object p_absPath)
	{
		String path = String.valueOf(p_absPath);
		// Direct children are the folders under this path that have exactly one more tag.
		int depth = SdUtils.tagsFromPath(path).size();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < _folders.length(); i++) {
			String f = _folders.optString(i);
			if (f.startsWith(path) && SdUtils.tagsFromPath(f).size() == depth + 1) {
				list.add(f);
			}
		}
		return list;
	}

	/** そのフォルダにちょうど属するノート */
	public synchronized List<String> getDocumentIDsInFolder(Object p_absPath)
	{
		List<String> ids = new ArrayList<String>();
		Iterator<String> keys = _docs.keys();
		while (keys.hasNext()) {
			String id = keys.next();
			// Exact match, unlike docIdsUnder: notes in subfolders are not included.
			if (_docs.optJSONObject(id).optString("tags").equals(String.valueOf(p_absPath))) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** フォルダ (と親) を作る */
	public void createFolder(Object p_absPath, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		synchronized (this) {
			addFolder(String.valueOf(p_absPath));
			_needSync = true;
			save();
		}
		// Success receives the path object exactly as it was passed in.
		p_success.perform(p_absPath);
	}

	public void deleteFolder(Object p_absPath, Object p_success, Object p_failure)
	{
		String path = String.valueOf(p_absPath);
		synchronized (this) {
			// Builds a new array that omits the folder and every folder under it.
			JSONArray folders = new JSONArray();
			for (int i = 0; i < _folders.length(); i++) {
				if (!_folders.optString(i).startsWith(path)) {
					folders.put(_folders.optString(i));
				}
			}
			_folders = folders;
			for (String docId : docIdsUnder(path)) {
				// removeDoc deletes each note file and queues for server deletion only those notes
				// that were synced.
				removeDoc(docId);
			}
			_needSync = true;
			save();
		}
		// The callbacks are typed Object; success runs only when an SdSuccessBlock was passed, and
		// p_failure is never called.
		if (p_success instanceof SdSuccessBlock) {
			((SdSuccessBlock)p_success).perform(path);
		}
	}

	/** 親フォルダの子の並びを p_order (タグ名) の順にする */
	public void reOrderFolderIn(Object p_parentTags, Object p_order, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		@SuppressWarnings("unchecked")
		String parent = SdUtils.pathFromTags((List<String>)p_parentTags);
		synchronized (this) {
			List<String> children = new ArrayList<String>();
			for (Object tag : (List<?>)p_order) {
				// Names in p_order that are not existing child folders are skipped. For example,
				// with parent "/A/", order [X, Y] and only "/A/Y/" stored, children becomes
				// ["/A/Y/"].
				String child = parent + tag + "/";
				if (indexOfFolder(child) >= 0) {
					children.add(child);
				}
			}
			// 並べ替える子 (とその下) を抜いて、親の直後に並べ直す
			JSONArray folders = new JSONArray();
			for (int i = 0; i < _folders.length(); i++) {
				String path = _folders.optString(i);
				if (!startsWithAny(path, children)) {
					folders.put(path);
				}
			}
			// Each listed child's subtree is appended to the end of the new array in p_order's
			// order, keeping the internal order of each subtree; unlisted folders keep their
			// relative order ahead of them.
			for (String child : children) {
				for (int i = 0; i < _folders.length(); i++) {
					if (_folders.optString(i).startsWith(child)) {
						folders.put(_folders.optString(i));
					}
				}
			}
			_folders = folders;
			save();
		}
		p_success.perform(parent);
	}

	private static boolean startsWithAny(String p_path, List<String> p_prefixes)
	{
		for (String prefix : p_prefixes) {
			if (p_path.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** フォルダ (とその中のノート) を p_toTags の下へ複製する */
	public void copyFolderFrom(List<String> p_fromTags, List<String> p_toTags, ArrayList<String> p_childrenOrder, boolean p_withDocuments,
			SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		String from = SdUtils.pathFromTags(p_fromTags);
		// The copy takes the source's last tag under p_toTags. For example, from [A, B] to [C]
		// gives the path for [C] followed by "B/".
		String to = SdUtils.pathFromTags(p_toTags) + p_fromTags.get(p_fromTags.size() - 1) + "/";
		try {
			synchronized (this) {
				// Refused when the source is not a stored folder, the target already exists, or
				// the target lies inside the source.
				if (indexOfFolder(from) < 0 || indexOfFolder(to) >= 0 || to.startsWith(from)) {
					p_failure.perform(new SdError(SdErrCode.OperationDeniedError));
					return;
				}
				// n is fixed before the loop so that the copies appended during it are not scanned
				// and copied again.
				for (int i = 0, n = _folders.length(); i < n; i++) {
					String path = _folders.optString(i);
					if (path.startsWith(from)) {
						_folders.put(to + path.substring(from.length()));
					}
				}
				if (p_withDocuments) {
					for (String docId : docIdsUnder(from)) {
						// Each copied note gets a fresh id and its own file; putDoc gives it
						// revision 0, so it uploads as a new note.
						String newId = newDocumentId();
						copyFile(noteFile(docId), noteFile(newId));
						putDoc(newId, to + _docs.getJSONObject(docId).getString("tags").substring(from.length()));
					}
				}
				_needSync = true;
				save();
			}
		} catch (Exception e) {
			CmLog.error(e, "SdDriveDocumentManager.copyFolderFrom");
			p_failure.perform(new SdError(SdErrCode.UnkownError));
			return;
		}
		p_success.perform(to);
	}

	/** フォルダを p_toParentTags の下へ移し、子の並びを p_order にする */
	public void moveFolderFrom(List<String> p_fromTags, List<String> p_toParentTags, List<String> p_order, boolean p_withDocuments,
			SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		String from = SdUtils.pathFromTags(p_fromTags);
		String to = SdUtils.pathFromTags(p_toParentTags) + p_fromTags.get(p_fromTags.size() - 1) + "/";
		try {
			synchronized (this) {
				// Moving a folder onto its own path is allowed and only reorders; any other target
				// follows the same rules as copyFolderFrom.
				if (indexOfFolder(from) < 0 || (!to.equals(from) && (indexOfFolder(to) >= 0 || to.startsWith(from)))) {
					p_failure.perform(new SdError(SdErrCode.OperationDeniedError));
					return;
				}
				renamePathPrefix(from, to);
				_needSync = true;
				save();
			}
		} catch (JSONException e) {
			p_failure.perform(new SdError(SdErrCode.UnkownError));
			return;
		}
		// Success is reported by reOrderFolderIn with the parent path, and p_order is applied
		// under the new parent.
		reOrderFolderIn(p_toParentTags, p_order, p_success, p_failure);
	}

	//==================================================
	// ノート
	//==================================================
	public void moveDocument(List<String> p_docIds, List<String> p_fromTags, List<String> p_toTags, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		try {
			synchronized (this) {
				for (String docId : p_docIds) {
					// An unknown id reports failure and returns before save(), so the index file
					// is not rewritten.
					if (!_docs.has(docId)) {
						p_failure.perform(new SdError(SdErrCode.UnkownError));
						return;
					}
					putDoc(docId, SdUtils.pathFromTags(p_toTags));
					// putDoc keeps the old hash; emptying it here marks the note as changed so
					// that its new path is uploaded.
					_docs.getJSONObject(docId).put("hash", "");
				}
				save();
			}
		} catch (JSONException e) {
			p_failure.perform(new SdError(SdErrCode.UnkownError));
			return;
		}
		p_success.perform(p_docIds);
	}

	/** このドライブのノートを別のドライブへ複製する */
	public void copyDocument(String p_docId, SdDriveDocumentManager p_to, List<String> p_tags, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		// The target drive makes the new id and copies the file; a null result means the import
		// failed.
		String newId = p_to.importFile(noteFile(p_docId), SdUtils.pathFromTags(p_tags));
		finish(newId, p_success, p_failure);
	}

	/** 手元 (ローカルのキャビネット) のノートをこのドライブへ複製する */
	public void copyDocumentFromLocalDrive(String p_docId, List<String> p_tags, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		String newId = importFile(DmDocumentContentsManager.getInstance().getStateFile(p_docId), SdUtils.pathFromTags(p_tags));
		finish(newId, p_success, p_failure);
	}

	/** このドライブのノートを手元のキャビネットへ複製する */
	public void copyDocumentToLocalDrive(String p_docId, List<String> p_tags, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		try {
			// RuntimeExceptions from the local import are caught below and reported as
			// UnkownError.
			String newId = DmDocumentManager.getInstance().importDocumentBinaryToStorageWithTags(noteFile(p_docId), new ArrayList<Object>(p_tags));
			finish(newId, p_success, p_failure);
		} catch (RuntimeException e) {
			CmLog.error(e, "SdDriveDocumentManager.copyDocumentToLocalDrive");
			p_failure.perform(new SdError(SdErrCode.UnkownError));
		}
	}

	private static void finish(String p_newId, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		// A null id means the import failed. Otherwise success receives a map holding only
		// "docId".
		if (p_newId == null) {
			p_failure.perform(new SdError(SdErrCode.UnkownError));
		} else {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("docId", p_newId);
			p_success.perform(result);
		}
	}

	/** ファイルを新しいIDのノートとして取り込む (失敗なら null) */
	String importFile(File p_file, String p_path)
	{
		// The file is copied before the index is touched, so a failed copy adds no index entry.
		String newId = newDocumentId();
		try {
			copyFile(p_file, noteFile(newId));
			synchronized (this) {
				putDoc(newId, p_path);
				save();
			}
			return newId;
		} catch (Exception e) {
			CmLog.error(e, "SdDriveDocumentManager.importFile");
			return null;
		}
	}

	private synchronized void removeDoc(String p_docId)
	{
		JSONObject doc = (JSONObject)_docs.remove(p_docId);
		// Only notes with a server revision are queued for deletion; a note that was never
		// uploaded is simply dropped.
		if (doc != null && doc.optInt("revision") > 0) {
			_deleted.put(p_docId);
		}
		noteFile(p_docId).delete();
	}

	/** ノートの中身を手元に用意する (無いか古ければサーバーから取る) */
	public void getDocumentContents(String p_docId, SdRequestCanceller p_canceller, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		File file = noteFile(p_docId);
		// An existing note file is returned without contacting the server; only a missing file is
		// fetched.
		if (!file.exists()) {
			try {
				writeFile(file, new FMWebDAVRequest(_driveId).get(p_docId, p_canceller));
				synchronized (this) {
					JSONObject doc = _docs.optJSONObject(p_docId);
					if (doc != null) {
						// Storing the hash of the fresh download keeps changedDocs from treating
						// it as a local change. Only a note already in the index gets a hash.
						doc.put("hash", hash(file));
						save();
					}
				}
			} catch (FMWebDAVRequest.DavException e) {
				p_failure.perform(new SdError(SdErrCode.fromServerCode(e.errorCode)));
				return;
			} catch (Exception e) {
				CmLog.error(e, "SdDriveDocumentManager.getDocumentContents");
				p_failure.perform(new SdError(SdErrCode.UnkownError));
				return;
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("docId", p_docId);
		result.put("file", file);
		p_success.perform(result);
	}

	/** ノートを開く。成功なら {"editor": NtDocumentEditor, "docId": ID} */
	public void editDocument(final String p_docId, final boolean p_isReadOnly, final SdSuccessBlock p_success, final SdFailureBlock p_failure)
	{
		getDocumentContents(p_docId, new SdRequestCanceller(), new SdSuccessBlock() {
			@Override
			public Void call() throws Exception {
				// Each open overwrites the editing copy from the note file, so the note file
				// changes only when closeDocument saves.
				copyFile(noteFile(p_docId), editingFile(p_docId));
				NtDocumentEditor editor = new NtDocumentEditor();
				// The editor gets the drive id and the path of the editing copy, not the note
				// file.
				editor.open(p_docId, _driveId, editingFile(p_docId), p_isReadOnly);
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("editor", editor);
				result.put("docId", p_docId);
				if (p_success != null) {
					p_success.perform(result);
				}
				return null;
			}
		}, failureOrLog(p_failure));
	}

	/** ノートを同じフォルダに複製して、その複製を開く */
	public void editCopiedDocument(String p_docId, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		JSONObject doc;
		synchronized (this) {
			doc = _docs.optJSONObject(p_docId);
		}
		// importFile files the copy under the original's folder path; an unknown original id gives
		// null and a failure.
		String newId = (doc != null) ? importFile(noteFile(p_docId), doc.optString("tags")) : null;
		if (newId == null) {
			p_failure.perform(new SdError(SdErrCode.UnkownError));
		} else {
			editDocument(newId, false, p_success, p_failure);
		}
	}

	/** 手元の用紙テンプレートのノートからこのドライブに新しいノートを作って開く */
	public void copyDocumentFromSheetTemplate(String p_docId, ArrayList<Object> p_tags, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		copyDocumentFromFile(DmDocumentContentsManager.getInstance().getStateFile(p_docId), p_tags, p_success, p_failure);
	}

	/** .state ファイル (用紙テンプレートの中身など) からこのドライブに新しいノートを作って開く */
	public void copyDocumentFromFile(File p_file, ArrayList<Object> p_tags, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		String newId = importFile(p_file, TdUtils.createAbsPath(p_tags));
		if (newId == null) {
			p_failure.perform(new SdError(SdErrCode.UnkownError));
		} else {
			editDocument(newId, false, p_success, p_failure);
		}
	}

	/** 手元のノートテンプレートからこのドライブに新しいノートを作って開く */
	public void newDocumentFromLocalDrive(String p_templateDocId, ArrayList<Object> p_tags,
			final IAction1<Map<String, Object>> p_success, final IAction1<SdError> p_failure)
	{
		// Adapts the IAction1 callbacks to blocks, casting the success argument to the result map.
		copyDocumentFromSheetTemplate(p_templateDocId, p_tags, new SdSuccessBlock() {
			@SuppressWarnings("unchecked")
			@Override
			public Void call() throws Exception {
				p_success.perform((Map<String, Object>)getArgument());
				return null;
			}
		}, new SdFailureBlock() {
			@Override
			public Void call() throws Exception {
				p_failure.perform(getArgument());
				return null;
			}
		});
	}

	/** 編集を終える。保存なら編集中の写しをノートにして、変更ありにする (読み取り専用は保存しない) */
	public void closeDocument(NtDocumentEditor p_editor, DmDocumentManagerCloseMode p_mode, Object p_options, SdFailureBlock p_failure)
	{
		String docId = p_editor.getDocumentID();
		// A read-only editor is closed without saving even in Save mode.
		boolean doSave = (p_mode == DmDocumentManagerCloseMode.Save) && !p_editor.isReadOnly();
		try {
			try {
				if (doSave) {
					p_editor.setMetaData("update", DmUtils.nowDateAsNumber());
					p_editor.getModelManager().clearAllUndo();
					p_editor.getModelManager().ensureSavedToStateData(new ModelManagerSaveContext());
				}
			} finally {
				p_editor.close();
				p_editor.setCurrentEditing(false);
			}
			if (doSave) {
				// The copy back happens only after the editor is closed. The new content's hash
				// then differs from the stored one, so the next sync uploads it.
				copyFile(editingFile(docId), noteFile(docId));
				synchronized (this) {
					_needSync = true;
					save();
				}
			}
			// Runs on both the save and discard paths; it is skipped when the copy back throws.
			editingFile(docId).delete();
		} catch (IOException e) {
			CmLog.error(e, "SdDriveDocumentManager.closeDocument " + docId);
			failureOrLog(p_failure).perform(new SdError(SdErrCode.UnkownError));
		} catch (RuntimeException e) {
			CmLog.error(e, "SdDriveDocumentManager.closeDocument " + docId);
			failureOrLog(p_failure).perform(new SdError(SdErrCode.UnkownError));
		}
	}

	/**
	 * A null failure block is replaced by one that only logs the error.
	 */
	private static SdFailureBlock failureOrLog(SdFailureBlock p_failure)
	{
		if (p_failure != null) {
			return p_failure;
		}
		return new SdFailureBlock() {
			@Override
			public Void call() throws Exception {
				CmLog.error("SdDriveDocumentManager: " + getArgument());
				return null;
			}
		};
	}

	//==================================================
	// 同期
	//==================================================
	/**
	 * サーバーのドライブと同期する: 消したノートを消し、変わったノートを上げ、サーバーで変わったノートを取る。
	 * @param p_additionOnly サーバーにある新しいノートを取るだけ (上げる・消すはしない)
	 * @param p_events 1ノートごとの "Sd_OneNoteStart" / "Sd_OneNoteEnd" などを受ける
	 * @return 失敗なら SdError、成功なら null
	 */
	public SdError syncWithServer(boolean p_upload, boolean p_download, boolean p_additionOnly,
			IAction1<DmIntentServiceEventParams> p_events, SdRequestCanceller p_canceller)
	{
		FMWebDAVRequest dav = new FMWebDAVRequest(_driveId);
		try {
			// The remote list is fetched once; the download phase and the removal of
			// server-deleted notes both rely on it.
			List<FMWebDAVRequest.Entry> remote = dav.list();
			Map<String, FMWebDAVRequest.Entry> remoteById = new HashMap<String, FMWebDAVRequest.Entry>();
			for (FMWebDAVRequest.Entry e : remote) {
				remoteById.put(e.docId, e);
			}
			if (p_upload && !p_additionOnly) {
				for (String docId : pendingDeletes()) {
					event(p_events, "Sd_OneNoteStart", docId, "delete");
					dav.delete(docId);
					event(p_events, "Sd_OneNoteEnd", docId, "delete");
					synchronized (this) {
						// Each finished server delete is removed from the queue and saved at once,
						// so a cancel or a later error keeps the progress made so far.
						_deleted = without(_deleted, docId);
						save();
					}
					// Cancelling returns null, the same as success, but leaves _needSync set
					// because the end of the method is not reached.
					if (p_canceller.isCancelled()) return null;
				}
				for (String docId : changedDocs()) {
					event(p_events, "Sd_OneNoteStart", docId, "upload");
					// Uploads the whole file under its folder path and stores the revision the
					// server returns, together with the hash of the uploaded file.
					int revision = dav.put(docId, docPath(docId), readFile(noteFile(docId)));
					synchronized (this) {
						JSONObject doc = _docs.getJSONObject(docId);
						doc.put("revision", revision).put("hash", hash(noteFile(docId)));
						save();
					}
					event(p_events, "Sd_OneNoteEnd", docId, "upload");
					if (p_canceller.isCancelled()) return null;
				}
			}
			if (p_download) {
				ArrayList<String> ids = new ArrayList<String>();
				for (FMWebDAVRequest.Entry e : remote) {
					if (needsDownload(e, p_additionOnly)) {
						ids.add(e.docId);
					}
				}
				event(p_events, "Sd_NotesStart", ids, null);
				// The download ids come from the remote list, so remoteById always has an entry
				// for each one.
				for (String docId : ids) {
					FMWebDAVRequest.Entry e = remoteById.get(docId);
					event(p_events, "Sd_OneNoteStart", docId, "download");
					writeFile(noteFile(docId), dav.get(docId, p_canceller));
					synchronized (this) {
						// putDoc applies the server's path and sets _needSync; the revision and
						// hash from this download then replace the stored ones.
						putDoc(docId, e.tags);
						_docs.getJSONObject(docId).put("revision", e.revision).put("hash", hash(noteFile(docId)));
						save();
					}
					event(p_events, "Sd_OneNoteEnd", docId, "download");
					if (p_canceller.isCancelled()) return null;
				}
				event(p_events, "Sd_NotesEnd", ids, null);
				if (!p_additionOnly) {
					// Server-side removals are applied only in a full download, never in
					// addition-only mode.
					removeDeletedOnServer(remoteById, p_events);
				}
			}
			synchronized (this) {
				_needSync = false;
				save();
			}
			return null;
		} catch (FMWebDAVRequest.DavException e) {
			// A DavException with code -200 returns null like success; any other code is mapped
			// through fromServerCode.
			return (e.errorCode == -200) ? null : new SdError(SdErrCode.fromServerCode(e.errorCode));
		} catch (Exception e) {
			CmLog.error(e, "SdDriveDocumentManager.syncWithServer " + _driveId);
			return new SdError(SdErrCode.UnkownError);
		}
	}

	/** 同期で上げる・消すものがあるか */
	public synchronized boolean hasLocalChanges()
	{
		return _deleted.length() > 0 || !changedDocs().isEmpty();
	}

	/** サーバーの一覧に、手元に無いノートか新しいリビジョンか、手元で同期したのに無くなったノートがあるか */
	public synchronized boolean differsFrom(List<FMWebDAVRequest.Entry> p_remote)
	{
		// Any remote note that is unknown or has a newer revision means a difference. Otherwise
		// the count of remote notes is compared with the count of synced local notes. For example,
		// 3 local notes with a revision against 2 remote entries means one note vanished on the
		// server.
		int known = 0;
		for (FMWebDAVRequest.Entry e : p_remote) {
			JSONObject doc = _docs.optJSONObject(e.docId);
			if (doc == null || e.revision > doc.optInt("revision")) {
				return true;
			}
			known++;
		}
		Iterator<String> keys = _docs.keys();
		int synced = 0;
		while (keys.hasNext()) {
			if (_docs.optJSONObject(keys.next()).optInt("revision") > 0) {
				synced++;
			}
		}
		return synced != known;
	}

	private synchronized List<String> pendingDeletes()
	{
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < _deleted.length(); i++) {
			ids.add(_deleted.optString(i));
		}
		return ids;
	}

	/** 前回の同期から中身か場所が変わったノート */
	private synchronized List<String> changedDocs()
	{
		List<String> ids = new ArrayList<String>();
		Iterator<String> keys = _docs.keys();
		while (keys.hasNext()) {
			String id = keys.next();
			File file = noteFile(id);
			// Notes without a local file are skipped, because they have never been fetched and so
			// cannot be changed.
			if (file.exists() && !hash(file).equals(_docs.optJSONObject(id).optString("hash"))) {
				ids.add(id);
			}
		}
		return ids;
	}

	private synchronized String docPath(String p_docId)
	{
		// A note with no stored path is uploaded at the root "/".
		return _docs.optJSONObject(p_docId).optString("tags", "/");
	}

	private synchronized boolean needsDownload(FMWebDAVRequest.Entry p_entry, boolean p_additionOnly)
	{
		JSONObject doc = _docs.optJSONObject(p_entry.docId);
		if (doc == null) {
			// An unknown remote note is downloaded unless it is waiting to be deleted on the
			// server.
			return !contains(_deleted, p_entry.docId);
		}
		// Addition-only mode never refreshes notes that are already known.
		return !p_additionOnly && p_entry.revision > doc.optInt("revision");
	}

	/** 前に同期したのにサーバーから無くなったノートを手元からも消す */
	private void removeDeletedOnServer(Map<String, FMWebDAVRequest.Entry> p_remote, IAction1<DmIntentServiceEventParams> p_events)
	{
		List<String> gone = new ArrayList<String>();
		synchronized (this) {
			Iterator<String> keys = _docs.keys();
			while (keys.hasNext()) {
				String id = keys.next();
				if (_docs.optJSONObject(id).optInt("revision") > 0 && !p_remote.containsKey(id)) {
					gone.add(id);
				}
			}
			for (String id : gone) {
				// Removed directly rather than through removeDoc, so the note is not queued for
				// deletion on the server.
				_docs.remove(id);
				noteFile(id).delete();
			}
			save();
		}
		for (String id : gone) {
			// Events are sent after the monitor is released.
			event(p_events, "Sd_OneNoteEnd", id, "delete");
		}
	}

	private void event(IAction1<DmIntentServiceEventParams> p_events, String p_name, Object p_entity, String p_action)
	{
		DmIntentServiceEventParams params = new DmIntentServiceEventParams(p_name).put("driveId", _driveId).put("action", p_action);
		// An ArrayList is sent as "entityIds"; anything else is cast to String and sent as
		// "entityId".
		if (p_entity instanceof ArrayList) {
			params.put("entityIds", (ArrayList<?>)p_entity);
		} else {
			params.put("entityId", (String)p_entity);
		}
		p_events.perform(params);
	}

	private static boolean contains(JSONArray p_array, String p_value)
	{
		for (int i = 0; i < p_array.length(); i++) {
			if (p_value.equals(p_array.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private static JSONArray without(JSONArray p_array, String p_value)
	{
		JSONArray result = new JSONArray();
		for (int i = 0; i < p_array.length(); i++) {
			if (!p_value.equals(p_array.optString(i))) {
				result.put(p_array.optString(i));
			}
		}
		return result;
	}

	//==================================================
	// ファイル
	//==================================================
	/** ファイルの内容のハッシュ (読めなければ "") */
	public static String hash(File p_file)
	{
		try {
			// A SHA-1 digest in lower-case hex, two characters per byte, 40 characters in all. Any
			// failure, such as an unreadable file, returns "".
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(readFile(p_file))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static byte[] readFile(File p_file) throws IOException
	{
		InputStream in = new FileInputStream(p_file);
		try {
			// The buffer is sized from the file length, and the loop reads until the buffer is
			// full or read returns no more bytes.
			byte[] data = new byte[(int)p_file.length()];
			int off = 0, n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			return data;
		} finally {
			in.close();
		}
	}

	public static void writeFile(File p_file, byte[] p_data) throws IOException
	{
		// Creates the parent directories first, for example editing/ for the first copy made
		// there.
		p_file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(p_file);
		try {
			out.write(p_data);
		} finally {
			out.close();
		}
	}

	private static void copyFile(File p_from, File p_to) throws IOException
	{
		// Reads the whole source into memory, then writes it out through writeFile.
		writeFile(p_to, readFile(p_from));
	}
}
