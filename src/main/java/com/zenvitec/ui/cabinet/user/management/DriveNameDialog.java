/*
 * Dialog where you enter a shared drive's name, starting from the name in its arguments. onDone
 * trims the text, shows an error and stays open when it is empty, and otherwise keeps the name and
 * closes. getDriveName returns the accepted name, or the starting name when none was accepted.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * 共有ドライブの名前を入れる (作るとき・名前を変えるとき)。空の名前では閉じない。
 * 入れた名前は閉じたあと getDriveName で受け取る。
 */
public class DriveNameDialog extends UiDialog {

	/**
	 * The starting name is kept in the arguments, so it is still there when the dialog is
	 * recreated.
	 */
	private static final String ARG_NAME = "DriveNameDialog.name";

	private EditText _name;
	/**
	 * Null until onDone accepts a name.
	 */
	private String _driveName;

	/** 画面の作り直し用 */
	public DriveNameDialog() {
	}

	public DriveNameDialog(String driveName) {
		Bundle args = new Bundle();
		args.putString(ARG_NAME, driveName);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_name_input;
		mTitleId = R.string.DriveNameDialog_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		((TextView)dlg.findViewById(R.id.name_input_label)).setText(R.string.DriveNameDialog_Name);
		_name = (EditText)dlg.findViewById(R.id.name_input_text);
		if (getArguments() != null) {
			_name.setText(getArguments().getString(ARG_NAME));
		}
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	/** 入れた名前 (前後の空白を除く) */
	public String getDriveName() {
		// Before a name is accepted, for example after a cancel, this returns the starting name
		// from the arguments.
		return (_driveName != null) ? _driveName : ((getArguments() != null) ? getArguments().getString(ARG_NAME) : null);
	}

	@Override
	public void onDone(View view) {
		String name = _name.getText().toString().trim();
		// Text made only of spaces trims to empty and is rejected the same way.
		if (name.isEmpty()) {
			_name.setError(getString(R.string.DriveNameDialog_Msg_Empty));
			return;
		}
		_driveName = name;
		super.onDone(view);
	}
}
