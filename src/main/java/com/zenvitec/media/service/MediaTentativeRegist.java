/*
 * Registers a media file's metadata with the server by posting to the gallery TentativeRegistMedia
 * endpoint: owner, creation time, content type, suffix and title. The caller sets the fields, then
 * calls sendRequest, which returns false with no request when the share file path is empty or no
 * user is logged in. The file content itself is not sent here; MediaUpload posts content for a
 * record id separately. Credentials come from the stored user info, except loginName, which is the
 * nickname field.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.service.NsCollaboServiceException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

//--------------------------------------------------------------------------
class MediaTentativeRegist extends MediaURLConnection {
	/**
	 * Local path; only its extension is used here, to pick the MIME type and the suffix.
	 */
	private String _shareFile;
	public String getShareFile() { return _shareFile; }
	public void setShareFile(String  shareFile) { _shareFile = shareFile; }

	private String _title;
	public String getTitle() { return _title; }
	public void setTitle(String  title) { _title = title; }

    private String _roomId;
    public String getRoomId() { return _roomId; }
    public void setRoomId(String  roomId) { _roomId = roomId; }

    private String _driveId;
    public String getDriveId() { return _driveId; }
    public void setDriveId(String  driveId) { _driveId = driveId; }

    /**
     * Sent as loginName instead of the stored user's email; it is omitted when null.
     */
    private String _nickname;
    public String getNickname() { return _nickname; }
    public void setNickname(String  nickname) { _nickname = nickname; }

    /**
     * Converted into the createMediaTime field.
     */
    private Date _date;
    public Date getDate() { return _date; }
    public void setDate(Date  date) { _date = date; }

    public MediaTentativeRegist(MediaBgTask bgTask) {
        super(bgTask);
    }

    //----------------------------------------------------------------------------------------------
    public boolean sendRequest() {
        boolean result = false;

        if (_shareFile == null || _shareFile.length() == 0) {
            return result;
        }

        // ログインユーザー認証情報を取得
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = settings.getUserInfo();
        // Registering needs the logged-in user's credentials; with no user, nothing is sent.
        if (userInfo == null) {
            return result;
        }

        // Content-Type の決定
        String extension = CmUtils.getExtension(_shareFile);
        String contentType = MediaUtil.mimeTypeFromFileExtension(extension);
        // The MIME lookup receives the full extension; only the suffix field has its first
        // character dropped, so ".png" is sent as "png", and a one-character value is sent
        // unchanged.
        if (extension.length() > 1) {
            extension = extension.substring(1);
        }

        // リクエストURL作成
        String url = MediaUtil.baseURLForEditIt("gallery/TentativeRegistMedia");
        try {
            // パラメーターをエンティティにセット
            Charset utf8 = Charset.forName("UTF-8");
            MultipartEntity bodyData = new MultipartEntity(HttpMultipartMode.STRICT, null, utf8);
            if (_nickname != null) {
                addContent(bodyData, "loginName", _nickname);
            }
            if (userInfo.userId != null) {
                addContent(bodyData, "userId", userInfo.userId);
            }
            if (userInfo.password != null) {
                addContent(bodyData, "password", userInfo.password);
            }
            // 0 means no owner, 1 a room, 2 a drive; a room wins when both are set, though both
            // ids are still sent, for example room "r1" and drive "d1" give ownerType 1 plus both
            // fields.
            int ownerType = 0;
            if (_roomId != null) {
                ownerType = 1;
            } else if (_driveId != null) {
                ownerType = 2;
            }
            addContent(bodyData, "ownerType", Integer.toString(ownerType));
            if (_roomId != null) addContent(bodyData, "roomId", _roomId);
            if (_driveId != null) addContent(bodyData, "driveId", _driveId);
            addContent(bodyData, "productName", "Android-Draw-G-Kigyo");
            addContent(bodyData, "productVersion", ModelInfo.getProductVersion());
            // Scaled by 1000 and formatted with no decimals, for example 1234.5678 becomes
            // 1234567.8 and is sent as "1234568".
            double createMillis = TimeUtils.date2unixtime(_date) * 1000.0;
	        CmLog.debug("media upload time = %.0f", createMillis);
            addContent(bodyData, "createMediaTime", String.format("%.0f", createMillis));
            addContent(bodyData, "timeZone", LbInAppPurchaseUtils.systemTimeZone());
            addContent(bodyData, "contentType", contentType);
            addContent(bodyData, "suffix", extension);
            addContent(bodyData, "title", _title);

            // アクセスする
            result = postRequest(url, bodyData);
        } catch (UnsupportedEncodingException e) {
            CmLog.error(e, "MediaTentativeRegist.sendRequest");
            // Logged and rethrown as the unchecked NsCollaboServiceException.
            throw new NsCollaboServiceException(0, "encoding", "", e);
        }

        return result;
    }
}
