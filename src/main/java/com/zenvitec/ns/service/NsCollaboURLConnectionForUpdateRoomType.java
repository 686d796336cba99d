/*
 * Builds and posts a multipart request to the cosmos/UpdateRoomInfo endpoint that sets a room's
 * type to casual or formal. Callers fill roomId, email, password and isCasual before calling
 * sendRequest. The body holds an authInfo JSON part with device and user credentials, a roomID
 * part, and a roomInfo part with the type. The parent class's postRequest sends it.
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

/**
 * 
 * UpdateRoomInfo のURLを指定してリクエストを実行するためのクラス.
 *
 */
public class NsCollaboURLConnectionForUpdateRoomType extends NsCollaboURLConnection
{
	public String roomId;
	
	public String companyId;
	
	public String email;
	
	public String password;
	
	public boolean isCasual;
	
	/**
	 * 
	 * NsCollaboURLConnectionForUpdateRoomTypeクラスのコンストラクタ.
	 * 
	 * @param task リクエストを送信するタスク.
	 */
	public NsCollaboURLConnectionForUpdateRoomType(NsCollaboBgTaskBase task)
	{
		super(task);
	}
	
	/**
	 * Nothing is posted and false is returned unless the device info is valid and roomId, email
	 * and password are all non-null. A failure to encode the bodies as UTF-8 is logged and turned
	 * into an NsCollaboServiceException.
	 */
	@Override
	public boolean sendRequest()
	{
		boolean result = false;
		
		NsCollaboDeviceInfo di = NsCollaboDeviceInfo.getInstance();
		if (di.valid() && this.roomId != null && this.email != null && this.password != null)
		{
			String url = baseURL("cosmos/UpdateRoomInfo");
			String productName = "Android-Draw-G-Kigyo";
			String productVersion = ModelInfo.getProductVersion();
			String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
			
			try
			{
				Charset utf8 = Charset.forName("UTF-8");
				MultipartEntity mr = new MultipartEntity(HttpMultipartMode.STRICT, null, utf8);
				
				String authFmt = "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }";
				// The device ID and code come from the NsCollaboDeviceInfo singleton. The user's
				// email and password are escaped so that they stay valid as JSON string contents.
				String authString = String.format(authFmt, di.getDeviceId(), di.getDeviceCode(), escapeJson(this.email), escapeJson(this.password), productName, productVersion, locale);
				StringBody auth = new StringBody(authString, "application/json", utf8);
				FormBodyPart b0 = new FormBodyPart("authInfo", auth);
				mr.addPart(b0);
				
				StringBody body_roomId = new StringBody(this.roomId, utf8);
				FormBodyPart b1 = new FormBodyPart("roomID", body_roomId);
				mr.addPart(b1);
				
				// isCasual true sends {"roomType":"casual"} and false sends {"roomType":"formal"},
				// in the same roomInfo part name that the mode update uses.
				String roomInfo = (this.isCasual) ? "{ \"roomType\":\"casual\" }" : "{ \"roomType\":\"formal\" }";
				StringBody body_roomInfo = new StringBody(roomInfo, utf8);
				FormBodyPart b2 = new FormBodyPart("roomInfo", body_roomInfo);
				mr.addPart(b2);
				
				result = postRequest(url, mr);
			}
			catch (UnsupportedEncodingException e)
			{
				CmLog.error(e, "NsCollaboURLConnectionForUpdateRoomType.sendRequest");
				throw new NsCollaboServiceException(0, "encoding", "", e);
			}
		}
		
		return result;
	}
	
	/**
	 * 
	 * JSON文字列の値として埋め込めるようにエスケープする.
	 */
	private static String escapeJson(String value)
	{
		// quote returns the value escaped and surrounded by double quotes, and the substring drops
		// the first and last characters. For example, x\y becomes "x\\y" and then x\\y.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

}
