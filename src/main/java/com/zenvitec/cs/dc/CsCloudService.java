/*
 * Sends each cloud call as a UTF-8 form POST and reads the JSON reply into a response object. Each
 * execute* method builds its fields and hands them through post to postTo, which adds the device
 * and locale fields, posts, and turns I/O and JSON failures into error codes instead of throwing.
 * The session id is static state shared by all threads through synchronized accessors.
 * invokeWithAutoLogin finds a method by name through reflection and retries it once after an
 * automatic login.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.params.CsCreateDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteMemberToDriveParam;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.params.CsRenameDriveParam;
import com.zenvitec.cs.dc.params.CsReplyToDriveParam;
import com.zenvitec.cs.dc.response.CsCreateDriveResponse;
import com.zenvitec.cs.dc.response.CsDeleteDriveResponse;
import com.zenvitec.cs.dc.response.CsDeleteMemberToDriveResponse;
import com.zenvitec.cs.dc.response.CsGetDriveListResponse;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.response.CsLogoutResponse;
import com.zenvitec.cs.dc.response.CsRenameDriveResponse;
import com.zenvitec.cs.dc.response.CsReplyToDriveResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クラウドキャビネット (サインイン・ドライブ) の呼び出し。
 * 各 execute* はこのスレッドで送って応答を返す (UIスレッドから呼ばない)。
 * 呼び出しは POST (フォーム) で、応答は JSON ({"errorCode":0, ...})。
 * executeWithAutoLoginFor は名前で呼び、未ログイン (106) なら保存済みのユーザーでログインし直して1回だけ呼び直す。
 */
public class CsCloudService
{
	/**
	 * ERROR_NONE and ERROR_NOT_LOGIN are compared with the errorCode from the reply; postTo sets
	 * ERROR_NETWORK for I/O failures and ERROR_GENERAL for an unreadable JSON reply.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_GENERAL = 100;
	public static final int ERROR_NOT_LOGIN = 106;
	public static final int ERROR_NETWORK = -100;
	public static final int ERROR_CANCELED = -200;
	public static final int ERROR_LOGIN_FAILED = -202;

	/**
	 * Used in open for both the connect timeout and the read timeout, 30 000 ms each.
	 */
	private static final int TIMEOUT_MSEC = 30 * 1000;

	/** ログイン中のセッション (なければ null) */
	private static String _sessionId;

	//==================================================
	// セッション
	//==================================================
	public static synchronized String getSessionId()
	{
		return _sessionId;
	}

	/** セッションを捨てる (次の呼び出しでログインし直す) */
	public static synchronized void clearSession()
	{
		// Synchronized on the class, like the getter and setter, so other threads see the change
		// on their next call.
		_sessionId = null;
	}

	private static synchronized void setSessionId(String p_sessionId)
	{
		_sessionId = p_sessionId;
	}

	//==================================================
	// 呼び出し
	//==================================================
	public static CsGetMaintenanceInfoResponse executeGetMaitenanceInfoWitParams(CsGetMaintenanceInfoParam p_param)
	{
		Map<String, String> fields = new LinkedHashMap<String, String>();
		// The session is sent only if the caller asked for it and one exists; otherwise the call
		// goes out without it.
		if (p_param.withSession && getSessionId() != null) {
			fields.put("sessionId", getSessionId());
		}
		return post("getMaintenanceInfo", fields, new CsGetMaintenanceInfoResponse());
	}

	/** ログインする。成功すればセッションを覚える */
	public static CsLoginResponse executeLoginWithParams(CsLoginParam p_param)
	{
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("email", p_param.email);
		fields.put("password", p_param.password);
		CsLoginResponse res = post("login", fields, new CsLoginResponse());
		// A failed login leaves any earlier session unchanged.
		if (res.errorCode == ERROR_NONE) {
			setSessionId(res.sessionId);
		}
		return res;
	}

	public static CsLogoutResponse executeLogoutWithParams()
	{
		CsLogoutResponse res = post("logout", sessionFields(), new CsLogoutResponse());
		// The local session is dropped whatever the server replied, network errors included.
		clearSession();
		return res;
	}

	public static CsLoginResponse executeGetUserInfoWithParams()
	{
		return post("getUserInfo", sessionFields(), new CsLoginResponse());
	}

	public static CsGetDriveListResponse executeGetDriveListWithParams()
	{
		return post("getDriveList", sessionFields(), new CsGetDriveListResponse());
	}

