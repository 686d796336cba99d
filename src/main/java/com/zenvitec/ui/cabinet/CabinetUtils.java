/*
 * Static helpers shared by the cabinet screens. They turn document-manager and shared-drive
 * failures into localized alerts and show them, build the delete confirmation text, and collect
 * note ids for a tree item. They also clear shared-drive data. Every alert passes through
 * showCabinetAlertDialog, which drops the message when the activity is null or finishing.
 * showMessageAndClearDrive chains these: it alerts, clears the drive, then rebuilds the views on
 * success or alerts again on failure.
 */
package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * キャビネット画面の共通処理: エラーの知らせ、メッセージ、ノートの ID の集め方、画面の作り直し。
 */
public class CabinetUtils {

	/**
	 * A null list gives an empty result. Each element becomes String.valueOf, so a null element
	 * becomes "null".
	 */
	public static ArrayList<String> ObjectListToStringList(ArrayList<Object> list) {
		ArrayList<String> result = new ArrayList<String>();
		if (list != null) {
			for (Object o : list) {
				result.add(String.valueOf(o));
			}
		}
		return result;
	}

	/**
	 * すべての共有ドライブの手元のデータを消す。removeFromList ならドライブの一覧も空にする
	 * (でなければ次の同期でまた取ってくる)。
	 */
	public static void clearAllDrive(boolean removeFromList) {
		SdDriveManager sdm = SdDriveManager.getInstance();
		// Either empties the whole drive list through the manager, or clears only each drive's
		// local data. The second branch skips drives without a document manager.
		if (removeFromList) {
			sdm.clearAllDrives();
		} else {
			for (SdDriveBean drive : sdm.getDriveAll()) {
				SdDriveDocumentManager sd = sdm.getDocumentManagerByDriveId(drive.getDriveId());
				if (sd != null) {
					sd.clearLocalData();
				}
			}
		}
	}

	/*------------------------------------------------------------------------*/
	/*    エラー                                                              */
	/*------------------------------------------------------------------------*/

	public static void dmErrorAnalise(Activity activity, CmException ex) {
		showCabinetAlertDialog(activity, dmGetErrorMessage(ex));
	}

	/** ノートの管理 (DmDocumentManager) の失敗の文言 */
	public static String dmGetErrorMessage(CmException ex) {
		// Chosen by prefix of the exception message: "DM0006" gives note-not-found, "DM0003" or
		// "DM0004" give the folder-operation text. Anything else, including a null exception or
		// message, gets the general error.
		String msg = (ex != null) ? ex.getMessage() : null;
		if (msg != null && msg.startsWith("DM0006")) {
			return CmUtils.loadString(R.string.Cabinet_Msg_Error_Note_Not_Found);
		}
		if (msg != null && (msg.startsWith("DM0003") || msg.startsWith("DM0004"))) {
			return CmUtils.loadString(R.string.Cabinet_Msg_Error_Folder_Operation);
		}
		return CmUtils.loadString(R.string.Cabinet_User_Msg_General_Error);
	}

	public static void sdErrorAnalize(Activity activity, SdError error) {
		showCabinetAlertDialog(activity, sdGetErrorMessage(error));
	}

	/** 共有ドライブの操作の失敗の文言 */
	public static String sdGetErrorMessage(SdError error) {
		// A null error, null code or unlisted code keeps the unknown-error text.
		int id = R.string.CabinetSd_Error_Unknown;
		if (error != null && error.getErrCode() != null) {
			switch (error.getErrCode()) {
			case DriveAccessDeniedError:	id = R.string.CabinetSd_Error_AccessDenied; break;
			case DriveAlreadyDeletedError:	id = R.string.CabinetSd_Error_AlreadyDeleted; break;
			case OperationDeniedError:		id = R.string.CabinetSd_Error_OperationDenied; break;
			case NetworkError:				id = R.string.CabinetSd_Error_Network; break;
			case ServerError:				id = R.string.CabinetSd_Error_Server; break;
			default:						break;
			}
		}
		return CmUtils.loadString(id);
	}

	/**
	 * ドライブが消えた (deleted = 1) か、使えなくなった (0) ことを知らせ、手元のドライブを片付けて画面を作り直す。
	 */
	public static void showMessageAndClearDrive(final Activity activity, final String driveId, int deleted) {
		SdDriveBean bean = SdDriveManager.getInstance().getDriveById(driveId);
		// An unknown drive leaves the name empty in the message.
		String name = (bean != null) ? bean.getName() : "";
		int id = (deleted == 1) ? R.string.Cabinet_Error_Message_DriveAlreadyDeleted_Text : R.string.Cabinet_Error_Message_DriveAccessDenied_Text;
		// Any "%@" placeholder in the text is rewritten to "%s" so String.format can insert the
		// drive name.
		showCabinetAlertDialog(activity, String.format(CmUtils.loadString(id).replace("%@", "%s"), name));
		// The alert is queued before the clear starts. On success the cabinet views are rebuilt;
		// on failure the SdError argument produces a second alert.
		SdDriveManager.getInstance().clearDrive(driveId, true,
			new SdSuccessBlock() {
				@Override
				public Void call() throws Exception {
					reloadAllView(activity);
					return null;
				}
			},
			new SdFailureBlock() {
				@Override
				public Void call() throws Exception {
					sdErrorAnalize(activity, getArgument());
					return null;
				}
			});
	}

