/*
 * Stores a file at root/entityId/fileType for the library managers, each of which passes its own
 * root folder. write streams the data into a temporary file beside the target and then renames it
 * over the target, so a half-written copy never sits at the final name. writeFromFile opens a
 * source file and hands it to write. delete removes the file and then removes its folder once the
 * folder is empty.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * entityId ごとのフォルダにファイル種別名でファイルを置く (root/entityId/fileType)
 */
class DmLibraryFileStore {

	static File file(File root, String entityId, String fileType) {
		return new File(new File(root, entityId), fileType);
	}

	// 一時ファイルに書いてから置き換える
	static boolean write(File root, String entityId, String fileType, InputStream in) {
		File dest = file(root, entityId, fileType);
		File dir = dest.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		// The temporary file sits in the target's own folder, so the rename never crosses
		// directories.
		File temp = new File(dir, fileType + ".tmp");
		try {
			OutputStream out = new FileOutputStream(temp);
			try {
				// in is read to its end but is not closed here; the caller owns it, as
				// writeFromFile shows by closing its own stream.
				CmUtils.copyStream(out, in);
			} finally {
				out.close();
			}
			return temp.renameTo(dest);
		} catch (Exception e) {
			CmLog.error(e, "[DmLibraryFileStore] write " + dest.getPath());
			temp.delete();
			return false;
		}
	}

	static boolean writeFromFile(File root, String entityId, String fileType, File src) throws Exception {
		InputStream in = new FileInputStream(src);
		try {
			return write(root, entityId, fileType, in);
		} finally {
			in.close();
		}
	}

	// ファイルを消し、空になったフォルダも消す
	static void delete(File root, String entityId, String fileType) {
		File f = file(root, entityId, fileType);
		f.delete();
		File dir = f.getParentFile();
		// dir.list() returns null when the folder is missing, and the folder is removed only when
		// it has no entries left.
		String[] rest = dir.list();
		if (rest != null && rest.length == 0) {
			dir.delete();
		}
	}
}
