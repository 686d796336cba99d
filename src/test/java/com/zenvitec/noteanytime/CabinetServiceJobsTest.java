/*
 * Robolectric tests that build the cabinet's main activity, run commands through its command
 * manager and check what each command shows or starts, against local stub servers for system info,
 * collaboration and cloud drives. Each test gets a fresh activity from startCabinet, drains the
 * main looper by hand, and polls with short sleeps for work that finishes off the UI thread.
 * Sign-in state, drives, the collaboration server property and the REST host are process-wide, so
 * tests that set them reset them in finally blocks. nextDialog is always given the dialog seen
 * before a command, so an older dialog is never taken as the new one.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.lb.LbLibraryContentsManager;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.ns.NsCollaboManagerTest;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.nt.notify.SysInfoStub;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdDriveSyncTest;
import com.zenvitec.stubs.CloudServer;
import com.zenvitec.stubs.CollaboServer;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Cabinet jobs that reach services: started from MainActivity and its command manager. */
@RunWith(RobolectricTestRunner.class)
public class CabinetServiceJobsTest {

	/**
	 * Builds and fully sets up the activity, drains the tasks its setup queued on the main looper,
	 * then registers it as the current activity for code that looks that up.
	 */
	private static MainActivity startCabinet() {
		// Cleared before the activity is built, so layers created during setup see the flag as
		// false.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		UiCurrentActivityManager.getInstance().registerActivity(activity);
		return activity;
	}

