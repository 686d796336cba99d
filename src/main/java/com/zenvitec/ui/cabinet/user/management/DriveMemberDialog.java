/*
 * Dialog that shows a shared drive's name and your role from local drive data, with a loading text
 * in place of the members. UiDialog uses the layout and title ids, so they are set before
 * super.onCreateDialog. The member properties are then fetched on a background thread, and the
 * result comes back to the UI thread. showProperties fills the member text and is the point a
 * subclass overrides to add fields.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdErrCode;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.cs.params.SdGetDrivePropertiesParams;
import com.zenvitec.sd.cs.response.SdGetDrivePropertiesResult;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * 共有ドライブのメンバー: ドライブの名前、自分の立場 (作成者・管理者・メンバー) とメンバーの数と一覧を出す。
 * メンバーはサーバーのドライブのプロパティから (裏で) 取る。
 */
public class DriveMemberDialog extends UiDialog {

	/**
	 * The drive id is kept in the fragment arguments, so it is still there when the system
	 * recreates the dialog with the no-argument constructor.
	 */
	private static final String ARG_DRIVE = "DriveMemberDialog.driveId";

	/** 画面の作り直し用 */
	public DriveMemberDialog() {
	}

	public DriveMemberDialog(String driveId) {
		Bundle args = new Bundle();
		args.putString(ARG_DRIVE, driveId);
		setArguments(args);
	}

	protected String getDriveId() {
		// Null when there are no arguments, for example when the no-argument constructor was used
		// directly.
		return (getArguments() != null) ? getArguments().getString(ARG_DRIVE) : null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Must be set before super.onCreateDialog, which builds the dialog from them.
		mViewId = R.layout.dialog_drive_member;
		mTitleId = R.string.DriveMemberDialog_Title;
		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		// Hidden, so the dialog has only its confirm button.
		dlg.findViewById(R.id.ui_dialog_cancel).setVisibility(View.INVISIBLE);
		SdDriveBean drive = SdDriveManager.getInstance().getDriveById(getDriveId());
		((TextView)dlg.findViewById(R.id.drive_member_name)).setText((drive != null) ? drive.getName() : "");
		// Owner takes precedence over admin, and member is the default. An unknown drive shows an
		// empty name and the member role.
		int role = R.string.DriveMemberDialog_Role_Member;
		if (drive != null && drive.getOwner()) {
			role = R.string.DriveMemberDialog_Role_Owner;
		} else if (drive != null && drive.isAdmin()) {
			role = R.string.DriveMemberDialog_Role_Admin;
		}
		((TextView)dlg.findViewById(R.id.drive_member_role)).setText(role);
		((TextView)dlg.findViewById(R.id.drive_member_count)).setText(R.string.DriveMemberDialog_Loading);
		loadProperties();
		return dlg;
	}

	private void loadProperties() {
		final SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(getDriveId());
		// Without a document manager no request is made, and the loading text stays.
		if (sd == null) {
			return;
		}
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				// The request is named by a string and sent through executeWithAutoLoginFor.
				final SdGetDrivePropertiesResult result = (SdGetDrivePropertiesResult)sd.getCloudService()
						.executeWithAutoLoginFor("executeGetDrivePropertiesWithParams", new SdGetDrivePropertiesParams());
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						// The dialog may have been closed before the result arrived.
						if (getDialog() == null) {
							return;
						}
						// Only errorCode 0 counts as success.
						if (result != null && result.errorCode == 0) {
							showProperties(getDialog(), result);
						} else {
							((TextView)getDialog().findViewById(R.id.drive_member_count)).setText("");
							CabinetUtils.sdErrorAnalize(getActivity(), new SdError(
									(result != null) ? SdErrCode.fromServerCode(result.errorCode) : SdErrCode.UnkownError));
						}
					}
				});
			}
		});
	}

	/** サーバーから取れたドライブのプロパティを出す */
	protected void showProperties(Dialog dlg, SdGetDrivePropertiesResult result) {
		// One count line, then one member per line. Example: count 2 with members a and b gives
		// the count text, then "a", then "b".
		StringBuilder text = new StringBuilder(getString(R.string.DriveMemberDialog_Count, result.memberCount));
		for (String member : result.members) {
			text.append('\n').append(member);
		}
		((TextView)dlg.findViewById(R.id.drive_member_count)).setText(text);
	}
}
