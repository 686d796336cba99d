/*
 * Unchecked exception whose message may be prefixed with an error ID and which carries an integer
 * code.
 */
package com.zenvitec.cm;

/**
 * 共通の例外 (非チェック例外)。
 * エラーID ("AP0023" など) とエラーコード (NtErrorCode の値など) を持つ。
 */
public class CmException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int _code;

	public CmException(String message) {
		this(null, message, 0);
	}

	public CmException(String message, Exception cause) {
		// No error ID prefix, and the code is 0.
		super(message, cause);
		_code = 0;
	}

	public CmException(String errorId, String message) {
		this(errorId, message, 0);
	}

	public CmException(String errorId, String message, int code) {
		// For example, "AP0023" and "not found" give the message "AP0023:not found"; a null
		// errorId leaves the message unchanged.
		super((errorId != null) ? errorId + ":" + message : message);
		_code = code;
	}

	/** エラーコード (指定がなければ 0) */
	public int getCode() {
		return _code;
	}
}