	/** UI スレッドを回して、previous の次に出たダイアログを待つ */
	private static Dialog nextDialog(Dialog previous) throws InterruptedException {
		// Up to 1000 rounds with a 10 ms sleep each, roughly ten seconds plus idle time, before
		// the test fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A null previous accepts any showing dialog; otherwise only a different dialog
			// counts.
			if (dialog != null && dialog != previous && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	private static void signOut() {
		// A null user info is what the signed-out state is written as here.
		CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(null);
		SdDriveManager.getInstance().clearAllDrives();	// サインアウトと同じく、ドライブと招待の一覧も空にする
	}

	// B19: サインイン・サインアウト・アカウント・ログアウトは禁止のまま: 押しても何も出ない
	@Test
	public void signInCommandsAreBlocked() {
		MainActivity activity = startCabinet();
		Dialog before = ShadowDialog.getLatestDialog();
		NtCommand[] blocked = { NtCommand.CMD_MMJID_SIGNIN, NtCommand.CMD_MMJID_SIGNOUT, NtCommand.CMD_MMJID_ACCOUNT, NtCommand.CMD_FORBIZ_LOGOUT };
		for (NtCommand command : blocked) {
			// The command name is the failure message, so a command that is not inhibited is named
			// in the report.
			assertTrue(command.name(), activity._cabinetCommandManager.processInhibitCommand(command));
			// Executed anyway, to show that an inhibited command has no visible effect.
			activity.getCommandManager().execCommand(command, null);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	// B20: 開くとその日のシステム情報を取り、お知らせ・サポート・ストアは禁止、法的通知はアセットのページを開く
	@Test
	public void noticesFetchOnResumeLegalNoticesOpenTheBundledPageAndNoticesAreInhibited() throws Exception {
		SysInfoStub.start();
		MainActivity activity;
		try {
			// Only requests logged after this count are taken as the fetch made on resume.
			final int requests = SysInfoStub.log.size();
			NtSysInfoManager.updateSysInfo();	// 今日はまだ取っていない
			activity = startCabinet();
			// Polls until the stub saw a new request and the manager reached LOADED; both are
			// needed, since a request alone does not mean the data is parsed.
			SysInfoStub.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return SysInfoStub.log.size() > requests && NtSysInfoManager.GetState() == NtSysInfoManager.State.LOADED;
				}
			});
			// The notify entry must be present in the loaded data.
			assertTrue(NtSysInfoManager.GetStringData(NtSysInfoManager.INFODIC_KEY_NOTIFY) != null);
		} finally {
			// Stopped even on failure; the activity is used below without the stub.
			SysInfoStub.stop();
		}
		assertTrue(activity._cabinetCommandManager.processInhibitCommand(NtCommand.CMD_LOOK_NOTIFY));
		assertTrue(activity._cabinetCommandManager.processInhibitCommand(NtCommand.CMD_LOOK_STORE));
		assertTrue(activity._cabinetCommandManager.processInhibitCommand(NtCommand.CMD_LOOK_SUPPORT));

		activity.getCommandManager().execCommand(NtCommand.CMD_LOOK_LEGAL_NOTICES, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The legal notices dialog is found by its fragment tag after the looper ran the command.
		Dialog d = ((DialogFragment)activity.getFragmentManager().findFragmentByTag("SystemOption_LegalNotices")).getDialog();
		String url = shadowOf((WebView)d.findViewById(R.id.preview_webview)).getLastLoadedUrl();
		assertEquals("file:///android_asset/webview/LegalNotices.html", url);
		// read() returns -1 only at end of stream, so this proves the bundled page exists and is
		// not empty.
		try (InputStream in = activity.getAssets().open("webview/LegalNotices.html")) {
			assertTrue(in.read() >= 0);
		}
	}

	// B21: 未サインインなら禁止; サインイン済みならメディアサーバーの一覧を出す
	@Test
	public void mediaServerFileListNeedsASignedInUser() throws Exception {
		MainActivity activity = startCabinet();
		// Signed out first, so the inhibit check sees no user.
		signOut();
		assertTrue(activity._cabinetCommandManager.processInhibitCommand(NtCommand.CMD_MEDIA_SERVER_UPLOADED_FILES));

		CollaboServer server = CollaboServer.start(0);
		try {
			server.addUser("u1", "owner@example.com", "pw1");
			// Points collaboration connections at the stub's base URL for the sign-in and the list
			// request.
			System.setProperty(NsCollaboURLConnection.SERVER_PROPERTY, server.getBaseURL());
			NsCollaboManagerTest.signIn("u1", "owner@example.com", "pw1");
			Dialog before = ShadowDialog.getLatestDialog();
			activity.getCommandManager().execCommand(NtCommand.CMD_MEDIA_SERVER_UPLOADED_FILES, null);
			// The list comes back asynchronously, so the test waits for a new dialog; the fresh
			// user has no uploads, so the message is the empty-list text.
			AlertDialog list = (AlertDialog)nextDialog(before);
			assertEquals(activity.getString(R.string.media_list_empty), shadowOf(list).getMessage().toString());
		} finally {
			// Cleared before signing out and stopping, so later tests connect to the default
			// server.
			System.clearProperty(NsCollaboURLConnection.SERVER_PROPERTY);
			signOut();
			server.stop();
		}
	}

	// B22: 起動時の復元はストアに無い購入を消し、購入画面の結果は (未払いなので) 失敗と出す
	@Test
	public void purchaseRestoreOnStartAndPurchaseResultStayUnpaid() throws Exception {
		String gold = LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH;
		// Marks the product as bought locally before start, so the restore on startup has a
		// purchase the store does not know.
		LbInAppPurchaseUtils.purchasedProduct(gold);
		MainActivity activity = startCabinet();
		// The restore runs off the UI thread; polls up to about ten seconds for the flag to clear.
		for (int i = 0; i < 1000 && NtUserDefaults.getInstance().getBoolValue("PurchaseProduct:" + gold, false); i++) {
			Thread.sleep(10);
		}
		assertFalse(NtUserDefaults.getInstance().getBoolValue("PurchaseProduct:" + gold, false));

		Dialog before = ShadowDialog.getLatestDialog();
		// purchaseState 0 with the product id, the shape of a result a purchase screen returns.
		Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA",
			"{\"productId\":\"" + gold + "\",\"purchaseTime\":1,\"purchaseState\":0}");
		// Fed straight into onActivityResult with the in-app purchase request code, as if the
		// purchase screen returned OK.
		activity.onActivityResult(EditorActivity.RequestCode.InAppPurchase.intValue(), Activity.RESULT_OK, result);
		Dialog failed = nextDialog(before);
		// Even with RESULT_OK the product stays unpurchased, and the outcome is reported in an
		// alert.
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(gold));
		assertTrue(failed instanceof AlertDialog);
	}

