/*
 * Static helpers used across the app, relying on the application object and Context stored by
 * initialize(), which must run first since most helpers use them directly. They cover screen
 * metrics and view coordinate conversion, dialogs routed to the application's UI provider, loose
 * conversion of values, and file names and folders. They also cover file I/O built on copyStream
 * and the shared buffer pool, plus clipboard and media scanner access. initialize() also starts
 * the file log when its control file is present.
 */
package com.zenvitec.cm;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * アプリ全体で使うユーティリティ。
 * initialize() でアプリケーションとそのコンテキストを受け取ってから使う。
 * ファイル操作は IOException を投げない。失敗はログに残し、戻り値 (false / null) か CmException で返す。
 */
public class CmUtils {
	public enum CreationOption {
		/** 同名のファイルがあれば消してから作る */
		REMOVE_EXISTING,
	}

	private static final String TEMP_DIR_NAME = "temp";

	private static ICmApplication _app = null;
	private static Context _context = null;

	public static void initialize(ICmApplication app, Context context) {
		_app = app;
		_context = context;
		// File logging needs a Context to find its folder. CmLog.initialize must already have set
		// the control file name, or no file log starts.
		CmLog.startFileLogIfRequested(context);
	}

	public static Context getApplicationContext() {
		return _context;
	}

	public static boolean isTabletSize() {
		return _app.isTabletSize(null);
	}

	public static String loadString(int resId) {
		return _context.getString(resId);
	}

	/** パッケージの versionName (取れなければ "0") */
	public static String getProductVersion() {
		try {
			String version = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
			// versionName can be null, which is reported as "0" as well.
			return (version != null) ? version : "0";
		} catch (PackageManager.NameNotFoundException e) {
			CmLog.error(e, "CmUtils.getProductVersion");
			return "0";
		}
	}

	//------------------------------------------------------------------------
	// 画面

	public static DisplayMetrics getDisplayMetrics() {
		return _context.getResources().getDisplayMetrics();
	}

	public static float dipToPx(float dip) {
		// For example, 16 dip at density 2.0 gives 32 px.
		return dip * getDisplayMetrics().density;
	}

	/**
	 * from の座標系の点を to の座標系に変換する (null はウィンドウ座標)。
	 * point そのものを書き換えて返す。
	 */
	public static PointF transformPoint(PointF point, View from, View to) {
		int[] offset = windowOffset(from, to);
		// Float point, integer offset: only whole-pixel shifts are applied.
		point.offset(offset[0], offset[1]);
		return point;
	}

	/**
	 * from の座標系の矩形を to の座標系に変換する (null はウィンドウ座標)。
	 * rect そのものを書き換えて返す。
	 */
	public static Rect transformRect(Rect rect, View from, View to) {
		int[] offset = windowOffset(from, to);
		rect.offset(offset[0], offset[1]);
		return rect;
	}

	private static int[] windowOffset(View from, View to) {
		// Adds from's window location and subtracts to's; a null view adds nothing, which treats
		// it as the window origin. Example: from at (100,50) and to at (20,10) give (80,40), so
		// the point (5,5) becomes (85,45).
		int[] result = new int[2];
		int[] loc = new int[2];
		if (from != null) {
			from.getLocationInWindow(loc);
			result[0] += loc[0];
			result[1] += loc[1];
		}
		if (to != null) {
			to.getLocationInWindow(loc);
			result[0] -= loc[0];
			result[1] -= loc[1];
		}
		return result;
	}

	//------------------------------------------------------------------------
	// ダイアログ (アプリの ICmUIProvider で表示する。文字列ID 0 はなし)

	public static void confirmDialog(int messageId, int titleId, DialogInterface.OnClickListener listener) {
		// A resource ID of 0 reaches the UI provider as null text, as in the other integer
		// overloads.
		confirmDialog(stringOrNull(messageId), stringOrNull(titleId), listener);
	}

	public static void confirmDialog(String message, String title, DialogInterface.OnClickListener listener) {
		_app.getUIProvider().confirmDialog(message, title, listener);
	}

	/** notifyNo が true なら「いいえ」でも listener を呼ぶ */
	public static void yesNoDialog(int messageId, int titleId, DialogInterface.OnClickListener listener, boolean notifyNo) {
		yesNoDialog(stringOrNull(messageId), stringOrNull(titleId), listener, notifyNo);
	}

	public static void yesNoDialog(String message, String title, DialogInterface.OnClickListener listener, boolean notifyNo) {
		_app.getUIProvider().yesNoDialog(message, title, listener, notifyNo);
	}

	public static void selectDialog(int messageId, int titleId, int positiveId, int negativeId,
			DialogInterface.OnClickListener listener, boolean cancelable) {
		_app.getUIProvider().selectDialog(stringOrNull(messageId), stringOrNull(titleId),
				stringOrNull(positiveId), stringOrNull(negativeId), listener, cancelable);
	}

	/** 閉じられるまで戻らない (UIスレッド以外から呼ぶ) */
	public static void modalConfirmDialog(int messageId, int titleId) {
		modalConfirmDialog(stringOrNull(messageId), stringOrNull(titleId));
	}

