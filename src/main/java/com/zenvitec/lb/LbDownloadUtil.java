/*
 * Performs HTTP requests through HttpURLConnection and reports the outcome as a map instead of
 * throwing. A failure yields error=true and an errorMessage. On status 200 the map also gets every
 * response header as a BasicHeader, plus the body. The body goes into memory when no file is given
 * or the reply is JSON; otherwise it is written to the file while progress is reported. The static
 * initializer installs a process-wide CookieManager when none is set, so cookies from login() go
 * with later downloads.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.CmLog;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ストアからのダウンロード。
 * 結果は {"error": Boolean, "errorMessage": String, "headers": Header[], "contents": byte[]}。
 * JSON の応答は "contents" に、それ以外はファイルに書く。
 */
public class LbDownloadUtil {

	/**
	 * setProgress receives a whole percent, and only when the response declares a positive
	 * Content-Length.
	 */
	public interface ILbDownloadUtilProgress {
		void setProgressBarIndeterminate(boolean indeterminate);
		void setProgress(int percent);
	}

	static {
		// ログインのセッションをダウンロードでも使う
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
	}

	public static Map<String, Object> login() {
		return download(LbInAppPurchaseUtils.loginURL(), null, null);
	}

	public static Map<String, Object> downloadWithProgressDialog(String url, File file, ILbDownloadUtilProgress progress) {
		return download(url, file, progress);
	}

	/**
	 * The header name is matched ignoring case and the value by a lowercase prefix, so contentType
	 * must be lowercase; e.g. "Application/JSON; charset=utf-8" matches "application/json".
	 */
	public static boolean checkContentType(Header[] headers, String contentType) {
		if (headers == null) {
			return false;
		}
		for (Header h : headers) {
			if ("Content-Type".equalsIgnoreCase(h.getName()) && h.getValue() != null
					&& h.getValue().toLowerCase().startsWith(contentType)) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, Object> download(String url, File file, ILbDownloadUtilProgress progress) {
		Map<String, Object> ret = new HashMap<String, Object>();
		// error starts true and becomes false only after the whole body is read, so every early
		// return and every exception reports failure.
		ret.put("error", true);
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection)new URL(url).openConnection();
			int status = con.getResponseCode();
			// Any other status, e.g. 404, returns errorMessage "HTTP 404" with no headers or
			// contents.
			if (status != HttpURLConnection.HTTP_OK) {
				ret.put("errorMessage", "HTTP " + status);
				return ret;
			}
			List<Header> headers = new ArrayList<Header>();
			for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
				// The status line is reported under a null key and is skipped.
				if (e.getKey() != null) {
					for (String v : e.getValue()) {
						headers.add(new BasicHeader(e.getKey(), v));
					}
				}
			}
			Header[] headerArray = headers.toArray(new Header[headers.size()]);
			ret.put("headers", headerArray);

			InputStream in = con.getInputStream();
			try {
				// A JSON reply stays in memory even when a file was given, so callers must look at
				// contents before assuming the file was written.
				if (file == null || checkContentType(headerArray, "application/json")) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					copy(in, buf, -1, null);
					ret.put("contents", buf.toByteArray());
				} else {
					OutputStream out = new FileOutputStream(file);
					try {
						// getContentLength is -1 when the length is unknown, and copy then reports
						// no progress.
						copy(in, out, con.getContentLength(), progress);
					} finally {
						out.close();
					}
				}
			} finally {
				in.close();
			}
			ret.put("error", false);
		} catch (Exception e) {
			CmLog.error(e, "[LbDownloadUtil] download " + url);
			ret.put("errorMessage", e.getMessage());
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return ret;
	}

	private static void copy(InputStream in, OutputStream out, int total, ILbDownloadUtilProgress progress) throws Exception {
		byte[] buf = new byte[8192];
		long done = 0;
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			done += n;
			if (progress != null && total > 0) {
				// done is a long, so done * 100 cannot overflow for large bodies; 4,096 of 8,192
				// bytes gives 50.
				progress.setProgress((int)(done * 100 / total));
			}
		}
	}
}
