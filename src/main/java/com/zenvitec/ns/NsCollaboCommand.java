/*
 * Static commands for shared (collaboration) notes, each working through the NsCollaboManager
 * singleton and the current editor window. Turning a note into a shared note makes sure the device
 * is registered, creates a room, and copies the note with share settings and the shared mime type;
 * the room is joined only after the copy has loaded. The reverse copy drops the settings. Room
 * commands pass failureReporter, so failures show either the sign-in message or an error dialog.
 * One mode watcher, held in static fields, is added when a room is joined and removed when the
 * shared note closes, and it tells the editor when the collaboration mode changes.
 */
package com.zenvitec.ns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.model.IModel;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コラボ (共有ノート) のコマンド。ルームへの要求は NsCollaboManager を通す。
	共有ノートの共有設定はルートモデルの MMJNsShareSettings (companyId, roomId, ownerId)、
	メタデータの mimeType が atshare のノートが共有ノート。
---------------------------------------------------------------------------*/
public class NsCollaboCommand
{
	/**
	 * Used both as the type name of the settings model and as the root property that holds it.
	 */
	private static final String SHARE_SETTINGS = "MMJNsShareSettings";

	/** セッション中の書き込み先の変化をエディタに伝える */
	private static ICmEventHandler<NsCollaboManager> s_modeWatcher = null;
	/**
	 * The mode last passed to the editor. The watcher reacts only when the manager's mode differs
	 * from it.
	 */
	private static NsCollaboManager.CollaboMode s_lastMode = null;

	//==================================================
	// 起動・ノートの開閉
	//==================================================

