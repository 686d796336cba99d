/*
 * Unchecked error holding the HTTP status, which is 0 when no response was received, and a short
 * error code beside the message and cause. The connection class builds it for both network
 * failures and server error replies, then stores it on the task.
 */
package com.zenvitec.ns.service;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コラボ/メディアサーバー通信のエラー
---------------------------------------------------------------------------*/
public class NsCollaboServiceException extends RuntimeException
{
	/** HTTPステータス (送信前のエラーは0) */
	private final int _statusCode;

	/** サーバーまたはクライアントのエラーコード */
	private final String _errorCode;

	public NsCollaboServiceException(int p_statusCode, String p_errorCode, String p_message, Throwable p_cause)
	{
		super(p_message, p_cause);
		_statusCode = p_statusCode;
		_errorCode = p_errorCode;
	}

	public int getStatusCode()
	{
		return _statusCode;
	}

	public String getErrorCode()
	{
		return _errorCode;
	}
}
