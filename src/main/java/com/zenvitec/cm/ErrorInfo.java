/*
 * Records the last fatal error for a later launch: writeError logs the exception, then writes a
 * timestamp, the caller's location, the product version and the stack trace to ErrorInfo.txt in
 * the app's files directory. Without an application context only the log entry is made, and a
 * failure to write is only logged.
 */
package com.zenvitec.cm;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 落ちる直前のエラーを記録する。次の起動時にアプリの files フォルダの ErrorInfo.txt から読める。
 */
public class ErrorInfo {
	private static final String FILENAME = "ErrorInfo.txt";

	/**
	 * エラーを ErrorInfo.txt に書く (前回のものは上書き)。
	 * @param where どこで起きたか
	 */
	public static void writeError(Throwable ex, String where) {
		CmLog.error(ex, "ErrorInfo: " + where);
		Context context = CmUtils.getApplicationContext();
		if (context == null) {
			return;
		}
		PrintWriter out = null;
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), FILENAME)), "UTF-8"));
			out.println(new Date().toString());
			out.println(where);
			out.println("version: " + CmUtils.getProductVersion());
			ex.printStackTrace(out);
		} catch (IOException e) {
			CmLog.error(e, "ErrorInfo.writeError");
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
