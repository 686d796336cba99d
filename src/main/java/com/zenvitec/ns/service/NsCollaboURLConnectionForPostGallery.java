/*
 * Uploads a shared document and its thumbnail to a gallery service, tagged with a room ID. Unlike
 * the room requests, it builds its URL on its own host through baseURLForEditIt and sends no
 * device or account credentials, only separate multipart fields. sendRequest checks roomId,
 * shareFile and thumbnailData. It then adds text parts for the command, room, product, title, text
 * and time zone, followed by the document file and the JPEG thumbnail, and returns postRequest's
 * result.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コモスPostGallery向けの通信処理
---------------------------------------------------------------------------*/
public class NsCollaboURLConnectionForPostGallery extends NsCollaboURLConnection
{
	/** ルームID */
	public String roomId;

	/** ファイル名 */
	public String shareFile;

	/** タイトル */
	public String title;
	
	/** テキスト */
	public String text;

	/** サムネイルイメージ */
	public byte[] thumbnailData;

	/**
	 * コンストラクタ
	 *
	 * @param	p_bgTask				この接続にかかわっているNsCollaboBgTaskBase
	*/
	public NsCollaboURLConnectionForPostGallery(NsCollaboBgTaskBase p_bgTask)
	{
		super(p_bgTask);
	}
	
	/**
	 * baseURLForEditItを取得します。
	 *
	 * @param	p_urlSuffix					URLの末尾文字列
	 * @return	完成品
	 */
	protected String baseURLForEditIt(String p_urlSuffix)
	{
		// Whatever serverURL returns is joined to the suffix with one leading slash removed, so
		// the suffixes "/gallery/X" and "gallery/X" give the same URL.
		String url = serverURL("https://gallery-host.example/");
		if (p_urlSuffix.startsWith("/")) {
			return url + p_urlSuffix.substring(1);
		} else {
			return url + p_urlSuffix;
		}
	}

	@Override
	public boolean sendRequest()
	{
		// The room ID and file path must be non-empty and the thumbnail bytes non-null; an empty
		// byte array passes. Title and text are optional.
		if (this.roomId == null || this.roomId.length() == 0 ||
			this.shareFile == null || this.shareFile.length() == 0 ||
			this.thumbnailData == null) {
			return false;
		}
		
		// URL作成
		String url = baseURLForEditIt("gallery/PostForShareAnytime");

		try {
			Charset _UTF8 = Charset.forName("UTF-8");
			MultipartEntity postBody = new MultipartEntity(HttpMultipartMode.STRICT, null, _UTF8);

			// cmd: post
			StringBody sb = new StringBody("post", _UTF8);
			FormBodyPart fbp = new FormBodyPart("cmd", sb);
			postBody.addPart(fbp);
			
			// roomId: ルームID
			sb = new StringBody(roomId, "text/plain", _UTF8);
			fbp = new FormBodyPart("roomId", sb);
			postBody.addPart(fbp);
			
			// productName: プロダクト名
			sb = new StringBody("Android-Draw-G-Kigyo", "text/plain", _UTF8);
			fbp = new FormBodyPart("productName", sb);
			postBody.addPart(fbp);

			// productVersion: プロダクトバージョン
			sb = new StringBody(ModelInfo.getProductVersion(), "text/plain", _UTF8);
			fbp = new FormBodyPart("productVersion", sb);
			postBody.addPart(fbp);

			// encryptedHash: 空文字
			sb = new StringBody("", "text/plain", _UTF8);
			fbp = new FormBodyPart("encryptedHash", sb);
			postBody.addPart(fbp);

			// title: タイトル
			sb = new StringBody(title != null ? title : "", "text/plain", _UTF8);
			fbp = new FormBodyPart("title", sb);
			postBody.addPart(fbp);
			
			// text: テキスト
			sb = new StringBody(text != null ? text : "", "text/plain", _UTF8);
			fbp = new FormBodyPart("text", sb);
			postBody.addPart(fbp);

			// timezone: タイムゾーン
			sb = new StringBody(LbInAppPurchaseUtils.systemTimeZone(), "text/plain", _UTF8);
			fbp = new FormBodyPart("timezone", sb);
			postBody.addPart(fbp);

			// document: 共有ファイル
			FileBody bodyFile = new FileBody(new File(shareFile), "application/vnd.zenvitec.atshare");
			fbp = new FormBodyPart("document", bodyFile);
			postBody.addPart(fbp);

			// image: サムネイル画像
			ByteArrayBody dataFile = new ByteArrayBody(thumbnailData, ContentType.create("image/jpeg"), "thumbnail.jpg");
			fbp = new FormBodyPart("image", dataFile);
			postBody.addPart(fbp);

			return this.postRequest(url, postBody);
			
		} catch(UnsupportedEncodingException e) {
			CmLog.error(e, "NsCollaboURLConnectionForPostGallery.sendRequest");
			// Encoding failures are logged and rethrown as NsCollaboServiceException rather than
			// returning false.
			throw new NsCollaboServiceException(0,"encoding","",e);
		}
	}
}
