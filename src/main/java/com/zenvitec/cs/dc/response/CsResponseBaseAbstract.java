/*
 * Shared fields of every cloud response, filled either from the server's JSON or by setError on
 * the client side.
 */
package com.zenvitec.cs.dc.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クラウドキャビネットの応答の共通部分。
 * errorCode は 0 が成功。サーバーのコードのほか、クライアント側で -100 (通信できない)、
 * -200 (ユーザーがログインをやめた: メッセージは出さない)、-202 (IDかパスワードが違う) を入れる。
 */
public abstract class CsResponseBaseAbstract
{
	public int errorCode;
	public String message;
	public boolean isUnderMaintenance;
	public String maintMessage;

	/** 応答のJSONから読む。派生クラスは super を呼んでから自分の項目を読む */
	public void readFrom(JSONObject json) throws JSONException
	{
		// errorCode is the only required field: a response without it throws JSONException, while
		// message and maintMessage default to empty strings, not null.
		errorCode = json.getInt("errorCode");
		message = json.optString("message", "");
		isUnderMaintenance = json.optBoolean("isUnderMaintenance", false);
		maintMessage = json.optString("maintMessage", "");
	}

	/** 応答を受け取れなかった・読めなかったとき */
	public void setError(int p_errorCode, String p_message)
	{
		errorCode = p_errorCode;
		// Fields other than code and message keep whatever they held before.
		message = p_message;
	}
}
