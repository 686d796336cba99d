/*
 * Keeps each note's files under the app's files directory, one folder per document ID, in a saved
 * area and a working area that use the same file names. Paths are built from the application
 * context on every call and are not cached. Working copies are made from saved notes or from
 * outside .state files, committed back by copying, and discarded by deleting their folder. All
 * copying goes through copyFiles and copyFile: the source must hold a state file, a missing
 * thumbnail at the source removes the one at the destination, and each file is written to a
 * temporary file that is then renamed into place.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ノートのファイル (アプリの files フォルダ、ノートごとに1フォルダ)。
 * 保存済み: files/documents/ドキュメントID/ (document.state, thumbnail.png)
 * 編集中: files/editing/ドキュメントID/ (同じ名前の作業コピー。閉じるときに保存済みへ戻すか捨てる)
 */
public class DmDocumentContentsManager {

	private static final String DOCUMENTS_DIR = "documents";
	private static final String EDITING_DIR = "editing";
	private static final String STATE_FILE = "document.state";
	private static final String THUMBNAIL_FILE = "thumbnail.png";
	/**
	 * These two names are the only files copied between folders; other files in a note folder are
	 * not copied.
	 */
	private static final String[] FILES = { STATE_FILE, THUMBNAIL_FILE };
	/** 編集中ノートの復元情報 */
	private static final String RESTORE_FILE = "current.json";

	private static final DmDocumentContentsManager _instance = new DmDocumentContentsManager();

	public static DmDocumentContentsManager getInstance() {
		return _instance;
	}

	private static File filesDir(String name) {
		// Resolved on each call from the application context.
		return new File(CmUtils.getApplicationContext().getFilesDir(), name);
	}

	public File getDocumentDirectory(String docId) {
		return new File(filesDir(DOCUMENTS_DIR), docId);
	}

	public File getStateFile(String docId) {
		return new File(getDocumentDirectory(docId), STATE_FILE);
	}

	public File getThumbnailFile(String docId) {
		return new File(getDocumentDirectory(docId), THUMBNAIL_FILE);
	}

	public boolean existsDocument(String docId) {
		// A note counts as existing only when its state file is a regular file; a null ID gives
		// false and the thumbnail is not required.
		return docId != null && getStateFile(docId).isFile();
	}

	/** 保存済みノートの ID */
	public List<String> getDocumentIds() {
		List<String> ids = new ArrayList<String>();
		// listFiles gives null when the folder is missing or unreadable, which yields an empty
		// list; folders without a state file are skipped.
		File[] dirs = filesDir(DOCUMENTS_DIR).listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (new File(dir, STATE_FILE).isFile()) {
					ids.add(dir.getName());
				}
			}
		}
		return ids;
	}

	public File getEditingDirectory(String docId) {
		return new File(filesDir(EDITING_DIR), docId);
	}

	public File getEditingStateFile(String docId) {
		return new File(getEditingDirectory(docId), STATE_FILE);
	}

	public File getEditingThumbnailFile(String docId) {
		return new File(getEditingDirectory(docId), THUMBNAIL_FILE);
	}

	public File getRestoreDataFile() {
		return new File(filesDir(EDITING_DIR), RESTORE_FILE);
	}

	/** 作業コピーを作る (保存済みの fromId を toId の作業フォルダへ)。前の作業コピーは消す */
	public void copyToEditing(String fromId, String toId) {
		// Deleting the whole working folder first also removes files outside FILES that copyFiles
		// would leave in place.
		deleteEditing(toId);
		copyFiles(getDocumentDirectory(fromId), getEditingDirectory(toId));
	}

	/** stateFile を toId の作業コピーにする */
	public void copyStateToEditing(File stateFile, String toId) {
		deleteEditing(toId);
		copyFile(stateFile, getEditingStateFile(toId));
	}

	/** 作業コピーを保存済みに置き換える */
	public void commitEditing(String docId) {
		// The working folder is left in place; callers remove it with deleteEditing.
		copyFiles(getEditingDirectory(docId), getDocumentDirectory(docId));
	}

	public void deleteEditing(String docId) {
		CmUtils.deleteDirOrFile(getEditingDirectory(docId));
	}

	/** 作業コピーをすべて消す (異常終了の残り) */
	public void deleteAllEditing() {
		CmUtils.deleteDirOrFile(filesDir(EDITING_DIR));
	}

	public void copyDocument(String fromId, String toId) {
		copyFiles(getDocumentDirectory(fromId), getDocumentDirectory(toId));
	}

	/** stateFile を新しいノート docId として置く */
	public void importStateFile(File stateFile, String docId) {
		// Only the state file is placed; copyFile creates the note folder when it is missing.
		copyFile(stateFile, getStateFile(docId));
	}

	public void deleteDocument(String docId) {
		CmUtils.deleteDirOrFile(getDocumentDirectory(docId));
	}

	// ノートのファイル (あるものだけ) をコピーする。無いものはコピー先からも消す
	private static void copyFiles(File fromDir, File toDir) {
		// Checked before anything is written, so a source without a state file leaves the
		// destination untouched.
		if (!new File(fromDir, STATE_FILE).isFile()) {
			throw new CmException("DmDocumentContentsManager: no document in " + fromDir);
		}
		for (String name : FILES) {
			File from = new File(fromDir, name);
			if (from.isFile()) {
				copyFile(from, new File(toDir, name));
			} else {
				// Mirrors the source, so a thumbnail that is absent there does not survive at the
				// destination.
				new File(toDir, name).delete();
			}
		}
	}

	// 一時ファイルに書いてから置き換える
	private static void copyFile(File from, File to) {
		File dir = to.getParentFile();
		// The destination folder is created when it is missing, which is how new saved and working
		// folders come into being.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new CmException("DmDocumentContentsManager: cannot create " + dir);
		}
		// The temporary file sits in the target's own folder, so the rename stays inside one
		// directory.
		File tmp = new File(dir, to.getName() + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(tmp);
			CmUtils.copyStream(out, in);
		} catch (IOException e) {
			throw new CmException("DmDocumentContentsManager: cannot copy " + from, e);
		} finally {
			// Both streams are closed before the rename, so the temporary file is complete when it
			// takes the target name.
			CmUtils.closeQuietly(in);
			CmUtils.closeQuietly(out);
		}
		// When the rename fails, the temporary file is removed and the copy is reported as failed.
		if (!tmp.renameTo(to)) {
			tmp.delete();
			throw new CmException("DmDocumentContentsManager: cannot write " + to);
		}
	}
}
