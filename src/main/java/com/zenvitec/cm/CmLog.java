/*
 * Writes log lines to Android's log under a configurable tag. When a control file exists in the
 * app's files folder, it also appends each line, with time, level and thread name, to a UTF-8
 * file. initialize() only stores settings, startFileLogIfRequested() opens the file and
 * stopFileLog() closes it. Every write path ends in writeFile, which returns at once while no file
 * is open. All state is static, and the file writer is guarded by the class lock.
 */
package com.zenvitec.cm;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ログ出力 (android.util.Log)。
 * アプリのファイル領域に制御ファイルがあるときは、ログをファイルにも書く (ファイルログ)。
 * メッセージに引数があるときは String.format の書式として扱う。
 */
public class CmLog {
	private static String _tag = "CmLog";
	private static String _productName = "CmLog";
	private static String _appName = "";
	private static String _ctrlFileName = null;
	private static boolean _debug = false;
	private static PrintWriter _fileLog = null;		// CmLog.class で排他

	/**
	 * @param debug デバッグログを出すか
	 * @param productName ログのタグとログファイル名に使う
	 * @param appName ファイルログの先頭に書く
	 * @param ctrlFileName ファイルログの制御ファイル名 (null ならファイルログなし)
	 */
	public static void initialize(boolean debug, String productName, String appName, String ctrlFileName) {
		_debug = debug;
		_tag = productName;
		_productName = productName;
		_appName = appName;
		_ctrlFileName = ctrlFileName;
	}

	/**
	 * 制御ファイルがあればファイルログを始める (CmUtils.initialize から呼ぶ)。
	 * 制御ファイルとログファイルは外部ストレージのアプリ用フォルダ (なければ内部の files) に置く。
	 */
	static synchronized void startFileLogIfRequested(Context context) {
		// Returns early without a control file name or when the file is already open, so a second
		// call never opens a second writer.
		if (_ctrlFileName == null || _fileLog != null) {
			return;
		}
		// getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
		// to the internal files folder.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!new File(dir, _ctrlFileName).exists()) {
			return;
		}
		File logFile = new File(dir, _productName + ".log");
		try {
			// Opened in append mode, so each run adds to the same productName.log instead of
			// replacing it.
			_fileLog = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"));
			writeFile("I", "==== " + _appName + " start ====", null);
		} catch (IOException e) {
			// On failure _fileLog stays null, so only the Android log is written from then on.
			Log.e(_tag, "cannot open the log file " + logFile.getPath(), e);
		}
	}

	public static synchronized boolean isFileLogEnabled() {
		return _fileLog != null;
	}

	/** このプロセスのファイルログを止める */
	public static synchronized void stopFileLog() {
		if (_fileLog != null) {
			// Written before close so the file records where logging ended.
			writeFile("I", "==== file log stopped ====", null);
			_fileLog.close();
			_fileLog = null;
		}
	}

	/** デバッグ時かファイルログ中だけ出す */
	public static void debug(String message, Object... args) {
		// The message is formatted only when it will actually be written.
		if (_debug || isFileLogEnabled()) {
			write(Log.DEBUG, "D", format(message, args));
		}
	}

	public static void info(String message, Object... args) {
		write(Log.INFO, "I", format(message, args));
	}

	public static void warn(String message, Object... args) {
		write(Log.WARN, "W", format(message, args));
	}

	public static void error(String message, Object... args) {
		write(Log.ERROR, "E", format(message, args));
	}

	public static void error(Throwable e) {
		// String.valueOf turns the throwable into its toString text, or "null", to use as the
		// message.
		error(e, String.valueOf(e));
	}

	public static void error(Throwable e, String message) {
		// Skips format(), so a % in the message is logged as it is.
		Log.e(_tag, message, e);
		writeFile("E", message, e);
	}

	private static void write(int priority, String level, String text) {
		Log.println(priority, _tag, text);
		writeFile(level, text, null);
	}

	private static String format(String message, Object... args) {
		if (args == null || args.length == 0) {
			// With no arguments the message is not treated as a format, so a literal % needs no
			// escaping; a null message becomes "null".
			return String.valueOf(message);
		}
		try {
			return String.format(message, args);
		} catch (RuntimeException e) {
			// For example, "%d" with a string argument throws inside String.format, and the
			// unformatted text is logged instead.
			return message;		// 書式の誤りでログを落とさない
		}
	}

	private static synchronized void writeFile(String level, String text, Throwable e) {
		if (_fileLog == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		// Each line reads time, level, thread name and text, for example "<time> W/main: text".
		_fileLog.println(time + " " + level + "/" + Thread.currentThread().getName() + ": " + text);
		if (e != null) {
			e.printStackTrace(_fileLog);
		}
		// Flushed after every line so an entry is in the file even if the process ends right after
		// it.
		_fileLog.flush();
	}
}
