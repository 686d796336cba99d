/*
 * Treats a folder named GoogleDrive under the app's files directory as a drive: Office files are
 * uploaded into it, and converted PDFs are read from it. importMsOffice first confirms the input
 * is an Office file by MIME type or extension and makes sure the folder exists. On the first
 * import it records the folder path as the account name. It then copies the file into the folder
 * and looks there for a .pdf with the same base name. If one is found, it is copied to the
 * temporary data directory and the host activity is started again to view it; otherwise the result
 * is ERROR. The account name lives in a private SharedPreferences file that the static getter and
 * the remover read and change.
 */
package com.zenvitec.ex.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Google Drive の代わり (stand-in)。本物の Google Drive (アカウントの選択、Office ファイルの
 * アップロードと PDF への変換、変換用の拡張キット) はここでは使えない。
 * アプリの files/GoogleDrive フォルダを Drive に見立てる:
 * - Office ファイルの取り込みでは、ファイルをそのフォルダへ「アップロード」(コピー) し、
 *   同じ名前の .pdf がフォルダにあれば、それを Drive が変換した PDF として読み、取り込み画面に渡す。
 *   なければ変換できないので ERROR。
 * - アカウント名はフォルダのパス。最初の取り込みで覚え (ログイン)、removeGoogleDriveAccountName で忘れる (ログアウト)。
 */
public class ExGoogleDriveManager {

	/**
	 * Result of importMsOffice and checkExtensionKit; callers branch on this value, because
	 * neither method lets an exception escape.
	 */
	public enum ConvertResult {
		SUCCESS,
		WAITING_FOR_CONFIRMATION,
		ERROR,
		NOT_OFFICE_FILE,
	}

	/**
	 * Package-visible, so other classes in this package can build the same folder path under
	 * getFilesDir.
	 */
	static final String DRIVE_DIR_NAME = "GoogleDrive";
	private static final String PREFS_NAME = "ExGoogleDrive";
	private static final String KEY_ACCOUNT_NAME = "accountName";
	private static final String MIME_PDF = "application/pdf";

