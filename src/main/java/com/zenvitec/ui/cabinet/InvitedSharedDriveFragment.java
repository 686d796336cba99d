/*
 * Shows one shared-drive invitation and lets the user accept or decline it. Both buttons act on
 * the drive ID of the tree item held by the base fragment. showItem looks that ID up in the drive
 * manager's invitation list to fill the name and inviter, falling back to the tree label when
 * nothing matches. After a successful accept, showItem runs again so the status line and buttons
 * follow the new state.
 */
package com.zenvitec.ui.cabinet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdInvitedDriveBean;

/**
 * 招待されている共有ドライブ: ドライブの名前と招待した人を出し、参加するか断るかを選ぶ。
 * 参加を受けたドライブは次の同期で加わるまで「参加中」と出す。
 */
public class InvitedSharedDriveFragment extends CabinetNodeViewFragment {

	private TextView _nameView;
	private TextView _inviterView;
	private TextView _statusView;
	private View _acceptButton;
	private View _rejectButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_invited_drive, container, false);
		_nameView = (TextView)root.findViewById(R.id.invited_drive_name);
		_inviterView = (TextView)root.findViewById(R.id.invited_drive_inviter);
		_statusView = (TextView)root.findViewById(R.id.invited_drive_status);
		_acceptButton = root.findViewById(R.id.invited_drive_accept);
		_rejectButton = root.findViewById(R.id.invited_drive_reject);
		_acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is read at click time; if none is set yet, the click does nothing.
				CabinetTreeItem item = getCabinetTreeItem();
				// The view is redrawn only when participateSharedDrive reports success, so a
				// failed accept leaves the screen as it was.
				if (item != null && MainActivity.participateSharedDrive(getActivity(), item.getDriveId())) {
					showItem(item);
				}
			}
		});
		_rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CabinetTreeItem item = getCabinetTreeItem();
				if (item != null) {
					MainActivity.rejectSharedDrive(getActivity(), item.getDriveId());
				}
			}
		});
		return root;
	}

	@Override
	protected void showItem(CabinetTreeItem item) {
		String driveId = item.getDriveId();
		SdInvitedDriveBean invited = null;
		for (SdInvitedDriveBean bean : SdDriveManager.getInstance().getInvitedDriveList()) {
			// There is no break, so if the list holds the same drive ID twice, the last match
			// wins.
			if (bean.getDriveId().equals(driveId)) {
				invited = bean;
			}
		}
		// With no matching invitation the tree label still gives a name, and the inviter line is
		// blanked.
		_nameView.setText((invited != null) ? invited.getName() : item.getLabelName());
		_inviterView.setText((invited != null) ? getString(R.string.CabinetSd_Invited_By, invited.getInviter()) : "");
		boolean waiting = MainActivity.isSyncWaitingInvitedDrive(driveId);
		_statusView.setText(waiting ? R.string.CabinetSd_Invited_Joining : R.string.CabinetSd_Invited_Message);
		// Both buttons stay off while joining, and also when no invitation matches, since then
		// there is nothing to accept or decline.
		_acceptButton.setEnabled(!waiting && invited != null);
		_rejectButton.setEnabled(!waiting && invited != null);
	}
}
