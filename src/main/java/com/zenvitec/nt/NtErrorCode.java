package com.zenvitec.nt;

/**
 * ノートを開く・取り込むときのエラー (CmException のコード)
 */
public enum NtErrorCode {
	/** モデルのバージョンが読めない、または変換に失敗した */
	ERROR_MODEL_COMPATIBILITY(1),
	/** サービス契約 (会社 ID) が違うノート */
	ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID(2),
	/** パスワードの入力が取り消された */
	ERROR_CANCEL_PASSWORD_AUTHENTICATION(3),
	/** 取り込もうとした共有ノートがすでにある */
	ERROR_IMPORT_COLLABO_NOTE_DUPLICATED(4);

	/**
	 * The number carried in the exception is set explicitly, so reordering the constants does not
	 * change it.
	 */
	private final int _intValue;

	NtErrorCode(int value) {
		_intValue = value;
	}

	public int intValue() {
		return _intValue;
	}
}
