package com.zenvitec.ui.cabinet.user;

/**
 * サインインの案内のあとに行う処理
 */
public interface ICabinetUserAction {
	/** @param isSignedIn 案内の中でサインインしたか */
	void action(boolean isSignedIn);
}
