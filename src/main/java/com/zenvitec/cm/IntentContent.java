/*
 * Turns a VIEW or SEND intent into a readable local file plus a display filename and MIME type.
 * getContent picks the URI, derives a name and a type through fallbacks, then uses a file-scheme
 * path directly or copies content-scheme data into a temp file. Only copied files are marked
 * temporary, so dispose deletes them and leaves the sender's own file alone.
 */
package com.zenvitec.cm;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * VIEW / SEND インテントが運んでくるファイル。
 * content:// の中身は一時ファイルにコピーする。使い終わったら dispose() で一時ファイルを消す。
 */
public class IntentContent {
	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	private final File _file;
	private final String _filename;
	private final String _mimeType;
	private final boolean _temporary;

	private IntentContent(File file, String filename, String mimeType, boolean temporary) {
		_file = file;
		_filename = filename;
		_mimeType = mimeType;
		_temporary = temporary;
	}

	/**
	 * インテントのデータ (VIEW) か EXTRA_STREAM (SEND) を読む。何もなければ、読めなければ null
	 * @param defaultExtension ファイル名に拡張子がないときに付ける拡張子 (".atdoc" など、null 可)
	 */
	public static IntentContent getContent(Intent intent, ContentResolver resolver, String defaultExtension) {
		Uri uri = intent.getData();
		if (uri == null) {
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		if (uri == null) {
			return null;
		}

		boolean isFile = ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null;
		String filename = isFile ? new File(uri.getPath()).getName() : queryDisplayName(resolver, uri);
		// Name fallbacks in order: the file name or the provider's display name, then the last
		// path segment, then the literal "content".
		if (filename == null || filename.isEmpty()) {
			filename = uri.getLastPathSegment();
		}
		if (filename == null || filename.isEmpty()) {
			filename = "content";
		}
		// Appends the default only when there is no extension, e.g. "notes" with ".atdoc" becomes
		// "notes.atdoc"; the file on disk keeps its own name, so getFilename can differ from
		// getFile().getName().
		if (defaultExtension != null && CmUtils.getExtension(filename).isEmpty()) {
			filename += defaultExtension;
		}

		String mimeType = intent.getType();
		// application/octet-stream counts as no type and falls through to the provider, then to
		// the extension; e.g. a content URI named "a.atshare" with no provider type ends up as
		// application/vnd.zenvitec.atshare.
		if (mimeType == null || mimeType.equals(DEFAULT_MIME_TYPE)) {
			mimeType = isFile ? null : resolver.getType(uri);
		}
		if (mimeType == null || mimeType.equals(DEFAULT_MIME_TYPE)) {
			mimeType = mimeTypeFromExtension(CmUtils.getExtension(filename));
		}

		if (isFile) {
			File file = new File(uri.getPath());
			return file.exists() ? new IntentContent(file, filename, mimeType, false) : null;
		}
		File temp = copyToTemporaryFile(resolver, uri, filename);
		return (temp != null) ? new IntentContent(temp, filename, mimeType, true) : null;
	}

	private static String queryDisplayName(ContentResolver resolver, Uri uri) {
		Cursor cursor = null;
		try {
			// Only DISPLAY_NAME is projected, so it is column 0; provider errors are caught and
			// logged, so naming falls back instead of failing.
			cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			CmLog.error(e, "IntentContent: cannot get the display name of " + uri);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/** ノートの形式は MimeTypeMap にないので、ここで決める */
	private static String mimeTypeFromExtension(String extension) {
		// Only an extension that begins with a dot is used; anything else is looked up as an empty
		// extension.
		String ext = extension.startsWith(".") ? extension.substring(1).toLowerCase(Locale.US) : "";
		if (ext.equals("atdoc")) {
			return "application/vnd.zenvitec.atdoc";
		} else if (ext.equals("atshare")) {
			return "application/vnd.zenvitec.atshare";
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return (mimeType != null) ? mimeType : DEFAULT_MIME_TYPE;
	}

	private static File copyToTemporaryFile(ContentResolver resolver, Uri uri, String filename) {
		InputStream in = null;
		OutputStream out = null;
		File temp = null;
		try {
			in = resolver.openInputStream(uri);
			if (in == null) {
				return null;
			}
			// The suffix keeps the original extension on the temp file name.
			temp = File.createTempFile("intent_", CmUtils.getExtension(filename), CmUtils.getTemporaryDataDirectory());
			out = new FileOutputStream(temp);
			CmUtils.copyStream(out, in);
			return temp;
		} catch (IOException | CmException | SecurityException e) {
			CmLog.error(e, "IntentContent: cannot read " + uri);
			// A failed copy deletes the partial temp file, so nothing is left behind.
			if (temp != null) {
				temp.delete();
			}
			return null;
		} finally {
			CmUtils.closeQuietly(in);
			CmUtils.closeQuietly(out);
		}
	}

	public File getFile() {
		return _file;
	}

	/** 元のファイル名 (一時ファイルの名前ではない) */
	public String getFilename() {
		return _filename;
	}

	public String getMimeType() {
		return _mimeType;
	}

	/** 一時ファイルなら消す */
	public void dispose() {
		// After a successful delete, exists is false, so a second call does nothing.
		if (_temporary && _file.exists() && !_file.delete()) {
			CmLog.warn("IntentContent: cannot delete %s", _file.getPath());
		}
	}
}
