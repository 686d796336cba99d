/*
 * Renames one or more media records by posting a map of record ids to new titles to the gallery
 * SetMediaTitle endpoint. Each credential field is sent only when non-null, with the user's email
 * as loginName and loginedPassword as password. When no user is logged in it returns false without
 * sending anything.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.service.NsCollaboServiceException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;

//--------------------------------------------------------------------------
class MediaSetMediaTitle extends MediaURLConnection {
	/**
	 * Maps record id to new title; it must be non-null before sendRequest, which iterates it, and
	 * an empty map sends no id or title fields.
	 */
	private Map<String, String> _titles;
	public Map<String, String> getTitles() { return _titles; }
	public void setTitles(Map<String, String> titles) { _titles = titles; }

    public MediaSetMediaTitle(MediaBgTask bgTask) {
        super(bgTask);
    }

    //----------------------------------------------------------------------------------------------
    public boolean sendRequest() {
    	boolean result = false;

        // ログインユーザー認証情報を取得
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = settings.getUserInfo();
        if (userInfo != null) {
	        // リクエストURL作成
	        String url = MediaUtil.baseURLForEditIt("gallery/SetMediaTitle");
	        try {
	            // パラメーターをエンティティにセット
	            MultipartEntity bodyData = new MultipartEntity();
	            if (userInfo.email != null) {
	            	addContent(bodyData, "loginName", userInfo.email);
	            }
	            if (userInfo.userId != null) {
	            	addContent(bodyData, "userId", userInfo.userId);
	            }
	            if (userInfo.loginedPassword != null) {
	            	addContent(bodyData, "password", userInfo.loginedPassword);
	            }
	            addContent(bodyData, "productName", "Android-Draw-G-Kigyo");
	            addContent(bodyData, "productVersion", ModelInfo.getProductVersion());
	            addContent(bodyData, "timeZone", LbInAppPurchaseUtils.systemTimeZone());
	
                // Pairs are numbered in the map's iteration order, for example {A:"x", B:"y"}
                // gives recordId0=A, title0=x, recordId1=B, title1=y.
                int mediaIt = 0;
                for (Map.Entry<String, String> entry : _titles.entrySet()) {
                    String recordId = entry.getKey();
                    String title = entry.getValue();
                    addContent(bodyData, "recordId" + mediaIt, recordId);
                    addContent(bodyData, "title" + mediaIt, title);
                    mediaIt++;
                }
	
	            // アクセスする
	            result = postRequest(url, bodyData);
	        } catch (UnsupportedEncodingException e) {
	            CmLog.error(e, "MediaTentativeRegist.sendRequest");
	            // Logged and rethrown as the unchecked NsCollaboServiceException, since
	            // sendRequest declares no exceptions.
	            throw new NsCollaboServiceException(0, "encoding", "", e);
	        }
        }

        return result;
    }
}
