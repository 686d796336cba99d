/*
 * Deletes one media record on the server for the logged-in user by posting to the gallery
 * DeleteMediaFile endpoint. sendRequest builds a multipart form with the user's id and password, a
 * fixed product name, the product version, the time zone and the record id, then passes it to
 * postRequest from the base class. It returns false, with no network call, when the record id is
 * null or empty or no user is logged in.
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

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

//--------------------------------------------------------------------------
class MediaDelete extends MediaURLConnection {
    /**
     * Must be set to a non-empty id before sendRequest, or it returns false.
     */
    private String _recordId;
    public String getRecordId() { return _recordId; }
    public void setRecordId(String  recordId) { _recordId = recordId; }

    public MediaDelete(MediaBgTask bgTask) {
        super(bgTask);
    }

    //----------------------------------------------------------------------------------------------
    public boolean sendRequest() {
        boolean result = false;

        if (_recordId == null || _recordId.length() == 0) {
            return result;
        }

        // ログインユーザー認証情報を取得
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = settings.getUserInfo();
        if (userInfo == null) {
            return result;
        }

        // リクエストURL作成
        String url = MediaUtil.baseURLForEditIt("gallery/DeleteMediaFile");
        try {
            // パラメーターをエンティティにセット
            MultipartEntity bodyData = new MultipartEntity(HttpMultipartMode.STRICT, null, _utf8);
            addContent(bodyData, "userId", userInfo.userId);
            addContent(bodyData, "password", userInfo.password);
            addContent(bodyData, "productName", "Android-Draw-G-Kigyo");
            addContent(bodyData, "productVersion", ModelInfo.getProductVersion());
            addContent(bodyData, "timeZone", LbInAppPurchaseUtils.systemTimeZone());
            // Sent under the indexed name recordId0, the same numbered scheme MediaSetMediaTitle
            // uses, here with a single entry.
            addContent(bodyData, "recordId0", _recordId);

            // アクセスする
            result = postRequest(url, bodyData);
        } catch (UnsupportedEncodingException e) {
            CmLog.error(e, "MediaDelete.sendRequest");
            // sendRequest declares no exceptions, so an encoding failure is logged and rethrown as
            // the unchecked NsCollaboServiceException.
            throw new NsCollaboServiceException(0, "encoding", "", e);
        }

        return result;
    }
}
