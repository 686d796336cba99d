/*
 * Posts a change to an existing room's type and participant roles, authenticated with account
 * credentials. sendRequest requires valid device info and non-null values for the room ID, the
 * credentials, the room type and all three role lists. It then adds authInfo, a plain-text roomID
 * part and a roomInfo JSON part, and returns postRequest's result. With protocol 3 support any
 * room type is sent with its roles; without it only formal rooms can be updated, and other types
 * return false before anything is sent.
 */
package com.zenvitec.ns.service;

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
	コモスUpdateRoomInfo向けの通信処理
---------------------------------------------------------------------------*/
public class NsCollaboURLConnectionForUpdateRoomInfo extends NsCollaboURLConnection
{
	/** ルームID */
	public String roomId;

	/** メールアドレス */
	public String email;

	/** パスワード */
	public String password;

	/** 会社ID */
	public String companyId;

	/** ルームタイプ */
	public String roomType;

	/** formalルームのプレゼンター(複数指定可能)の配列 */
	public List<Map<String, Object>> formalPresenterArray;
	
	/** formal/casualルームのスピーカー(複数指定可能)の配列 */
	public List<Map<String, Object>> formalSpeakerArray;
	
	/** formalルームのビジター(複数指定可能)の配列 */
	public List<Map<String, Object>> formalVisitorArray;
	
	/**
	 * コンストラクタ
	 *
	 * @param	p_bgTask				この接続にかかわっているNsCollaboBgTaskBase
	*/
	public NsCollaboURLConnectionForUpdateRoomInfo(NsCollaboBgTaskBase p_bgTask)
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
		// The quotes that JSONObject.quote adds at both ends are stripped so the escaped text fits
		// inside the format string's own quotes.
		return quoted.substring(1, quoted.length() - 1);
	}
	
	@Override
	public boolean sendRequest()
	{
		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		// Unlike CreateRoom, this method requires all three role lists to be non-null; empty lists
		// pass. The room ID is only checked for null, so an empty ID is still sent.
		if (!deviceInfo.valid() ||
			this.roomId == null ||
			this.email == null ||
			this.password == null ||
			this.roomType == null ||
			this.formalPresenterArray == null ||
			this.formalSpeakerArray == null ||
			this.formalVisitorArray == null) {
			return false;
		}

		// URL作成
		String url = baseURL("cosmos/UpdateRoomInfo");
		
		// プロダクト名/バージョン/ロケールの取得
		String productName = "Android-Draw-G-Kigyo";
		String productVersion = ModelInfo.getProductVersion();
		String locale	   = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
		
		try {
			Charset _UTF8 = Charset.forName("UTF-8");
			MultipartEntity postBody = new MultipartEntity(HttpMultipartMode.STRICT, null, _UTF8);
			
			StringBody sb = null;
			sb = new StringBody(
					 String.format("{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }",
							 deviceInfo.getDeviceId(), deviceInfo.getDeviceCode(), escapeJson(this.email), escapeJson(this.password), productName, productVersion, locale)
					, "application/json"
					, _UTF8);
			FormBodyPart fbp = new FormBodyPart("authInfo", sb);
			postBody.addPart(fbp);
			
			// The charset-only StringBody sends the room ID as plain text, as in GetRoomInfo.
			sb = new StringBody(roomId, _UTF8);
			fbp = new FormBodyPart("roomID", sb);
			postBody.addPart(fbp);

			// 出席者リスト文字列を作成する
			String formalPresenter = NsCollaboUtils.createRoleParamString(formalPresenterArray);
			String formalSpeaker = NsCollaboUtils.createRoleParamString(formalSpeakerArray);
			String formalVisitor = NsCollaboUtils.createRoleParamString(formalVisitorArray);

			// ルーム情報
			String roomInfo;

			// Neither shape carries a title or room password, so this request changes only the
			// type and roles. Example: roomType casual is sent as { "roomType":"casual", "role":{
			// ... } } when protocol 3 is supported, but without that support the method returns
			// false and nothing is posted.
			if (NsCollaboManager.getInstance().isSupportedProtocolVersion(3)) {
				// プロトコルバージョン3以降は
				// formal/casualルームにかかわらず同じフォーマットのルーム情報
				roomInfo = String.format("{ \"roomType\":\"%s\", \"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] } }",
										 this.roomType, formalPresenter, formalSpeaker, formalVisitor);
				
			} else {
				// プロトコル2ではformalのみ送信可能
				if (this.roomType.equals("formal")) {
					roomInfo = String.format("{ \"roomType\":\"formal\", \"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] } }",
											 formalPresenter, formalSpeaker, formalVisitor);
				} else {
					return false;
				}
			}
			
			// roomInfo is the last part, after authInfo and roomID.
			sb = new StringBody(
					roomInfo
					, "application/json"
					, _UTF8);
			fbp = new FormBodyPart("roomInfo", sb);
			postBody.addPart(fbp);
			
			return this.postRequest(url, postBody);

		} catch(UnsupportedEncodingException e) {
			CmLog.error(e, "NsCollaboURLConnectionForUpdateRoomInfo.sendRequest");
			// Encoding failures are logged and rethrown as NsCollaboServiceException, so the
			// caller sees an exception instead of false.
			throw new NsCollaboServiceException(0,"encoding","",e);
		}
	}
}