	/**
	 * isSupportExt compares these by exact match against the lowercased result of
	 * CmUtils.getExtension, so each entry must use the same form that method returns.
	 */
	private static final String[] SUPPORT_EXTS = { ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx" };
	/**
	 * The legacy and OOXML types of document, spreadsheet and presentation files; supportMimeType
	 * matches them ignoring case.
	 */
	private static final String[] SUPPORT_MIME_TYPES = {
		"application/msword",
		"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
		"application/vnd.ms-excel",
		"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
		"application/vnd.ms-powerpoint",
		"application/vnd.openxmlformats-officedocument.presentationml.presentation",
	};

	private final Activity _activity;

	/** activity: 取り込み画面 (変換した PDF をもう一度この画面で開く) */
	public ExGoogleDriveManager(Activity activity) {
		_activity = activity;
	}

	/** Drive に見立てたフォルダ */
	static File getDriveDir() {
		// Uses the application context, so every caller gets the same path; each call builds a new
		// File and does not create the folder.
		return new File(CmUtils.getApplicationContext().getFilesDir(), DRIVE_DIR_NAME);
	}

	/** Drive (のフォルダ) が使えるか */
	public static boolean isSupport() {
		File dir = getDriveDir();
		// mkdirs runs only when the directory is missing, so this check also creates the folder;
		// it is false when the path is a plain file or cannot be made.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** 変換の用意ができているか (本物は拡張キットの有無を見る。ここでは Drive のフォルダ) */
	public static ConvertResult checkExtensionKit() {
		return isSupport() ? ConvertResult.SUCCESS : ConvertResult.ERROR;
	}

	/** 取り込める Office ファイルの拡張子 */
	public static String[] getSupportExts() {
		// A copy is returned, so callers cannot change the array that isSupportExt reads.
		return SUPPORT_EXTS.clone();
	}

	/** Office ファイルか。MIME タイプが決まっていなければファイルの拡張子で見る */
	public static boolean supportMimeType(String mimeType, File file) {
		// A known Office type is accepted at once. Any other declared type except
		// application/octet-stream is rejected. A null type or octet-stream falls back to the
		// extension. E.g. ("application/octet-stream", a.DOCX) is accepted, while ("text/plain",
		// a.docx) is false.
		if (mimeType != null) {
			for (String type : SUPPORT_MIME_TYPES) {
				if (type.equalsIgnoreCase(mimeType)) {
					return true;
				}
			}
			if (!mimeType.equalsIgnoreCase("application/octet-stream")) {
				return false;
			}
		}
		return file != null && isSupportExt(file.getName());
	}

	private static boolean isSupportExt(String filename) {
		// Locale.US keeps the lowercasing independent of the device language.
		String ext = CmUtils.getExtension(filename).toLowerCase(Locale.US);
		for (String e : SUPPORT_EXTS) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** ログインしているアカウント名。していなければ null */
	public static CharSequence getGoogleDriveAccountName(Activity activity) {
		// Holds the folder path that importMsOffice wrote; it is null until the first import and
		// again after removeGoogleDriveAccountName.
		return prefs(activity).getString(KEY_ACCOUNT_NAME, null);
	}

	/** ログアウト */
	public static void removeGoogleDriveAccountName(Activity activity) {
		// apply writes to disk in the background, but later reads through the same preferences
		// already see the key removed.
		prefs(activity).edit().remove(KEY_ACCOUNT_NAME).apply();
	}

	/**
	 * Office ファイル file を Drive で PDF にして取り込む。
	 * 変換した PDF は、intent の付加情報を付けて取り込み画面をもう一度開いて渡す (SUCCESS)。
	 * @param fileName 元のファイル名 (file は一時ファイルのことがある)
	 */
	public ConvertResult importMsOffice(Intent intent, File file, String mimeType, String fileName) {
		// Checked before anything touches the folder, so a non-Office file creates no folder and
		// records no account.
		if (!supportMimeType(mimeType, file)) {
			return ConvertResult.NOT_OFFICE_FILE;
		}
		if (!isSupport()) {
			CmLog.error("ExGoogleDriveManager: the drive folder cannot be made");
			return ConvertResult.ERROR;
		}
		File drive = getDriveDir();
		// Only an empty account is filled in; an existing name is never overwritten.
		if (getGoogleDriveAccountName(_activity) == null) {
			prefs(_activity).edit().putString(KEY_ACCOUNT_NAME, drive.getPath()).apply();
		}
		// The caller's name wins because file may be a temporary file; only the last path segment
		// of fileName is kept.
		String name = (fileName != null) ? new File(fileName).getName() : file.getName();
		try {
			// アップロード (Drive の中のファイルそのものなら要らない)
			File uploaded = new File(drive, name);
			// Canonical paths are compared so that a file already in the folder, even when reached
			// through another path, is not copied onto itself; opening the target for writing
			// would truncate it before it is read.
			if (!uploaded.getCanonicalFile().equals(file.getCanonicalFile())) {
				copy(file, uploaded);
			}

			// 変換した PDF を探して読む
			File converted = findFile(drive, CmUtils.stripExtension(name) + ".pdf");
			if (converted == null) {
				CmLog.warn("ExGoogleDriveManager: no converted PDF for %s in %s", name, drive.getPath());
				return ConvertResult.ERROR;
			}
			// The viewer gets a copy in the temporary data directory, not the folder's own file;
			// any file of the same name there is overwritten.
			File pdf = new File(CmUtils.getTemporaryDataDirectory(), converted.getName());
			copy(converted, pdf);

			Intent view = new Intent(_activity, _activity.getClass());
			if (intent.getExtras() != null) {
				view.putExtras(intent.getExtras());
			}
			// The extras copied from the caller may include the original Office stream; removing
			// it leaves the data URI below as the only content reference.
			view.removeExtra(Intent.EXTRA_STREAM);
			view.setAction(Intent.ACTION_VIEW);
			// Data and type are set in one call, because setData alone would clear the type.
			view.setDataAndType(Uri.fromFile(pdf), MIME_PDF);
			_activity.startActivity(view);
			return ConvertResult.SUCCESS;
		} catch (IOException e) {
			// Every I/O failure during copy or lookup ends as ERROR instead of propagating.
			CmLog.error(e, "ExGoogleDriveManager: cannot convert " + name);
			return ConvertResult.ERROR;
		}
	}

	/** フォルダの中の name のファイル (大文字小文字は問わない)。なければ null */
	private static File findFile(File dir, String name) {
		// listFiles returns null when dir cannot be listed, which is treated as no match.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// A directory with a matching name is skipped.
				if (f.isFile() && f.getName().equalsIgnoreCase(name)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Copies in 8 KB chunks and truncates an existing target. The nested finally blocks close the
	 * output before the input, and they close the input even when opening the output throws.
	 */
	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
