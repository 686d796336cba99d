/*
 * Wraps an AlertDialog.Builder in a UiDialog, so ready-made alerts are tracked along with the
 * other dialogs. The builder is kept only in a field, so a fragment the system recreates has no
 * builder and closes itself.
 */
package com.zenvitec.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * AlertDialog.Builder で組んだ確認／通知ダイアログを UiDialog として出す
 * (Exists / dismissAllDialogs の対象になる)。
 */
public class UiAlertDialog extends UiDialog {

	private AlertDialog.Builder _builder;

	/** 再生成用 (組み立て済みの Builder は引き継げないので、そのときは閉じる) */
	public UiAlertDialog() {
	}

	public UiAlertDialog(AlertDialog.Builder builder) {
		_builder = builder;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Turns off showing and dismisses at once; an empty Dialog is still returned because
		// onCreateDialog must return one.
		if (_builder == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
			return new Dialog(getActivity());
		}
		return _builder.create();
	}
}
