package com.zenvitec.nt;

/**
 * アプリケーションフレーム (ノート)。入力のフォーカスを持つユニットを決める。
 */
public interface INtAppFrame {
	/** target (NtUnitController) にフォーカスを移す。null ならフォーカスを外す */
	void requestSetFocus(Object target);
}