	/*------------------------------------------------------------------------*/
	/*    メッセージ                                                          */
	/*------------------------------------------------------------------------*/

	public static void showCabinetAlertDialog(Activity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.Msg_OK, null);
		// Not cancelable, so only the OK button dismisses it.
		builder.setCancelable(false);
		showCabinetAlertDialog(activity, builder);
	}

	public static void showCabinetAlertDialog(Activity activity, AlertDialog.Builder builder) {
		// A null or finishing activity cannot host the dialog, so the message is only logged.
		if (activity == null || activity.isFinishing()) {
			CmLog.error("CabinetUtils.showCabinetAlertDialog: no activity to show the message");
			return;
		}
		// Shown through the activity's fragment manager under a fixed tag.
		new UiAlertDialog(builder).show(activity.getFragmentManager(), "CabinetAlertDialog");
	}

	public static void showMsgDialog(Activity activity, String message) {
		showCabinetAlertDialog(activity, message);
	}

	/**
	 * ノートをゴミ箱に入れる確認の文言。複数なら数を、一つなら表題を入れる。
	 * driveId はノートのドライブ (ローカルなら null)。
	 */
	public static String prepareDeleteNoteMessage(boolean multiple, Object driveId, ArrayList<String> docIds, String docId) {
		if (multiple) {
			// A null id list counts as zero.
			int count = (docIds != null) ? docIds.size() : 0;
			return String.format(CmUtils.loadString(R.string.Cabinet_Msg_Note_Delete_Multi), count);
		}
		String title = null;
		// The title is looked up only for local notes. A shared-drive note, a missing record or an
		// empty title gets the no-title text.
		if (driveId == null || driveId.toString().isEmpty()) {
			DmDocumentMetaData meta = DmDocumentManager.getInstance().getDocumentInfo(docId);
			title = (meta != null) ? meta.getTitle() : null;
		}
		if (title == null || title.isEmpty()) {
			title = CmUtils.loadString(R.string.Cabinet_Note_NoTitle);
		}
		return String.format(CmUtils.loadString(R.string.Cabinet_Msg_Note_Delete_One), title);
	}

	/*------------------------------------------------------------------------*/
	/*    ノート                                                              */
	/*------------------------------------------------------------------------*/

	/**
	 * item の直下のノートの ID。condition (DmDocumentSearchCondition、null なら条件なし) はローカルのノートの
	 * 絞り込みと並び。ゴミ箱・テンプレート・すべてのノートはそれぞれの全部。
	 */
	public static Collection<? extends String> getDocumentIDs(CabinetTreeItem item, Object condition) {
		List<String> ids = new ArrayList<String>();
		// Shared-drive items list the ids in exactly that folder and ignore condition.
		if (item.isSharedDrive()) {
			SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(item.getDriveId());
			if (sd != null) {
				ids.addAll(sd.getDocumentIDsInFolder(item.getAbsPath()));
			}
			return ids;
		}
		// A passed condition is changed in place by the settings below, so a caller reusing it
		// keeps the folder, template or trash setting.
		DmDocumentSearchCondition cond = (condition instanceof DmDocumentSearchCondition)
				? (DmDocumentSearchCondition)condition : new DmDocumentSearchCondition();
		switch (item.getType()) {
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
			cond.setFolder(item.getAbsPath());
			cond.setTemplate(false);
			break;
		case ALL_NOTE:
			cond.setTemplate(false);
			break;
		case RECYCLE_BIN:
			cond.setTrash(true);
			break;
		case TEMPLATE:
			cond.setTemplate(true);
			break;
		// Other types, such as the shared-drive parent or an invited drive, give an empty list.
		default:
			return ids;
		}
		for (DmDocumentMetaData meta : DmDocumentManager.getInstance().searchDocuments(cond)) {
			ids.add(meta.getEntityId());
		}
		return ids;
	}

	/** キャビネット画面ならツリーと一覧を作り直す */
	public static void reloadAllView(Activity activity) {
		// Any other activity is left unchanged.
		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).reloadAllView();
		}
	}
}
