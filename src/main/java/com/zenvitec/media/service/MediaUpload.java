/*
 * Uploads a file's content for an existing media record by posting the product name and version,
 * the record id and the file at _shareFile as the mediaFile part to the gallery UploadMedia
 * endpoint. Unlike the other media requests, it sends no user credentials. It returns false with
 * no request when the path is null or empty.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.service.NsCollaboServiceException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

//--------------------------------------------------------------------------
class MediaUpload extends MediaURLConnection {
    private String _shareFile;
    public String getShareFile() { return _shareFile; }
    public void setShareFile(String  shareFile) { _shareFile = shareFile; }

    /**
     * Id of the record this content belongs to; it is sent as is.
     */
    private String _recordId;
    public String getRecordId() { return _recordId; }
    public void setRecordId(String  recordId) { _recordId = recordId; }

    public MediaUpload(MediaBgTask bgTask) {
        super(bgTask);
    }

    //----------------------------------------------------------------------------------------------
    public boolean sendRequest() {
        boolean result = false;

        if (_shareFile == null || _shareFile.length() == 0) {
            return result;
        }

        try {
            // パラメーターをエンティティにセット
            Charset utf8 = Charset.forName("UTF-8");
            MultipartEntity bodyData = new MultipartEntity(HttpMultipartMode.STRICT, null, utf8);
            String extension = CmUtils.getExtension(_shareFile);
            // Derived from the file's extension and used as the content type of the file part.
            String contentType = MediaUtil.mimeTypeFromFileExtension(extension);


            // リクエストURL作成
            String url = MediaUtil.baseURLForEditIt("gallery/UploadMedia");
            addContent(bodyData, "productName", "Android-Draw-G-Kigyo");
            addContent(bodyData, "productVersion", ModelInfo.getProductVersion());
            addContent(bodyData, "recordId", _recordId);
            // The file part is named mediaFile.
            addContent(bodyData, "mediaFile", new File(_shareFile), contentType);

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
