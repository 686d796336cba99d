/*
 * Builds and posts a multipart request asking the server to create a room. The caller fills the
 * public fields and then calls sendRequest, which checks the device info and the required values,
 * adds an authInfo JSON part carrying the device identity and account credentials, then adds a
 * roomInfo JSON part. The shape of roomInfo depends on whether the server supports protocol
 * version 3 and on the room type. The finished body goes to the inherited postRequest, and its
 * result is returned; a failed check or an unknown room type returns false without sending
 * anything.
 */
package com.zenvitec.ns.service;

import android.util.Base64;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コモスCreateRoom向けの通信処理
---------------------------------------------------------------------------*/
public class NsCollaboURLConnectionForCreateRoom extends NsCollaboURLConnection
{
	/** メールアドレス */
	public String email;
	
	/** パスワード */
	public String password;
	
	/** 会社ID */
	public String companyId;
	
	/** ルームのパスワード */
	public String roomPassword;
	
	/** ルームタイプ */
	public String roomType;
	
	/** formalルームのプレゼンター(複数指定可能)の配列 */
	public List<Map<String, Object>> formalPresenterArray;
	
	/** formal/casualルームのスピーカー(複数指定可能)の配列 */
	public List<Map<String, Object>> formalSpeakerArray;
	
	/** formalルームのビジター(複数指定可能)の配列 */
	public List<Map<String, Object>> formalVisitorArray;
	
	/** ルームのタイトル */
	public String title;

	/**
	 * コンストラクタ
	 *
	 * @param	p_bgTask				この接続にかかわっているNsCollaboBgTaskBase
	*/
	public NsCollaboURLConnectionForCreateRoom(NsCollaboBgTaskBase p_bgTask)
	{
		super(p_bgTask);
	}
	
	/**
	 * JSON文字列値として埋め込むためにエスケープする
	 */
	private static String escapeJson(String value)
	{
		// Quotes, backslashes and control characters are escaped, as a JSON string needs.
		String quoted = JSONObject.quote(value);
		// JSONObject.quote returns the value wrapped in double quotes, so the first and last
		// characters are dropped and the format string supplies its own quotes; for example the
		// input a"b is quoted as "a\"b" and comes back as a\"b.
		return quoted.substring(1, quoted.length() - 1);
	}
	
	@Override
	public boolean sendRequest()
	{
		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		// Only null is rejected here, so empty email, password, room password or title strings
		// still produce a request.
		if (!deviceInfo.valid() ||
			this.email == null ||
			this.password == null ||
			this.roomPassword == null ||
			this.title == null) {
			return false;
		}
		
		// URL作成
		String url = baseURL("cosmos/CreateRoom");

		// プロダクト名/バージョン/ロケールの取得
		String productName = "Android-Draw-G-Kigyo";
		String productVersion = ModelInfo.getProductVersion();
		String locale	   = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
		
		try {
			Charset _UTF8 = Charset.forName("UTF-8");
			// A null boundary lets the library generate one, and UTF-8 is the charset for the
			// multipart body.
			MultipartEntity postBody = new MultipartEntity(HttpMultipartMode.STRICT, null, _UTF8);
			
			// タイトルをBase64エンコード
			String encodedTitle = Base64.encodeToString(title.getBytes("UTF-8"), Base64.NO_WRAP).trim();

			// authInfo構築
			StringBody sb = null;
			// The title has already been Base64-encoded, so its value holds only letters, digits,
			// +, / and =, and can sit between JSON quotes without escaping; email and password are
			// user text and go through escapeJson. authType is fixed to cabinet, the same value
			// LoginRoom uses when both credentials are present.
			sb = new StringBody(
					 String.format("{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }",
							 deviceInfo.getDeviceId(), deviceInfo.getDeviceCode(), escapeJson(this.email), escapeJson(this.password), productName, productVersion, locale)
					, "application/json"
					, _UTF8);
			FormBodyPart fbp = new FormBodyPart("authInfo", sb);
			postBody.addPart(fbp);

			// roomInfo構築
			String roomInfo;
			
			// With protocol 3 support the room type is copied through as given and the room
			// password is sent as roomPassword2; otherwise only the literal types casual and
			// formal are accepted, and neither older shape carries a room password. Example:
			// roomType casual on a protocol 2 server gives { "roomType":"casual", "title":"<base64
			// title>" } with no role lists.
			if (NsCollaboManager.getInstance().isSupportedProtocolVersion(3)) {
				// プロトコルバージョン3以降は
				// formal/casualルームにかかわらず同じプロトコルで生成する
				
				// 出席者リスト文字列を作成する
				String formalPresenter = NsCollaboUtils.createRoleParamString(formalPresenterArray);
				// Each role string is inserted raw between square brackets, so
				// createRoleParamString must return ready-made JSON array contents.
				String formalSpeaker = NsCollaboUtils.createRoleParamString(formalSpeakerArray);
				String formalVisitor = NsCollaboUtils.createRoleParamString(formalVisitorArray);
				
				// ルーム情報
				roomInfo = String.format("{ \"roomType\":\"%s\", \"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] }, \"roomPassword2\":\"%s\", \"title\":\"%s\" }",
										 this.roomType, formalPresenter, formalSpeaker, formalVisitor,
										 escapeJson(this.roomPassword), encodedTitle);

			} else if (this.roomType.equals("casual")) {
				// プロトコル2のcasual時
				
				roomInfo = String.format("{ \"roomType\":\"casual\", \"title\":\"%s\" }", encodedTitle);
				
			} else if (this.roomType.equals("formal")) {
				// プロトコル2のformal時
				
				// 出席者リスト文字列を作成する
				String formalPresenter = NsCollaboUtils.createRoleParamString(formalPresenterArray);
				String formalSpeaker = NsCollaboUtils.createRoleParamString(formalSpeakerArray);
				String formalVisitor = NsCollaboUtils.createRoleParamString(formalVisitorArray);
				
				// ルーム情報
				roomInfo = String.format("{ \"roomType\":\"formal\", \"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] }, \"title\":\"%s\" }",
										 formalPresenter, formalSpeaker, formalVisitor, encodedTitle);
				
			} else {
				// 知らないルームタイプ
				return false;
			}
			
			// roomInfo is added after authInfo, so the two parts appear in the body in that order.
			sb = new StringBody(roomInfo
					, "application/json"
					, _UTF8);
			fbp = new FormBodyPart("roomInfo", sb);
			postBody.addPart(fbp);

			return this.postRequest(url, postBody);
			
		} catch(UnsupportedEncodingException e) {
			CmLog.error(e, "NsCollaboURLConnectionForCreateRoom.sendRequest");
			// The UnsupportedEncodingException can come from String.getBytes or the StringBody
			// constructor. It is logged and rethrown as NsCollaboServiceException, which needs no
			// throws clause here, so callers get an exception rather than a false return.
			throw new NsCollaboServiceException(0,"encoding","",e);
		}		
	}
}