	public static CsCreateDriveResponse executeCreateDriveWithParam(CsCreateDriveParam p_param)
	{
		// sessionFields returns a new map each time, so adding call fields here does not affect
		// other calls.
		Map<String, String> fields = sessionFields();
		fields.put("driveName", p_param.driveName);
		return post("createDrive", fields, new CsCreateDriveResponse());
	}

	public static CsDeleteDriveResponse executeDeleteDriveWithParam(CsDeleteDriveParam p_param)
	{
		Map<String, String> fields = sessionFields();
		fields.put("driveId", p_param.driveId);
		return post("deleteDrive", fields, new CsDeleteDriveResponse());
	}

	/** ドライブから抜ける */
	public static CsDeleteMemberToDriveResponse executeUnreferenceDriveWithParam(CsDeleteMemberToDriveParam p_param)
	{
		Map<String, String> fields = sessionFields();
		fields.put("driveId", p_param.driveId);
		return post("unreferenceDrive", fields, new CsDeleteMemberToDriveResponse());
	}

	public static CsRenameDriveResponse executeRenameDriveWithParam(CsRenameDriveParam p_param)
	{
		Map<String, String> fields = sessionFields();
		fields.put("driveId", p_param.driveId);
		fields.put("driveName", p_param.driveName);
		return post("renameDrive", fields, new CsRenameDriveResponse());
	}

	public static CsReplyToDriveResponse executeReplyToDriveWithParams(CsReplyToDriveParam p_param)
	{
		Map<String, String> fields = sessionFields();
		fields.put("driveId", p_param.driveId);
		fields.put("isAccept", String.valueOf(p_param.isAccept));
		return post("replyToDrive", fields, new CsReplyToDriveResponse());
	}

	//==================================================
	// 自動ログイン
	//==================================================
	/**
	 * このクラスの p_name(p_param) を自動ログイン付きで呼ぶ (p_param が null なら引数なしの版)
	 * @return 応答 (呼べなかったときも errorCode の入った応答)
	 */
	@Deprecated
	public static Object executeWithAutoLoginFor(String p_name, Object p_param)
	{
		// Passes the class itself as the target, so only public static methods of CsCloudService
		// are matched.
		return invokeWithAutoLogin(CsCloudService.class, p_name, p_param);
	}

	/**
	 * p_target (クラスならその static メソッド) の p_name(p_param) を呼ぶ。
	 * セッションが無いか、応答が未ログインなら、保存済みのユーザーでログインして呼び直す。
	 */
	public static CsResponseBaseAbstract invokeWithAutoLogin(Object p_target, String p_name, Object p_param)
	{
		// With no session a login is tried first; its result is ignored and the call goes ahead
		// either way.
		if (getSessionId() == null) {
			autoLogin();
		}
		CsResponseBaseAbstract res = invoke(p_target, p_name, p_param);
		// Example: a stale session gets 106, the session is cleared, autoLogin stores a new one
		// and the call runs a second time. If that login fails, the 106 reply is returned, and
		// there is never a third attempt.
		if (res.errorCode == ERROR_NOT_LOGIN) {
			clearSession();
			if (autoLogin()) {
				res = invoke(p_target, p_name, p_param);
			}
		}
		return res;
	}

	/** 保存済みのユーザー (CsDCUserInfoSettings) でログインする */
	public static boolean autoLogin()
	{
		CsDCUserInfo user = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		// Without a stored email and password, no request is sent and false is returned.
		if (user == null || user.email == null || user.loginedPassword == null) {
			return false;
		}
		// executeLoginWithParams stores the new session on success, so later calls pick it up.
		return executeLoginWithParams(new CsLoginParam(user.email, user.loginedPassword)).errorCode == ERROR_NONE;
	}

