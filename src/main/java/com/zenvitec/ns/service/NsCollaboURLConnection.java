/*
 * Base for one server request: a subclass's sendRequest builds the URL and body and calls
 * postRequest or getRequest, both of which run execute. execute copies the method and headers of
 * an Apache request object onto an HttpURLConnection. It writes any multipart body and reads the
 * response or error stream as UTF-8. handleResponse then gives the task either the status and JSON
 * object or a NsCollaboServiceException. Network failures also reach the task, with status 0 and
 * code "network".
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コラボロビー/ギャラリー/メディアサーバーへの通信の基底クラス。
	応答(HTTPステータス, JSONオブジェクトの本文, エラー)はタスクに渡す。
	応答の形: 成功は 2xx と JSON オブジェクト、
	失敗はそれ以外のステータスと { "error":"コード", "message":"説明" }。
---------------------------------------------------------------------------*/
public class NsCollaboURLConnection
{
	/** 接続先をこのマシンなどに向ける設定 (例 -Dnoteanytime.collaboServer=http://127.0.0.1:8765/) */
	public static final String SERVER_PROPERTY = "noteanytime.collaboServer";

	/** コラボロビー(コモス)サーバー: 企業版ではキャビネットサーバー */
	private static final String LOBBY_URL = ModelInfo.BuildOptions.DIGITAL_CABINET_URL_BASE;

	/**
	 * Thirty seconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT_MSEC = 30 * 1000;

	/** この接続の応答を受けるタスク */
	private final NsCollaboBgTaskBase _bgTask;

	public NsCollaboURLConnection(NsCollaboBgTaskBase p_bgTask)
	{
		_bgTask = p_bgTask;
	}

	/**
	 * 要求を送信する。派生クラスが内容を作って postRequest/getRequest を呼ぶ。
	 * @return 送信しなかったときは false
	 */
	public boolean sendRequest()
	{
		// Reached only when a subclass does not override sendRequest; it logs the class name and
		// reports that nothing was sent.
		CmLog.error("NsCollaboURLConnection.sendRequest: no request in " + getClass().getName());
		return false;
	}

	/**
	 * サーバーのベースURL。設定 SERVER_PROPERTY があればそちらを使う。
	 * @param	p_host	コード上のホストURL
	 */
	public static String serverURL(String p_host)
	{
		// A non-empty system property replaces p_host entirely; an empty value counts as unset.
		String local = System.getProperty(SERVER_PROPERTY);
		if (local == null || local.length() == 0) {
			return p_host;
		}
		return local.endsWith("/") ? local : local + "/";
	}

	/** ベースURL ("/" で終わる) とURL末尾をつなぐ */
	public static String joinURL(String p_base, String p_urlSuffix)
	{
		return p_urlSuffix.startsWith("/") ? p_base + p_urlSuffix.substring(1) : p_base + p_urlSuffix;
	}

	/**
	 * ロビーサーバーのURL
	 * @param	p_urlSuffix	URLの末尾文字列 (例 "cosmos/CreateRoom")
	 */
	protected String baseURL(String p_urlSuffix)
	{
		return joinURL(serverURL(LOBBY_URL), p_urlSuffix);
	}

	/** リクエストヘッダーに項目を加える (派生クラスで差し替え) */
	protected void addFieldToRequestHeader(HttpUriRequest p_request)
	{
		// An override that does not call this one drops the Accept header.
		p_request.addHeader("Accept", "application/json");
	}

	/**
	 * マルチパートの本文をPOSTする
	 * @return 送信できなかったときは false (エラーはタスクに渡る)
	 */
	protected boolean postRequest(String p_url, MultipartEntity p_body)
	{
		HttpPost post = new HttpPost(p_url);
		post.setEntity(p_body);
		return execute(post, p_body);
	}

