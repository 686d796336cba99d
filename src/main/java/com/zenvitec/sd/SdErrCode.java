/*
 * Error kinds carried by SdError. fromServerCode maps known drive-server codes to a kind, and any
 * unlisted code becomes ServerError.
 */
package com.zenvitec.sd;

/**
 * 共有ドライブ操作のエラー種別
 */
public enum SdErrCode
{
	UnkownError,
	DriveAccessDeniedError,
	DriveAlreadyDeletedError,
	OperationDeniedError,
	NetworkError,
	ServerError;

	/** ドライブサーバーのエラーコードから (0 は呼ばない) */
	public static SdErrCode fromServerCode(int p_errorCode)
	{
		switch (p_errorCode) {
		case 11007:
			return DriveAccessDeniedError;
		case 11011:
			return DriveAlreadyDeletedError;
		case 11008:
			return OperationDeniedError;
		case -100:
			return NetworkError;
		default:
			return ServerError;
		}
	}
}
