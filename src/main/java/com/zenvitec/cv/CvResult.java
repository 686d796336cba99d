package com.zenvitec.cv;

/**
 * 変換の結果。
 */
public class CvResult {
	/** エクスポートの結果 */
	public enum Export {
		Success,
		FailWrite,		// 書き込めなかった
	}

	/** インポートの結果 */
	public enum Import {
		/**
		 * importArchivedDoc also puts any non-Success value into options under errorCode.
		 */
		Success,
		FailEdition,	// 別の種類・新しい版の文書
		FailDamaged,	// 壊れたアーカイブ
		FailPassword,	// パスワードが違う・入力されなかった
		FailConverter,	// 取り込み側の処理が拒否した（options の converterErrorCode）
		FailWrite,		// 書き込めなかった
	}
}