	/**
	 * GETする (パラメーターはURLに含める)
	 * @return 送信できなかったときは false (エラーはタスクに渡る)
	 */
	protected boolean getRequest(String p_url)
	{
		return execute(new HttpGet(p_url), null);
	}

	/**
	 * 要求を送って応答を受ける。
	 * 送信は HttpURLConnection で行う (Android 本体の古い org.apache.http の
	 * クライアント実装とぶつからないように)。要求行とヘッダーは p_request のもの。
	 */
	private boolean execute(HttpUriRequest p_request, HttpEntity p_body)
	{
		// Runs first, so headers added by subclasses are among those copied onto the connection
		// below.
		addFieldToRequestHeader(p_request);
		HttpURLConnection con = null;
		try {
			// Only the URI, method and headers of p_request are used; the Apache request object is
			// never executed itself.
			con = (HttpURLConnection)new URL(p_request.getURI().toString()).openConnection();
			con.setRequestMethod(p_request.getMethod());
			con.setConnectTimeout(TIMEOUT_MSEC);
			con.setReadTimeout(TIMEOUT_MSEC);
			for (Header header : p_request.getAllHeaders()) {
				con.addRequestProperty(header.getName(), header.getValue());
			}
			// GET passes null, so no output stream is opened.
			if (p_body != null) {
				con.setDoOutput(true);
				// 本文はバッファーしてから送る (ストリーミングでは401などのエラー本文が読めない)
				con.setRequestProperty("Content-Type", p_body.getContentType().getValue());
				// The stream is closed in finally even if writeTo fails; that IOException then
				// goes to the catch below.
				OutputStream out = con.getOutputStream();
				try {
					p_body.writeTo(out);
				} finally {
					out.close();
				}
			}
			int status = con.getResponseCode();
			// From status 400 up, the body is on the error stream, which can be null when there is
			// no body; an empty string is then passed on.
			InputStream in = (status >= 400) ? con.getErrorStream() : con.getInputStream();
			handleResponse(status, (in != null) ? readString(in) : "");
			// true means a status was received, even an error status; only an IOException yields
			// false.
			return true;
		} catch (IOException e) {
			CmLog.error(e, "NsCollaboURLConnection: " + p_request.getURI().getPath());
			// The exception message may be null; String.valueOf turns it into the text "null"
			// instead of failing.
			_bgTask.setError(new NsCollaboServiceException(0, "network", String.valueOf(e.getMessage()), e));
			return false;
		} finally {
			// Disconnects on every path, including failures.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Reads to end of stream in 8 KB chunks and decodes as UTF-8; the stream is closed even if
	 * reading fails.
	 */
	private static String readString(InputStream p_in) throws IOException
	{
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = p_in.read(chunk)) > 0) {
				buf.write(chunk, 0, n);
			}
			return buf.toString("UTF-8");
		} finally {
			p_in.close();
		}
	}

	/** 応答を解析してタスクに渡す */
	private void handleResponse(int p_status, String p_body)
	{
		JSONObject json = null;
		try {
			// A body that is not a JSON object, such as an empty string, an array or HTML, leaves
			// json null.
			json = new JSONObject(p_body);
		} catch (JSONException e) {
			json = null;
		}
		// Success needs both a 2xx status and a JSON object body; a 2xx status with an unparseable
		// body becomes a "format" error that keeps the status.
		if (p_status >= 200 && p_status < 300 && json != null) {
			_bgTask.setResponse(p_status, json);
			return;
		}
		// JSON body without "error" gives code "http"; a non-JSON body gives "format" and becomes
		// the message. Example: 500 with HTML gives "format" plus that HTML; 401 with
		// {"error":"auth"} gives "auth".
		String code = (json != null) ? json.optString("error", "http") : "format";
		String message = (json != null) ? json.optString("message", "") : p_body;
		CmLog.error("NsCollaboURLConnection: " + p_status + " " + code + " " + message);
		_bgTask.setError(new NsCollaboServiceException(p_status, code, message, null));
	}
}
