/*
 * Posts a request that exchanges a device code for a device ID. The caller sets deviceCode and
 * calls sendRequest, which sends a single authInfo JSON part with a guest authType and the product
 * details, then returns the result of postRequest.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コモスCreateUniqueID向けの通信処理
---------------------------------------------------------------------------*/
public class NsCollaboURLConnectionForCreateUniqueID extends NsCollaboURLConnection
{
	/** デバイスコード */
	public String deviceCode;

	/**
	 * コンストラクタ
	 *
	 * @param	p_bgTask				この接続にかかわっているNsCollaboBgTaskBase
	*/
	public NsCollaboURLConnectionForCreateUniqueID(NsCollaboBgTaskBase p_bgTask)
	{
		super(p_bgTask);
	}
	
	@Override
	public boolean sendRequest()
	{
		// デバイスコードがない場合はデバイスIDの取得要求が
		// 発行できないため実行しない
		if (this.deviceCode == null || this.deviceCode.length() == 0) {
			// A null or empty device code stops the call before any URL or body is built, and
			// false is returned.
			return false;
		}
		
		// URL作成
		String url = baseURL("cosmos/CreateUniqueID");
		
		// プロダクト名/バージョン/ロケールの取得
		String productName = "Android-Draw-G-Kigyo";
		String productVersion = ModelInfo.getProductVersion();
		String locale	   = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
		
		try {
			Charset _UTF8 = Charset.forName("UTF-8");
			MultipartEntity postBody = new MultipartEntity(HttpMultipartMode.STRICT, null, _UTF8);

			StringBody sb = null;
			// No deviceID field is sent, unlike the other requests, since this call is the one
			// that obtains the ID.
			sb = new StringBody(
					 String.format("{ \"deviceCode\":\"%s\", \"authType\":\"guest\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }",
							 this.deviceCode, productName, productVersion, locale)
					, "application/json"
					, _UTF8);
			FormBodyPart fbp = new FormBodyPart("authInfo", sb);
			postBody.addPart(fbp);

			return this.postRequest(url, postBody);

		} catch(UnsupportedEncodingException e) {
			CmLog.error(e, "NsCollaboURLConnectionForCreateUniqueID.sendRequest");
			// Encoding failures are logged and surfaced as NsCollaboServiceException instead of a
			// false return.
			throw new NsCollaboServiceException(0,"encoding","",e);
		}		
	}
}
