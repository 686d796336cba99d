/*
 * Dispatches the cabinet screen's toolbar and menu commands and decides which of those buttons are
 * disabled. performCommand maps each NtCommand to a static helper, mostly on MainActivity, passing
 * the activity given to the constructor. processInhibitCommand is asked separately whether to grey
 * out a button, and bases its answer on the current folder from FolderTreeViewFragment, the screen
 * size and the user's shared drive rights. The activity is cast to FolderTreeChangeEventListener
 * for the sort, folder and tag commands, so it must implement that interface.
 */
package com.zenvitec.noteanytime;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ex.google.ExGoogleDriveManager;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

public class CabinetCommandManager implements ICommandProcessor {
	/**
	 * Activity passed to every helper; it is set only by the constructor.
	 */
	Activity _activity;
	/**
	 * Fragment tag used to show the library dialog; showLibraryViewDialog looks it up so that a
	 * second copy is not opened.
	 */
	static final String TAG_LIBRARY_VIEW_DIALOG = "NoteListViewFragment#showLibraryViewDialog";

	public CabinetCommandManager(Activity activity) {
		_activity = activity;
	}
	
	/** ボタン処理
	 */
	@Override
	public boolean performCommand(NtCommand command, CmContext options) {
		// The result does not depend on the command: every case, including unknown commands, falls
		// through to the single return false.
		switch(command) {
		case CMD_CABINET_SEARCHING_SELECT_TAG:
			MainActivity.showSearchTagListDialog(_activity);
			break;
		case CMD_CABINET_SEARCHING_NOTHING_TAG:
			MainActivity.searchNothingTag(_activity);
			break;
		case CMD_CABINET_SEARCHING_STRING:
			MainActivity.refinementString(_activity);
			break;
		case CMD_CABINET_SEARCHING_RELEASE:
			MainActivity.liftSearchCondition(_activity);
			break;
		case CMD_CABINET_SORT_CHG:
			// Throws ClassCastException if the activity does not implement
			// FolderTreeChangeEventListener; the same cast is made for the folder and tag
			// commands.
			MainActivity.showSortListDialog(_activity.getFragmentManager(), _activity, (FolderTreeChangeEventListener)_activity);
			break;
		case CMD_IMPORT_DOCUMENT:
			// 他社ドキュメントフォルダをサーチして取り込む
			MainActivity.importHayabusaDoc(_activity);
			break;
		case CMD_IMPORT_PDF:
			// PDF ファイルを取り込む
			MainActivity.importPdfFile(_activity);
			break;
		case CMD_IMPORT_MSOFFICE:
			// When ExGoogleDriveManager.isSupport() is false the command is ignored;
			// processInhibitCommand then disables the button.
			if (ExGoogleDriveManager.isSupport()) {
				MainActivity.importMsOfficeFile(_activity);
			}
			break;
		case CMD_NEW_DOCUMENT:
			showLibraryViewDialog(_activity);
			break;
		case CMD_CABINET_MAKE_FOLDER:
			// The same condition drives the button state in processInhibitCommand, so the command
			// does nothing when folder creation is not allowed.
			if (MainActivity.canMakeFolder()) {
				CabinetTreeItem currentFolder = FolderTreeViewFragment.getCurrentFolder();
				MainActivity.createNewFolder(_activity, currentFolder, (FolderTreeChangeEventListener)_activity);
			}
			break;
		case CMD_CABINET_TAG_EDIT:
			MainActivity.showTagListDialog(_activity.getFragmentManager(), _activity, (FolderTreeChangeEventListener)_activity);
			break;
		case CMD_CABINET_SD_MAKE_DRIVE:
			MainActivity.createDrive(_activity);
			break;
		case CMD_CABINET_SD_ADD_MEMBER:
			CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
			String driveId = current.getDriveId();
			// If the current folder has no drive id, or an empty one, the member dialog is not
			// opened.
			if ((driveId != null) && !driveId.isEmpty()) {
				MainActivity.showDriveMember(_activity, driveId);
			}
			break;
		case CMD_LOOK_NOTIFY:
		case CMD_LOOK_MANUAL:
		case CMD_LOOK_SUPPORT:
		case CMD_LOOK_STORE:
		case CMD_LOOK_LEGAL_NOTICES:
			// All five look commands share one handler, which is given the command so it can tell
			// them apart.
			NtAnytimeNotifyButton.handleCommandExec(_activity, command);
			break;
		case CMD_SYSTEM_OPTION :
			MainActivity.showSystemOption(_activity.getFragmentManager(), _activity);
			break;
		case CMD_COLLABO_BROWSE_OWNER_SITE:
			NsCollaboCommand.handleCollaboBrowseOwnerSite();
			break;
		case CMD_MEDIA_SERVER_UPLOADED_FILES:
			MediaUtil.openMediaListDialog(false);
			break;
		case CMD_FORBIZ_LOGOUT:
			LoginPageActivity.logoutWithMessage();
			break;
		case CMD_MMJID_SIGNIN:
			CsDigitalCabinetUserManager cloudServiceManager = new CsDigitalCabinetUserManager();
			cloudServiceManager.openCabinetUserDialog(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, _activity, null); 
			break;
		case CMD_MMJID_SIGNOUT:
			CsDigitalCabinetUserManager cloudServiceManager2 = new CsDigitalCabinetUserManager();
			cloudServiceManager2.signOut(_activity);
			break;
		case CMD_MMJID_ACCOUNT:
			CsDigitalCabinetUserManager.showUserAccount(_activity);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean current) {
		return false;
	}

	@Override
	public boolean processSelectCommand(NtCommand command, int index) {
		return false;
	}

	/** ボタンの禁止判定処理
	 *	これが true を返すと、ボタンは禁止される。
	 */
	@Override
	public boolean processInhibitCommand(NtCommand command) {
		// Starts as true so that each command listed in the first switch stays inhibited with no
		// further checks; only the default branch clears it.
		boolean isInhibited = true;
		
		// Example: CMD_LOOK_NOTIFY matches here and true is returned at the end, while
		// CMD_IMPORT_PDF hits default, passes unchanged through the second switch and returns
		// false, so its button is enabled.
		switch(command) {
		case CMD_CABINET_SD_MAKE_DRIVE:
		case CMD_CABINET_SD_ADD_MEMBER:
			break;
		case CMD_LOOK_NOTIFY:
		case CMD_LOOK_SUPPORT:
		case CMD_LOOK_STORE:
			break;
		case CMD_COLLABO_BROWSE_OWNER_SITE:
			break;
		case CMD_FORBIZ_LOGOUT:
			break;
			
		case CMD_SEND_TARGET_SERVICE_TUMBLR:
			break;
		default:
			isInhibited = false;
			break;
		}

		// 上で扱わなかったコマンドのみ、制限条件に沿って無効化処理を行う
		if(!isInhibited) {
			boolean isDisabled = false;
			switch(command) {
			case CMD_CABINET_SEARCHING_SELECT_TAG:
			case CMD_CABINET_SEARCHING_NOTHING_TAG:
			case CMD_CABINET_SEARCHING_STRING:
			case CMD_CABINET_SEARCHING_RELEASE:
			case CMD_CABINET_SORT_CHG:
				// フォルダ条件設定整理ボタン操作可否チェック
				
				// スマホ時は非活性
				if(!CmUtils.isTabletSize() && (_activity instanceof MainActivity) == true) {
					// スマホ時
					isDisabled = true;
					
				}
				
				// 招待中共有フォルダ時は非活性
				CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
				// Can only set isDisabled to true, so either the phone check or an invited shared
				// folder is enough on its own to disable the button.
				if(current.getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED){
					isDisabled = true;
				}
				break;
			case CMD_IMPORT_DOCUMENT:
				break;
			case CMD_IMPORT_PDF:
				break;
			case CMD_IMPORT_MSOFFICE:
				isDisabled = !ExGoogleDriveManager.isSupport();
				break;
			case CMD_NEW_DOCUMENT:
				// スマホ時は非活性
				if (MainActivity.getNoteListViewFragment(_activity) == null) {
					isDisabled = true;
				}
				else {
					// テンプレートフォルダ等では非活性
					switch (FolderTreeViewFragment.getCurrentFolder().getType()) {
					case TEMPLATE:
					case RECYCLE_BIN:
					case SHARED_DRIVE_PARENT:
					case SHARED_DRIVE_INVITED:
						isDisabled = true;
						break;
					default:
						break;
					}
				}
				break;
			case CMD_CABINET_MAKE_FOLDER:
				isDisabled = !MainActivity.canMakeFolder();
				break;
			case CMD_CABINET_TAG_EDIT:
				if (MainActivity.getNoteListViewFragment(_activity) == null) {
					isDisabled = true;
				}
				else {
					// Only the shared drive parent and invited shared drive folders block tag
					// editing; template and recycle bin folders leave it enabled.
					switch (FolderTreeViewFragment.getCurrentFolder().getType()) {
					case SHARED_DRIVE_PARENT:
					case SHARED_DRIVE_INVITED:
						isDisabled = true;
						break;
					default:
						break;
					}
				}
				break;
			case CMD_CABINET_SD_ADD_MEMBER:
			{
				isDisabled = true;
				CabinetTreeItem folder = FolderTreeViewFragment.getCurrentFolder();
				if (folder.isSharedDrive()) {
					String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
					SdDriveBean drive = SdDriveManager.getInstance().getDriveById(driveId);
					if ((drive != null) && drive.isAdmin()) {
						isDisabled = false;
					}
				}
				break;
			}
			case CMD_COLLABO_BROWSE_OWNER_SITE:
				isDisabled = true;
				break;
			case CMD_MEDIA_SERVER_UPLOADED_FILES:
				// The media module's answer is used directly as the inhibit flag.
				isDisabled = MediaUtil.processInhibitMediaServerUploadedFiles();
				break;
			case CMD_FORBIZ_LOGOUT:
			case CMD_MMJID_SIGNIN:
				CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
				settings.getUserInfo();
				// Returns true at once and skips the assignment below, so these commands are
				// reported as inhibited.
				return true;
			case CMD_MMJID_SIGNOUT:
			case CMD_MMJID_ACCOUNT:
				settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
				settings.getUserInfo();
				return true;
			default:
				break;
			}
			
			// 制限に沿った処理が終わったあとに変更する
			isInhibited = isDisabled;
			
		}
		return isInhibited;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// ライブラリ画面ダイアログ表示関連
	public static void showLibraryViewDialog(Activity act){
		// While a background task is running the request is dropped, not queued.
		if(!CmTaskManager.getInstance().isBusy()){

			FragmentManager fm = act.getFragmentManager();
			Fragment fragment = fm.findFragmentByTag(TAG_LIBRARY_VIEW_DIALOG);
			// If a fragment with this tag is already attached nothing is shown, so repeated taps
			// open only one dialog.
			if(fragment == null){
				LibraryNoteViewDialog dlg = new LibraryNoteViewDialog();
				dlg.setCmContext(null);
				dlg.show(fm, TAG_LIBRARY_VIEW_DIALOG );
			}
		}
	}
}