	private static CsResponseBaseAbstract invoke(Object p_target, String p_name, Object p_param)
	{
		// A Class argument means static methods called with a null target; any other object is the
		// instance used.
		Class<?> cls = (p_target instanceof Class) ? (Class<?>)p_target : p_target.getClass();
		Object target = (p_target instanceof Class) ? null : p_target;
		try {
			for (Method method : cls.getMethods()) {
				Class<?>[] types = method.getParameterTypes();
				// Takes the first public method with this name whose parameter count is 0 for a
				// null p_param, or 1 with a type that accepts p_param. The result is cast, so the
				// method must return a CsResponseBaseAbstract.
				if (method.getName().equals(p_name) && types.length == ((p_param == null) ? 0 : 1)
						&& (p_param == null || types[0].isInstance(p_param))) {
					return (CsResponseBaseAbstract)((p_param == null) ? method.invoke(target) : method.invoke(target, p_param));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(p_name, e);
		} catch (InvocationTargetException e) {
			// Unwraps the exception thrown inside the called method and rethrows it as unchecked,
			// labelled with the call name.
			throw new IllegalStateException(p_name, e.getCause());
		}
		throw new IllegalArgumentException("no cloud call " + p_name);
	}

	//==================================================
	// 送受信
	//==================================================
	/** 送信先のベースURL ("/" で終わる) */
	public static String hostURL()
	{
		String host = CsCloudServiceContext.getInstance().getRestHost();
		// Example: a host "h" becomes "h/", and a host that already ends in a slash is kept.
		return host.endsWith("/") ? host : host + "/";
	}

	private static Map<String, String> sessionFields()
	{
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String session = getSessionId();
		if (session != null) {
			fields.put("sessionId", session);
		}
		return fields;
	}

	/** キャビネットの呼び出し (mmjeditor2/2.0/<p_call>) */
	private static <T extends CsResponseBaseAbstract> T post(String p_call, Map<String, String> p_fields, T p_response)
	{
		// The REST base path, a slash and the call name are appended to hostURL(), which already
		// ends in a slash.
		return postTo(CsCloudServiceContext.getInstance().getRestBasePath() + "/" + p_call, p_fields, p_response);
	}

	/**
	 * ホスト上の p_path にフォームを送り、応答を p_response に読む。
	 * 端末・製品・ロケールの情報 (CsCloudServiceContext) を必ず付ける。
	 */
	public static <T extends CsResponseBaseAbstract> T postTo(String p_path, Map<String, String> p_fields, T p_response)
	{
		CsCloudServiceContext ctx = CsCloudServiceContext.getInstance();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("deviceName", ctx.getDeviceName());
		fields.put("productName", ctx.getProductName());
		fields.put("productVersion", ctx.getProductVersion());
		fields.put("locale", ctx.getLocale());
		fields.put("timeZone", ctx.getTimeZone());
		// Call fields go in after the common ones; a call field with the same key replaces the
		// common value but keeps its earlier position in the LinkedHashMap.
		fields.putAll(p_fields);
		HttpURLConnection con = null;
		try {
			// No X-Session header here; the session travels as a form field.
			con = open("POST", hostURL() + p_path, null);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			try {
				out.write(encodeForm(fields).getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// The body is decoded as UTF-8 and parsed even for HTTP error statuses, so a server
			// error sent as JSON still yields its own errorCode.
			p_response.readFrom(new JSONObject(new String(readResponse(con), "UTF-8")));
		} catch (IOException e) {
			CmLog.error("CsCloudService: " + p_path + ": " + e);
			// String.valueOf turns a null exception message into the text "null" instead of
			// passing null on.
			p_response.setError(ERROR_NETWORK, String.valueOf(e.getMessage()));
		} catch (JSONException e) {
			CmLog.error("CsCloudService: " + p_path + ": " + e);
			p_response.setError(ERROR_GENERAL, String.valueOf(e.getMessage()));
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return p_response;
	}

	/** 接続を用意する (p_session があればヘッダー X-Session で送る) */
	public static HttpURLConnection open(String p_method, String p_url, String p_session) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection)new URL(p_url).openConnection();
		con.setRequestMethod(p_method);
		con.setConnectTimeout(TIMEOUT_MSEC);
		con.setReadTimeout(TIMEOUT_MSEC);
		con.setRequestProperty("Accept", "application/json");
		// Only callers that pass a session get this header; postTo passes null.
		if (p_session != null) {
			con.setRequestProperty("X-Session", p_session);
		}
		return con;
	}

	/** 応答の本文 (エラーステータスならエラー本文) */
	public static byte[] readResponse(HttpURLConnection p_con) throws IOException
	{
		int status = p_con.getResponseCode();
		// A status of 400 or above reads the error stream, which may be null when there is no
		// body. That case becomes an IOException, which postTo maps to ERROR_NETWORK.
		InputStream in = (status >= 400) ? p_con.getErrorStream() : p_con.getInputStream();
		if (in == null) {
			throw new IOException("HTTP " + status);
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0) {
				buf.write(chunk, 0, n);
			}
			return buf.toByteArray();
		} finally {
			in.close();
		}
	}

	public static String encodeForm(Map<String, String> p_fields) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : p_fields.entrySet()) {
			// Null values are skipped entirely, so their key is not sent; example: {a: "x y", b:
			// null, c: "&"} encodes as a=x+y&c=%26.
			if (e.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
