/*
 * Uses the whole member dialog and adds two things: it shows the admin rows of the same layout,
 * and after the shared properties are filled in it writes the drive usage from result.amountUsed.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.cs.response.SdGetDrivePropertiesResult;

/**
 * 管理者のドライブのメンバー: DriveMemberDialog に加えて、ドライブの使用量と、メンバーを加える欄
 * (このアプリではメンバーの追加はできないので、その知らせ) を出す。
 */
public class DriveMemberAdminDialog extends DriveMemberDialog {

	/** 画面の作り直し用 */
	public DriveMemberAdminDialog() {
	}

	public DriveMemberAdminDialog(String driveId) {
		super(driveId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// These rows are in the base dialog_drive_member layout; only this subclass makes them
		// visible.
		dlg.findViewById(R.id.drive_member_admin_rows).setVisibility(View.VISIBLE);
		return dlg;
	}

	@Override
	protected void showProperties(Dialog dlg, SdGetDrivePropertiesResult result) {
		// The base member text is set first, then the usage line.
		super.showProperties(dlg, result);
		((TextView)dlg.findViewById(R.id.drive_member_usage)).setText(getString(R.string.DriveMemberDialog_Usage, result.amountUsed));
	}
}
