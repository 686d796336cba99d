/*
 * Sends HTTP requests to the dav path on the CsCloudService host for one space. list, get, put and
 * delete all go through send, which retries once after a not-logged-in reply and turns any other
 * non-zero JSON errorCode into DavException. sendOnce builds the URL, writes an optional body and
 * reads the reply either whole or in chunks that can be cancelled. The session is cached in a
 * static field shared by all instances and guarded by the class lock.
 */
package com.zenvitec.dm.impl.sync;

import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.sd.cs.SdRequestCanceller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同期でノートのファイルをやりとりする (dav/<space>/<docId> の GET / PUT / DELETE と、dav/<space>/ の一覧)。
 * space は自分のキャビネット (MY_SPACE) か共有ドライブのID。
 * セッションは CsCloudService のログインから受け取り、未ログイン (106) なら1度だけログインし直す。
 */
public class FMWebDAVRequest
{
	public static final String MY_SPACE = "my";

	/** 同期に使うセッション */
	private static String _session;

	/** サーバー上のノート1件 */
	public static class Entry
	{
		public String docId;
		/** フォルダのパス ("/a/b/") */
		public String tags;
		public int revision;
		public long modified;
	}

	/** やりとりの失敗 (errorCode はサーバーのコードか CsCloudService.ERROR_NETWORK) */
	public static class DavException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public final int errorCode;

		public DavException(int p_errorCode, String p_message)
		{
			// The message is prefixed with the code, for example "106: ...".
			super(p_errorCode + ": " + p_message);
			errorCode = p_errorCode;
		}
	}

	private final String _space;

	public FMWebDAVRequest(String p_space)
	{
		_space = p_space;
	}

	/** 同期のセッションを捨てる (次の要求でログインし直す) */
	public static synchronized void clearSession()
	{
		_session = null;
	}

	private static synchronized String session()
	{
		if (_session == null) {
			if (CsCloudService.getSessionId() == null) {
				CsCloudService.autoLogin();
			}
			_session = CsCloudService.getSessionId();
		}
		return _session;
	}

	/** このスペースのノートの一覧 */
	public List<Entry> list() throws DavException
	{
		// An empty document id makes the URL end in "dav/<space>/".
		JSONObject json = json(send("GET", "", null, null, null));
		List<Entry> entries = new ArrayList<Entry>();
		// A reply without "files" gives an empty list, and a file without "tags" gets "/".
		JSONArray files = json.optJSONArray("files");
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject f = files.optJSONObject(i);
			Entry e = new Entry();
			e.docId = f.optString("docId");
			e.tags = f.optString("tags", "/");
			e.revision = f.optInt("revision");
			e.modified = f.optLong("modified");
			entries.add(e);
		}
		return entries;
	}

	/** ノートのファイルを取得する */
	public byte[] get(String p_docId, SdRequestCanceller p_canceller) throws DavException
	{
		return send("GET", p_docId, null, null, p_canceller);
	}

	/** ノートのファイルを置く。サーバーでのリビジョンを返す */
	public int put(String p_docId, String p_tags, byte[] p_data) throws DavException
	{
		// The revision is 0 if the reply has none.
		return json(send("PUT", p_docId, p_tags, p_data, null)).optInt("revision");
	}

	public void delete(String p_docId) throws DavException
	{
		// The reply is parsed only to confirm it is JSON; a reply that is not JSON raises
		// DavException with ERROR_GENERAL.
		json(send("DELETE", p_docId, null, null, null));
	}

	/** 送る。未ログインならログインし直して1度だけ送り直す */
	private byte[] send(String p_method, String p_docId, String p_tags, byte[] p_data, SdRequestCanceller p_canceller) throws DavException
	{
		byte[] reply = sendOnce(p_method, p_docId, p_tags, p_data, p_canceller);
		// Only the first reply is retried; a second not-logged-in reply reaches the throw below.
		if (errorCode(reply) == CsCloudService.ERROR_NOT_LOGIN) {
			clearSession();
			CsCloudService.clearSession();
			reply = sendOnce(p_method, p_docId, p_tags, p_data, p_canceller);
		}
		int code = errorCode(reply);
		// 0 is a JSON success; Integer.MIN_VALUE means a file body or JSON without errorCode, and
		// both pass.
		if (code != 0 && code != Integer.MIN_VALUE) {
			throw new DavException(code, json(reply).optString("message"));
		}
		return reply;
	}

	private byte[] sendOnce(String p_method, String p_docId, String p_tags, byte[] p_data, SdRequestCanceller p_canceller) throws DavException
	{
		HttpURLConnection con = null;
		try {
			// URLEncoder uses form encoding, so "/a/b/" becomes "%2Fa%2Fb%2F" and a space becomes
			// "+".
			String url = CsCloudService.hostURL() + "dav/" + URLEncoder.encode(_space, "UTF-8") + "/" + URLEncoder.encode(p_docId, "UTF-8");
			if (p_tags != null) {
				url += "?tags=" + URLEncoder.encode(p_tags, "UTF-8");
			}
			con = CsCloudService.open(p_method, url, session());
			if (p_data != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = con.getOutputStream();
				try {
					out.write(p_data);
				} finally {
					out.close();
				}
			}
			if (p_canceller == null) {
				return CsCloudService.readResponse(con);
			}
			// 取り消せるように少しずつ読む
			InputStream in = con.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int n;
				while ((n = in.read(chunk)) > 0) {
					// Checked after each chunk arrives and before it is kept; syncLocal treats
					// ERROR_CANCELED as no failure.
					if (p_canceller.isCancelled()) {
						throw new DavException(CsCloudService.ERROR_CANCELED, "cancelled");
					}
					buf.write(chunk, 0, n);
				}
				return buf.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Any IOException, including HTTP failures surfaced by the stream, becomes
			// ERROR_NETWORK. A DavException thrown above passes through unchanged, and the
			// connection is still disconnected.
			throw new DavException(CsCloudService.ERROR_NETWORK, String.valueOf(e.getMessage()));
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/** JSONの応答ならそのエラーコード、ファイルの中身なら Integer.MIN_VALUE */
	private static int errorCode(byte[] p_reply)
	{
		// Example: an empty reply, or one starting with anything but '{', counts as file content.
		if (p_reply.length == 0 || p_reply[0] != '{') {
			return Integer.MIN_VALUE;
		}
		try {
			return new JSONObject(new String(p_reply, "UTF-8")).optInt("errorCode", Integer.MIN_VALUE);
		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}
	}

	private static JSONObject json(byte[] p_reply) throws DavException
	{
		try {
			return new JSONObject(new String(p_reply, "UTF-8"));
		} catch (JSONException e) {
			throw new DavException(CsCloudService.ERROR_GENERAL, "bad reply");
		} catch (IOException e) {
			throw new DavException(CsCloudService.ERROR_GENERAL, "bad reply");
		}
	}
}
