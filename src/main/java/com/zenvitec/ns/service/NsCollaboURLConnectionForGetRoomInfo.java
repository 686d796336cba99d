/*
 * Posts a request for the details of one room, authenticated with account credentials. sendRequest
 * checks the device info, the room ID and the credentials, then adds an authInfo JSON part and a
 * roomID part, and returns postRequest's result. Any failed check returns false without sending.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コモスGetRoomInfo向けの通信処理
---------------------------------------------------------------------------*/
public class NsCollaboURLConnectionForGetRoomInfo extends NsCollaboURLConnection
{
	/** ルームID */
	public String roomId;

	/** メールアドレス */
	public String email;

	/** パスワード */
	public String password;

	/** 会社ID */
	public String companyId;

	/**
	 * コンストラクタ
	 *
	 * @param	p_bgTask				この接続にかかわっているNsCollaboBgTaskBase
	*/
	public NsCollaboURLConnectionForGetRoomInfo(NsCollaboBgTaskBase p_bgTask)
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
		// Removes the surrounding quotes that JSONObject.quote adds, leaving only the escaped
		// content; a value holding a tab between a and b comes back as a, a backslash, t, and b.
		return quoted.substring(1, quoted.length() - 1);
	}
	
	@Override
	public boolean sendRequest()
	{
		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		// The room ID must be non-empty, but email and password are only checked for null, so
		// empty credentials still produce a request.
		if (!deviceInfo.valid() ||
			this.roomId == null || this.roomId.length() == 0 ||
			this.email == null ||
			this.password == null) {
			return false;
		}

		// URL作成
		String url = baseURL("cosmos/GetRoomInfo");
		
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

			// This StringBody is built with only a charset, so the room ID goes as plain text
			// rather than JSON, in its own form part.
			sb = new StringBody(roomId, _UTF8);
			fbp = new FormBodyPart("roomID", sb);
			postBody.addPart(fbp);
			
			return this.postRequest(url, postBody);

		} catch(UnsupportedEncodingException e) {
			CmLog.error(e, "NsCollaboURLConnectionForGetRoomInfo.sendRequest");
			// Encoding failures are logged and rethrown as NsCollaboServiceException, so the
			// caller sees an exception rather than false.
			throw new NsCollaboServiceException(0,"encoding","",e);
		}
	}
}