	// F5: 起動時に組み込みのライブラリ (ノートのテンプレートと用紙) が入り、新しいノートのライブラリに並ぶ
	@Test
	@Config(qualifiers = "large-land")
	public void libraryItemsInstalledAtStartAreListedForANewNote() throws Exception {
		MainActivity activity = startCabinet();
		NtStartup.getInstance().resume();	// 前のテストが起動を済ませていても、このテストの起動時の処理を走らせる
		// Startup installs the library asynchronously; up to 2000 rounds of 10 ms.
		for (int i = 0; i < 2000 && NtStartup.isNeedToStartup(); i++) {
			Thread.sleep(10);
		}
		assertFalse(NtStartup.isNeedToStartup());
		// Counts only system items, the ones installed at startup.
		int templates = LbLibraryDocumentTemplateManager.getInstance().searchItems(LbLibraryContentsManager.META_TYPE_SYSTEM).size();
		int sheets = LbLibrarySheetTemplateManager.getInstance().searchItems(LbLibraryContentsManager.META_TYPE_SYSTEM).size();
		assertTrue(templates > 0 && sheets > 0);

		activity.getCommandManager().execCommand(NtCommand.CMD_NEW_DOCUMENT, null);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dlg = (DialogFragment)activity.getFragmentManager().findFragmentByTag(CabinetCommandManager.TAG_LIBRARY_VIEW_DIALOG);
		GridView grid = (GridView)dlg.getDialog().findViewById(R.id.library_grid);
		// The grid has one cell per system template and per system sheet, so its count equals the
		// sum.
		assertEquals(templates + sheets, grid.getAdapter().getCount());
	}