	/**
	 * コラボの情報を確かめる: この端末をロビーに登録していなければ登録してから p_afterAction を呼ぶ
	 */
	public static void checkCollaboInfoWithAfterAction(final INsCollaboAction p_afterAction, Activity p_activity)
	{
		// A missing or finishing activity counts as cancelled, so callers skip their work.
		if (p_activity == null || p_activity.isFinishing()) {
			p_afterAction.action(true);
			return;
		}
		// Registration runs only while the device info is not valid.
		if (NsCollaboDeviceInfo.getInstance().valid()) {
			p_afterAction.action(false);
			return;
		}
		NsCollaboManager.getInstance().registerDevice(new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				if (!p_task.isSucceeded()) {
					// A failure is only logged. The action still runs as not cancelled, and the
					// later room request reports its own failure.
					CmLog.warn("NsCollaboCommand.checkCollaboInfo: device not registered (%s)", p_task.getError());
				}
				p_afterAction.action(false);
			}
		});
	}

	/**
	 * 共有ノートのオーナーか: つながっていればルームでの立場、でなければノートの共有設定で判断する
	 */
	public static boolean isShareNoteOwner()
	{
		NsCollaboManager manager = NsCollaboManager.getInstance();
		if (manager.isCollabo()) {
			// Only the organizer bit of the role flags decides.
			return (manager.collaboUserRole() & NsCollaboManager.USER_ROLE_ORGANIZER) != 0;
		}
		IModel settings = currentShareSettings();
		CsDCUserInfo user = signedInUser();
		// Without a connection, the user is the owner when the signed-in email equals the stored
		// ownerId. No settings, no user or no email gives false.
		return settings != null && user != null && user.email != null && user.email.equals(settings.getPropertyAsString("ownerId"));
	}

	/** 共有ノートを閉じた: ルームを出る */
	public static void onCollaboDocumentClosed()
	{
		// On the UI thread, the watcher is removed and the mode bar closed before the room is
		// left.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				stopWatchingMode();
				NsCollaboManager.getInstance().leaveRoom();
			}
		});
	}

	//==================================================
	// ノート
	//==================================================

	/**
	 * 今のノートを複製して共有ノートにし、新しいルームを作って入る (この端末をまだ登録していなければ先に登録する)
	 * @param	p_distribute	入ったあとルームのURLを配る
	 */
	public static void handleCollaboNewDocument(final boolean p_distribute)
	{
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		final NtDocument doc = window.getDocument();
		// The window, document and user are captured now and used later in the room callback.
		final CsDCUserInfo user = signedInUser();
		if (doc == null) {
			return;
		}
		// Without a signed-in cabinet user there is no owner email for the settings, so the
		// registration message is shown instead.
		if (user == null) {
			NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.NsCollabo_NeedCabinetUser);
			return;
		}
		checkCollaboInfoWithAfterAction(new INsCollaboAction() {
			@Override
			public void action(boolean p_isCancelled) {
				if (!p_isCancelled) {
					createRoomForNewDocument(window, doc, user, p_distribute);
				}
			}
		}, UiCurrentActivityManager.getInstance().getCurrentActivity());
	}

	private static void createRoomForNewDocument(final NtEditorWindowController window, final NtDocument doc, final CsDCUserInfo user, final boolean p_distribute)
	{
		final String driveId = doc.getDriveID();
		final String docId = doc.getDocumentID();
		// The room is created with empty member lists.
		List<Map<String, Object>> none = new ArrayList<Map<String, Object>>();
		NsCollaboManager.getInstance().createRoom(doc.getDocumentTitle(), "casual", "", none, none, none, new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				if (!p_task.isSucceeded()) {
					reportFailure(p_task);
					return;
				}
				// ID of the new room from the response. It is written into the copy and joined
				// afterwards.
				final String roomId = p_task.getResponse().optString("roomID");
				window.genericEditDocument(new NtEditorWindowController.IPrepareDocumentEditor() {
					@Override
					public NtDocumentEditor createDocumentEditor() {
						// The copy is made inside createDocumentEditor, which genericEditDocument
						// calls to get the editor it opens.
						NtDocumentEditor editor = (NtDocumentEditor)DmDocumentManager.getInstance().copyDocument(driveId, docId);
						IModel root = editor.getModelManager().getRootModel();
						IModel settings = editor.getModelManager().createModel(SHARE_SETTINGS);
						// ownerId is the signed-in email, the value isShareNoteOwner compares
						// against.
						settings.setProperty("companyId", "");
						settings.setProperty("roomId", roomId);
						settings.setProperty("ownerId", user.email);
						root.setProperty(SHARE_SETTINGS, settings);
						// The shared mime type is what marks the copy as a shared note.
						editor.setMetaData("mimeType", CvZippedXMLKind.AtCollabo.getMimeType());
						return editor;
					}
				}, NtEditorWindowController.DiscardOption.Auto, NtEditorWindowController.EditOperation.Collaborize, null,
				new NtEditorWindowController.ILoadCompleted() {
					@Override
					public void onDocumentCompleted(boolean p_completed, Throwable p_error) {
						// The join waits until the copy has loaded; a failed load leaves the new
						// room unjoined.
						if (p_completed) {
							CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
								@Override
								public void run() {
									joinRoom(roomId, p_distribute);
								}
							});
						}
					}
				}, true);
			}
		});
	}

	/** 共有ノートを複製してふつうのノートにして開く */
	public static void handleCollaboNewNormalDocument()
	{
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		NtDocument doc = window.getDocument();
		if (doc == null) {
			return;
		}
		final String driveId = doc.getDriveID();
		final String docId = doc.getDocumentID();
		window.genericEditDocument(new NtEditorWindowController.IPrepareDocumentEditor() {
			@Override
			public NtDocumentEditor createDocumentEditor() {
				NtDocumentEditor editor = (NtDocumentEditor)DmDocumentManager.getInstance().copyDocument(driveId, docId);
				// Removing the settings and setting the normal mime type make the copy a plain
				// note.
				editor.getModelManager().getRootModel().deleteProperty(SHARE_SETTINGS);
				editor.setMetaData("mimeType", CvZippedXMLKind.Hayabusadoc.getMimeType());
				return editor;
			}
		}, NtEditorWindowController.DiscardOption.Auto, NtEditorWindowController.EditOperation.Copy, null, null, true);
	}

	/**
	 * 共有ノートを配る
	 * @param	p_url	true: ルームのURLを送る / false: ノート (.atshare) を送る
	 */
	public static void handleCollaboDistribute(boolean p_url)
	{
		NsCollaboManager manager = NsCollaboManager.getInstance();
		if (p_url) {
			if (manager.roomId() != null) {
				// Shares the room title and the invite URL on two lines; nothing is sent when no
				// room is set.
				NtShare.shareAsText(manager.roomInfo().optString("title") + "\n" + roomURL(manager.roomId()), null);
			}
		} else {
			NtDocument doc = NtEditorWindowController.getInstance().getDocument();
			// Only a shared note is sent as a file.
			if (doc != null && doc.isCollabo()) {
				NtShare.shareAsAtdoc(doc, VcRecordingsDef.VcConvOption.SHARED);
			}
		}
	}

	public static void handleCollaboDistributeByApplication()
	{
		handleCollaboDistribute(false);
	}

	public static void handleCollaboDistributeUrlByApplication()
	{
		handleCollaboDistribute(true);
	}

	//==================================================
	// ルーム
	//==================================================

	public static void handleCollaboBecomePresenter()
	{
		NsCollaboManager.getInstance().setPresenter(true, failureReporter());
	}

	public static void handleCollaboResignPresenter()
	{
		NsCollaboManager.getInstance().setPresenter(false, failureReporter());
	}

	public static void handleCollaboBecomeClerk()
	{
		NsCollaboManager.getInstance().setClerk(true);
	}

	public static void handleCollaboResignClerk()
	{
		NsCollaboManager.getInstance().setClerk(false);
	}

	/** ゲストロック */
	public static void handleCollaboDisableWriteAccess()
	{
		NsCollaboManager.getInstance().switchRoomMode(true, failureReporter());
	}

	/** ゲストロック解除 */
	public static void handleCollaboEnableWriteAccess()
	{
		NsCollaboManager.getInstance().switchRoomMode(false, failureReporter());
	}

	/** 全員が書ける (casual) ルームにする */
	public static void handleCollaboSwitchFree()
	{
		NsCollaboManager.getInstance().switchRoomType(true, failureReporter());
	}

	/** 発表者と話者だけが書ける (formal) ルームにする */
	public static void handleCollaboSwitchModerated()
	{
		NsCollaboManager.getInstance().switchRoomType(false, failureReporter());
	}

	/** ルームの情報を取り直す */
	public static void handleCollaboReceiveAllData()
	{
		NsCollaboManager.getInstance().refreshRoomInfo(failureReporter());
	}

	/** ルームの設定: formal にするか、ゲストの書き込みを止めるか */
	public static void handleCollaboSettings()
	{
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		final NsCollaboManager manager = NsCollaboManager.getInstance();
		if (activity == null || manager.roomId() == null) {
			return;
		}
		// The current type and mode are the dialog's starting checks, and only the items the user
		// changed are sent.
		final boolean formal = manager.collaboType() == NsCollaboManager.CollaboType.COLLABO_FORMAL;
		final boolean readOnly = "readonly".equals(manager.roomMode());
		final boolean[] checked = { formal, readOnly };
		String[] items = { activity.getString(R.string.Fx_COLLABO_SWITCH_MODERATED), activity.getString(R.string.Fx_COLLABO_DISABLE_WRITE_ACCESS) };
		new AlertDialog.Builder(activity)
			.setTitle(R.string.Fx_COLLABO_MENU)
			.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 両方変えたときはモードを種類の応答の後に送る (後から届いた応答がルーム情報を置き換えるため)
					final ICmEventHandler<NsCollaboBgTaskBase> switchMode = new ICmEventHandler<NsCollaboBgTaskBase>() {
						@Override
						public void invoke(NsCollaboBgTaskBase p_task) {
							// p_task is null when called directly because the type was unchanged,
							// so only a real response is checked for failure.
							if (p_task != null && !p_task.isSucceeded()) {
								reportFailure(p_task);
							}
							// The mode is still sent after a failed type request.
							if (checked[1] != readOnly) {
								manager.switchRoomMode(checked[1], failureReporter());
							}
						}
					};
					if (checked[0] != formal) {
						// switchRoomType takes true for casual, so the checked "moderated" item is
						// negated.
						manager.switchRoomType(!checked[0], switchMode);
					} else {
						switchMode.invoke(null);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/** 役割表の管理: 話者を加える、選んだ人を外す */
	public static void handleCollaboManageMember()
	{
		final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		final NsCollaboManager manager = NsCollaboManager.getInstance();
		if (activity == null || manager.roomId() == null) {
			return;
		}
		// Edits below change the lists held in this map, and updateMembers then sends all three.
		final Map<String, List<Map<String, Object>>> roles = new HashMap<String, List<Map<String, Object>>>();
		final List<String[]> rows = new ArrayList<String[]>();	// { 役割, userID }
		for (String role : new String[] { NsCollaboManager.ROLE_PRESENTER, NsCollaboManager.ROLE_SPEAKER, NsCollaboManager.ROLE_VISITOR }) {
			roles.put(role, manager.members(role));
			for (Map<String, Object> member : roles.get(role)) {
				rows.add(new String[] { role, String.valueOf(member.get("userID")) });
			}
		}
		String[] items = new String[rows.size()];
		for (int i = 0; i < items.length; i++) {
			// Each row reads "role: userID", listed in presenter, speaker, visitor order.
			items[i] = rows.get(i)[0] + ": " + rows.get(i)[1];
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.Fx_COLLABO_MANAGE_MEMBER)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String[] row = rows.get(which);
					CmUtils.yesNoDialog(activity.getString(R.string.NsCollabo_RemoveMember, row[1]), null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the user only from the role it was listed under, after the
							// user confirms.
							removeMember(roles.get(row[0]), row[1]);
							updateMembers(roles);
						}
					}, false);
				}
			})
			.setPositiveButton(R.string.NsCollabo_AddSpeaker, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final EditText email = new EditText(activity);
					new AlertDialog.Builder(activity)
						.setTitle(R.string.NsCollabo_AddSpeaker)
						.setView(email)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String id = email.getText().toString().trim();
								if (id.length() > 0) {
									// The ID is first removed from every role, so adding someone
									// already listed moves them to speaker instead of listing them
									// twice.
									for (List<Map<String, Object>> list : roles.values()) {
										removeMember(list, id);
									}
									Map<String, Object> member = new HashMap<String, Object>();
									member.put("userID", id);
									roles.get(NsCollaboManager.ROLE_SPEAKER).add(member);
									updateMembers(roles);
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/** ルームの情報を見せる */
	public static void handleCollaboServiceInfo()
	{
		NsCollaboManager manager = NsCollaboManager.getInstance();
		if (manager.roomId() == null) {
			return;
		}
		String text = CmUtils.getApplicationContext().getString(R.string.NsCollabo_ServiceInfo,
				manager.roomId(), manager.roomInfo().optString("title"), manager.roomInfo().optString("owner"),
				manager.roomInfo().optString("roomType"), manager.roomMode(), manager.connectStatus().name());
		CmUtils.confirmDialog(text, CmUtils.loadString(R.string.Fx_COLLABO_SERVICEINFO), null);
	}

	/** 共有サービスのサイトをブラウザで開く */
	public static void handleCollaboBrowseOwnerSite()
	{
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		if (activity == null) {
			return;
		}
		try {
			// When no app can open the site, ActivityNotFoundException is caught and logged.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NsCollaboURLConnection.serverURL(ModelInfo.BuildOptions.DIGITAL_CABINET_URL_BASE))));
		} catch (ActivityNotFoundException e) {
			CmLog.error(e, "NsCollaboCommand.handleCollaboBrowseOwnerSite: no browser");
		}
	}

	//==================================================
	// 内部
	//==================================================

	/** ルームに入り、モードバーを開く */
	private static void joinRoom(String p_roomId, final boolean p_distribute)
	{
		// The watcher and the mode bar are set up before the join request is sent.
		watchMode();
		NtEditorWindowController.getInstance().openCollaboModeBar();
		NsCollaboManager.getInstance().joinRoom(p_roomId, "", new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				if (!p_task.isSucceeded()) {
					reportFailure(p_task);
				} else if (p_distribute) {
					handleCollaboDistribute(true);
				}
			}
		});
	}

	private static void watchMode()
	{
		if (s_modeWatcher == null) {
			s_lastMode = NsCollaboManager.getInstance().collaboMode();
			s_modeWatcher = new ICmEventHandler<NsCollaboManager>() {
				@Override
				public void invoke(NsCollaboManager p_manager) {
					// Repeated state events with an unchanged mode do nothing. The editor gets
					// true only for COLLABO.
					if (p_manager.collaboMode() != s_lastMode) {
						s_lastMode = p_manager.collaboMode();
						NtEditorWindowController.getInstance().collaboModeChanged(s_lastMode == NsCollaboManager.CollaboMode.COLLABO);
					}
				}
			};
			NsCollaboManager.getInstance().onStateChanged.add(s_modeWatcher);
		}
	}

	private static void stopWatchingMode()
	{
		if (s_modeWatcher != null) {
			NsCollaboManager.getInstance().onStateChanged.remove(s_modeWatcher);
			s_modeWatcher = null;
			NtEditorWindowController window = NtEditorWindowController.getInstance();
			// When a window exists, its mode bar is closed and it is told collaboration is off.
			if (window != null) {
				window.closeCollaboModeBar();
				window.collaboModeChanged(false);
			}
		}
	}

	private static void removeMember(List<Map<String, Object>> p_list, String p_userId)
	{
		// Walks backward so that removing an entry does not skip the next one; every entry with
		// that ID is removed.
		for (int i = p_list.size() - 1; i >= 0; i--) {
			if (p_userId.equals(String.valueOf(p_list.get(i).get("userID")))) {
				p_list.remove(i);
			}
		}
	}

	private static void updateMembers(Map<String, List<Map<String, Object>>> p_roles)
	{
		NsCollaboManager.getInstance().updateMembers(p_roles.get(NsCollaboManager.ROLE_PRESENTER),
				p_roles.get(NsCollaboManager.ROLE_SPEAKER), p_roles.get(NsCollaboManager.ROLE_VISITOR), failureReporter());
	}

	/** ルームの招待URL (ロビーサーバー上) */
	static String roomURL(String p_roomId)
	{
		// Uri.encode also encodes slashes, so a room ID stays a single path segment after
		// "cosmos/room/".
		return NsCollaboURLConnection.joinURL(NsCollaboURLConnection.serverURL(ModelInfo.BuildOptions.DIGITAL_CABINET_URL_BASE),
				"cosmos/room/" + Uri.encode(p_roomId));
	}

	private static ICmEventHandler<NsCollaboBgTaskBase> failureReporter()
	{
		return new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				if (!p_task.isSucceeded()) {
					reportFailure(p_task);
				}
			}
		};
	}

	/** 送れなかった (サインインしていない) か、サーバーが断った */
	private static void reportFailure(NsCollaboBgTaskBase p_task)
	{
		// A request that was never sent while no user is signed in shows the sign-in message. Any
		// other failure is logged and shown as a general failure dialog.
		if (!p_task.isSent() && signedInUser() == null) {
			NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.NsCollabo_NeedCabinetUser);
		} else {
			CmLog.warn("NsCollaboCommand: request failed (%s)", p_task.getError());
			CmUtils.confirmDialog(R.string.NsCollabo_RequestFailed, R.string.app_name, null);
		}
	}

	private static IModel currentShareSettings()
	{
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		NtDocument doc = (window != null) ? window.getDocument() : null;
		// Settings are read only from a shared note; in every other case the result is null.
		return (doc != null && doc.isCollabo()) ? doc.getModelManager().getRootModel().getPropertyAsModel(SHARE_SETTINGS) : null;
	}

	private static CsDCUserInfo signedInUser()
	{
		return CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
	}
}
