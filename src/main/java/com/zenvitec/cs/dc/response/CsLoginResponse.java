/*
 * Parses the reply to login and user-info calls. The session and identity fields are strings, null
 * when absent, and userType is 0 when absent. CsDigitalCabinetUserManager copies userId, email,
 * nickname and userType into the stored user.
 */
package com.zenvitec.cs.dc.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン・ユーザー情報取得の応答
 */
public class CsLoginResponse extends CsResponseBaseAbstract
{
	public String sessionId;
	public String userId;
	public String email;
	public String nickname;
	public int userType;

	@Override
	public void readFrom(JSONObject json) throws JSONException
	{
		super.readFrom(json);
		sessionId = json.optString("sessionId", null);
		userId = json.optString("userId", null);
		email = json.optString("email", null);
		nickname = json.optString("nickname", null);
		userType = json.optInt("userType", 0);
	}
}
