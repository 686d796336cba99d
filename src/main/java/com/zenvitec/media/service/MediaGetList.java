/*
 * Fetches the logged-in user's media list with a GET request whose credentials and client details
 * are carried as URL query parameters. It returns false when there is no user info; otherwise it
 * returns getRequest's result.
 */
package com.zenvitec.media.service;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

//--------------------------------------------------------------------------
class MediaGetList extends  MediaURLConnection {
    public MediaGetList(MediaBgTask bgTask) {
        super(bgTask);
    }

    //----------------------------------------------------------------------------------------------
    public boolean sendRequest() {
        // ログインユーザー認証情報を取得
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = settings.getUserInfo();
        if (userInfo == null) {
            return false;
        }

        // リクエストURL作成
        String url = MediaUtil.baseURLForEditIt("gallery/GetMediaList");

        // パラメーターをURLにセット
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // Builds url?userId=…&password=…&productName=…&productVersion=…&timeZone=…; the separators
        // are added here and each value is encoded by addCgiParam.
        sb.append('?');
        addCgiParam(sb, "userId", userInfo.userId);
        sb.append('&');
        addCgiParam(sb, "password", userInfo.password);
        sb.append('&');
        addCgiParam(sb, "productName", "Android-Draw-G-Kigyo");
        sb.append('&');
        addCgiParam(sb, "productVersion", ModelInfo.getProductVersion());
        sb.append('&');
        addCgiParam(sb, "timeZone", LbInAppPurchaseUtils.systemTimeZone());

        // アクセスする
        return getRequest(sb.toString());
    }

	//----------------------------------------------------------------------------------------------
	void addCgiParam(StringBuilder sb, String key, String value) {
		// Only the value is URL-encoded as UTF-8, for example "a b&c" becomes "a+b%26c"; the key
		// is appended as is.
		sb.append(key);
		sb.append('=');
		try {
			sb.append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}
}