	public static void modalConfirmDialog(String message, String title) {
		_app.getUIProvider().modalConfirmDialog(message, title);
	}

	public static String stringOrNull(int resId) {
		// Resource ID 0 is not a valid resource, so it is used to mean no text.
		return (resId != 0) ? loadString(resId) : null;
	}

	//------------------------------------------------------------------------
	// 値の変換 (Map から取り出した値など)

	/** obj が cls のインスタンスならそれを、でなければ null を返す */
	public static <T> T as(Object obj, Class<T> cls) {
		// isInstance is false for null, so null gives null; a wrong type gives null instead of a
		// ClassCastException.
		return cls.isInstance(obj) ? cls.cast(obj) : null;
	}

	/** Boolean、数値 (0 以外)、文字列 ("true"/"yes"/"1") を真とする。null は偽 */
	public static boolean toBool(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean)obj;
		} else if (obj instanceof Number) {
			// Compared as a double, so 0.5 is true and 0.0 is false.
			return ((Number)obj).doubleValue() != 0;
		} else if (obj instanceof String) {
			String s = ((String)obj).trim();
			// Among digit strings only "1" is true, so "2" and "01" are false; " Yes " is true
			// after trimming and case-insensitive comparison.
			return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
		}
		return false;
	}

	/** 数値か数値の文字列。それ以外は 0 */
	public static int toInt(Object obj) {
		// The cast truncates toward zero and clamps out-of-range values: "3.9" gives 3, "-2.7"
		// gives -2, 1e12 gives Integer.MAX_VALUE, and an unparseable string gives 0.
		return (int)toDouble(obj);
	}

	public static double toDouble(Object obj) {
		if (obj instanceof Number) {
			return ((Number)obj).doubleValue();
		} else if (obj instanceof Boolean) {
			// Booleans count as 1 and 0, matching toBool in reverse.
			return ((Boolean)obj) ? 1 : 0;
		} else if (obj instanceof String) {
			try {
				// parseDouble also accepts forms such as "1e3" and "NaN"; anything else it rejects
				// gives 0.
				return Double.parseDouble(((String)obj).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/** null は null、それ以外は toDouble() の値 */
	public static Float toFloat(Object obj) {
		return (obj != null) ? (float)toDouble(obj) : null;
	}

	/** null は null */
	public static String toString(Object obj) {
		return (obj != null) ? obj.toString() : null;
	}

	//------------------------------------------------------------------------
	// ファイル名

	/** 拡張子 (".pdf" のように点を含む)。なければ "" */
	public static String getExtension(String filename) {
		int dot = extensionIndex(filename);
		return (dot >= 0) ? filename.substring(dot) : "";
	}

	/** 拡張子を除いたファイル名 */
	public static String stripExtension(String filename) {
		int dot = extensionIndex(filename);
		return (dot >= 0) ? filename.substring(0, dot) : filename;
	}

	private static int extensionIndex(String filename) {
		int dot = filename.lastIndexOf('.');
		int sep = filename.lastIndexOf(File.separatorChar);
		// The dot must come after the last separator and not be its first character: "dir/a.pdf"
		// gives ".pdf", while "dir/.hidden" and "v1.2/readme" have no extension.
		return (dot > sep + 1) ? dot : -1;
	}

	/** ファイル名に使える現在日時 (例 20140501_093000) */
	public static String getDateStringNow() {
		// Locale.US keeps the digits ASCII whatever the device locale is.
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	//------------------------------------------------------------------------
	// フォルダ

	/** 一時データ用フォルダ (キャッシュ領域) */
	public static File getTemporaryDataDirectory() {
		// The folder lives in the cache area. Its path is returned even when creation fails; the
		// failure is only logged, and later writes into it fail at the caller.
		File dir = new File(_context.getCacheDir(), TEMP_DIR_NAME);
		if (!dir.exists() && !dir.mkdirs()) {
			CmLog.error("CmUtils.getTemporaryDataDirectory: cannot create %s", dir.getPath());
		}
		return dir;
	}

	/** 画像の保存先 (共有の Pictures フォルダ)。使えなければ null */
	public static File getPictureDir() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Null also when the folder does not exist and cannot be created.
		if (dir == null || (!dir.exists() && !dir.mkdirs())) {
			return null;
		}
		return dir;
	}

	/**
	 * dir の中でまだない名前のファイル (name + ext, name_1 + ext, ...) を返す。
	 * フォルダを作れなければ null
	 */
	public static File getUniqueFilename(File dir, String name, String ext) {
		if (dir == null || (!dir.exists() && !dir.mkdirs())) {
			return null;
		}
		File file = new File(dir, name + ext);
		// Numbers are tried from 1 upward until a name is free: with photo.jpg and photo_1.jpg
		// present, photo_2.jpg is returned. The file itself is not created.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + ext);
		}
		return file;
	}

	//------------------------------------------------------------------------
	// ファイル

	/** ファイルかフォルダ (中身ごと) を消す。なければ何もしない */
	public static void deleteDirOrFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles is null for a plain file, so only folders recurse. Children go first because a
		// folder must be empty before delete succeeds.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirOrFile(child);
			}
		}
		if (!file.delete()) {
			// A failed delete is logged as a warning and the walk continues, so part of a tree may
			// remain.
			CmLog.warn("CmUtils.deleteDirOrFile: cannot delete %s", file.getPath());
		}
	}

	/**
	 * dir に空のファイル name を作る (dir がなければ作る)。
	 * REMOVE_EXISTING なら同名のファイルやフォルダを先に消す。作れなければ null
	 */
	public static File safeCreateFile(File dir, String name, CreationOption option) {
		File file = new File(dir, name);
		try {
			if (!dir.exists() && !dir.mkdirs()) {
				CmLog.error("CmUtils.safeCreateFile: cannot create %s", dir.getPath());
				return null;
			}
			// Without REMOVE_EXISTING, an existing file or folder at that path is returned as it
			// is.
			if (option == CreationOption.REMOVE_EXISTING) {
				deleteDirOrFile(file);
			}
			// createNewFile is reached only when nothing exists there, so false then means the
			// file could not be created.
			if (!file.exists() && !file.createNewFile()) {
				return null;
			}
			return file;
		} catch (IOException e) {
			CmLog.error(e, "CmUtils.safeCreateFile: " + file.getPath());
			return null;
		}
	}

	/** istream の終わりまでを ostream に書く。読み書きの失敗は CmException */
	public static void copyStream(OutputStream ostream, InputStream istream) {
		// The buffer comes from the shared pool and goes back in finally, even when reading or
		// writing fails.
		byte[] buffer = CmByteBuffer.obtain();
		try {
			int len;
			// The loop ends when read reports the end of the stream with -1.
			while ((len = istream.read(buffer)) > 0) {
				ostream.write(buffer, 0, len);
			}
			// Flushed here; closing both streams is left to the caller.
			ostream.flush();
		} catch (IOException e) {
			throw new CmException("CmUtils.copyStream failed.", e);
		} finally {
			CmByteBuffer.release(buffer);
		}
	}

	/** assets の assetPath を file にコピーする */
	public static boolean copyFileFromAsset(String assetPath, File file) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = _context.getAssets().open(assetPath);
			out = new FileOutputStream(file);
			// copyStream reports failures as CmException, so that is caught alongside IOException
			// and turned into false.
			copyStream(out, in);
			return true;
		} catch (IOException | CmException e) {
			CmLog.error(e, "CmUtils.copyFileFromAsset: " + assetPath);
			return false;
		} finally {
			// Both streams are closed whichever step failed; closeQuietly skips any that was never
			// opened.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/** UTF-8 のテキストファイルを読む。読めなければ null */
	public static String readStringFromFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(out, in);
			// The bytes are decoded as UTF-8 only after the whole file is in memory.
			return out.toString("UTF-8");
		} catch (IOException | CmException e) {
			CmLog.error(e, "CmUtils.readStringFromFile: " + file.getPath());
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** 文字列を UTF-8 で書く。append が false なら上書き */
	public static void writeStringToFile(File file, String text, boolean append) {
		Writer out = null;
		try {
			// With append false an existing file is truncated; FileOutputStream does not create
			// missing parent folders.
			out = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
			// The writer buffers, so the text reaches the file when closeQuietly closes it in
			// finally.
			out.write(text);
		} catch (IOException e) {
			throw new CmException("CmUtils.writeStringToFile failed: " + file, e);
		} finally {
			closeQuietly(out);
		}
	}

	public static boolean saveBufferToFile(File file, byte[] data) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Replaces any earlier content with the whole array.
			out.write(data);
			return true;
		} catch (IOException e) {
			CmLog.error(e, "CmUtils.saveBufferToFile: " + file.getPath());
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/** 閉じる。失敗はログに残すだけ */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				CmLog.error(e, "CmUtils.closeQuietly");
			}
		}
	}

	//------------------------------------------------------------------------
	// 端末の機能

	/** クリップボードの文字列。なければ null */
	public static String getTextFromClipboard() {
		ClipboardManager cm = (ClipboardManager)_context.getSystemService(Context.CLIPBOARD_SERVICE);
		// A missing service and an empty clipboard both give null.
		ClipData clip = (cm != null) ? cm.getPrimaryClip() : null;
		if (clip == null || clip.getItemCount() == 0) {
			return null;
		}
		// Only the first item is read; coerceToText also turns URI or intent items into text.
		CharSequence text = clip.getItemAt(0).coerceToText(_context);
		return (text != null && text.length() > 0) ? text.toString() : null;
	}

	/** 保存した画像をギャラリー (メディアストア) に登録する。listener は null 可 */
	public static void registerImageToGallery(String path, MediaScannerConnection.OnScanCompletedListener listener) {
		// No MIME type is passed, so the scanner infers it from the file extension; listener is
		// called when the scan finishes.
		MediaScannerConnection.scanFile(_context, new String[] { path }, null, listener);
	}
}