	// B18: 共有ドライブの作成とメンバー追加は禁止のまま
	@Test
	public void sharedDriveCreateAndAddMemberAreBlocked() {
		MainActivity activity = startCabinet();
		assertTrue(activity._cabinetCommandManager.processInhibitCommand(NtCommand.CMD_CABINET_SD_MAKE_DRIVE));
		assertTrue(activity._cabinetCommandManager.processInhibitCommand(NtCommand.CMD_CABINET_SD_ADD_MEMBER));
		Dialog before = ShadowDialog.getLatestDialog();
		// Only make-drive is executed; add-member is checked for inhibition only.
		activity.getCommandManager().execCommand(NtCommand.CMD_CABINET_SD_MAKE_DRIVE, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// B18: ドライブのメンバー: 管理者にはメンバーの一覧と使用量が出る
	@Test
	public void driveMemberDialogListsTheMembersAndTheUsage() throws Exception {
		MainActivity activity = startCabinet();
		CloudServer server = CloudServer.start(0);
		try {
			SdDriveSyncTest.signIn(server);
			server.addUser("u2", "bob@example.com", "pw2");
			// Drive owned by the signed-in user with the second user as member; the returned id
			// opens the member dialog.
			String driveId = server.addDrive("u1", "Team", "u2");
			// Refreshes the drive manager's list so the new drive is known before the dialog asks
			// for it.
			SdDriveManager.getInstance().updateInvitedDriveList();
			MainActivity.showDriveMember(activity, driveId);
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dlg = ((DialogFragment)activity.getFragmentManager().findFragmentByTag("DriveMemberAdminDialog")).getDialog();
			TextView members = (TextView)dlg.findViewById(R.id.drive_member_count);
			// Members load asynchronously; polls until the second address appears.
			for (int i = 0; i < 1000 && !members.getText().toString().contains("bob"); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// Count line first, then one address per line.
			assertEquals("2 members\nalice@example.com\nbob@example.com", members.getText().toString());
			// Usage text has the form used / limit.
			assertTrue(((TextView)dlg.findViewById(R.id.drive_member_usage)).getText().toString().contains(" / "));
		} finally {
			// Reset to null before stopping the server, so later tests do not reach a stopped
			// host.
			CsCloudServiceContext.getInstance().setRestHost(null);
			signOut();
			server.stop();
		}
	}

	// B18: 招待を断る: キャビネットは落ちず、スタンドインの招待が消える
	@Test
	@Config(qualifiers = "large")
	public void decliningAnInvitationDropsItOnTheServer() throws Exception {
		CloudServer server = CloudServer.start(0);
		try {
			SdDriveSyncTest.signIn(server);
			// Two invitations to the signed-in user, on drives owned by other users.
			server.invite(server.addDrive("u2", "Carol Recipes"), "u1", "carol@example.com");
			server.invite(server.addDrive("u3", "Bob Archive"), "u1", "bob@example.com");
			// Loaded before the activity starts, so the folder tree lists both invited drives.
			SdDriveManager.getInstance().updateInvitedDriveList();
			// The tree row that takes the click is the parent of the drive name's text view.
			MainActivity activity = startCabinet();
			((View)CabinetJobsTest.findText(activity.findViewById(R.id.cabinet_folder_tree_view), "Carol Recipes").getParent()).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// 招待のビューが出ている間に同期がノートを始めても落ちない (B17)
			activity.showNoteListSyncInfo("synced-note", true);
			activity.hideNoteListSyncInfo("synced-note");
			activity.findViewById(R.id.invited_drive_reject).performClick();
			// Rejection round-trips to the server; polls until the declined drive leaves the tree.
			for (int i = 0; i < 1000 && CabinetJobsTest.texts(activity.findViewById(R.id.cabinet_folder_tree_view)).contains("Carol"); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// Tree texts are joined with a bar after each; only the other invitation remains under
			// shared drives.
			assertEquals("All notes|My notes|Shared drives|Bob Archive|Note templates|Trash|", CabinetJobsTest.texts(activity.findViewById(R.id.cabinet_folder_tree_view)));
			// The server must have received the reply call, not just the tree updated locally.
			assertTrue(server.calls().contains("mmjeditor2/2.0/replyToDrive"));
			FolderTreeViewFragment.setCurrentFolder(activity, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);	// 今のフォルダは次のテストにも残る
		} finally {
			CsCloudServiceContext.getInstance().setRestHost(null);
			signOut();
			server.stop();
		}
	}

	// B17: 同期ボタン: クラウドを使うか尋ね、使うなら同期して、ほかの端末のノートを持ってくる
	@Test
	public void manualSyncFromTheCabinetBringsTheCloudNotes() throws Exception {
		MainActivity activity = startCabinet();
		CloudServer server = CloudServer.start(0);
		try {
			SdDriveSyncTest.signIn(server);
			// A new document is saved so its state file can be uploaded as a cloud note.
			NtDocumentEditor editor = (NtDocumentEditor)DmDocumentManager.getInstance().openNewDocument(null, DmDocumentManager.MIMETYPE_ATDOC);
			DmDocumentManager.getInstance().closeDocument(editor, DmDocumentManagerCloseMode.Save);
			// Stored on the server under another device name in the root folder, as a note from
			// another device.
			server.putNote("my:u1", "other-device", "/", Files.readAllBytes(DmDocumentContentsManager.getInstance().getStateFile(editor.getDocumentID()).toPath()));

			// Local count before syncing, compared after.
			int local = DmDocumentContentsManager.getInstance().getDocumentIds().size();
			Dialog before = ShadowDialog.getLatestDialog();
			// The sync button first asks whether to use the cloud; the positive button agrees.
			MainActivity.clickSyncBtn(activity);
			((AlertDialog)nextDialog(before)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			DmDCSyncManager sync = DmDCSyncManager.getInstance();
			// The last sync time stays null until a sync finishes, so both conditions are checked.
			for (int i = 0; i < 1000 && (sync.isProcessing() || sync.getLastSyncedTime() == null); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertFalse(sync.isProcessing());
			// Sync adds exactly one local document.
			assertEquals(local + 1, DmDocumentContentsManager.getInstance().getDocumentIds().size());
			assertTrue(server.getNote("my:u1", editor.getDocumentID()) != null);
		} finally {
			CsCloudServiceContext.getInstance().setRestHost(null);
			signOut();
			server.stop();
		}
	}
}
