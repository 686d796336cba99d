/*
 * Holder of one SdErrCode that is handed to SdFailureBlock.perform; toString prints, for example,
 * SdError(NetworkError).
 */
package com.zenvitec.sd;

/**
 * 共有ドライブ操作のエラー (SdFailureBlock に渡す)
 */
public class SdError
{
	private final SdErrCode _errCode;

	public SdError(SdErrCode p_errCode)
	{
		_errCode = p_errCode;
	}

	public SdErrCode getErrCode()
	{
		return _errCode;
	}

	@Override
	public String toString()
	{
		return "SdError(" + _errCode + ")";
	}
}
