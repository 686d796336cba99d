/*
 * Tests drive listing and the synchronisation of the user's own cabinet and of shared drives
 * against a CloudServer started for each test. signIn, which SdCloudServiceTest also uses,
 * registers u1 on the server, points CsCloudServiceContext at it, clears both cached sessions and
 * stores alice's credentials in system settings. Each test then adds drives and notes on the
 * server, runs DmDCSyncManager or an SdDriveDocumentManager, and checks both the server and the
 * local managers. newLocalNote creates a saved local note whose state file also serves as the
 * bytes of notes put on the server.
 */
package com.zenvitec.sd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.stubs.CloudServer;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 共有ドライブの一覧と、自分のキャビネット・ドライブの同期を、スタンドインに対して */
@RunWith(RobolectricTestRunner.class)
public class SdDriveSyncTest {
	private CloudServer _server;

	@Before
	public void setUp() throws Exception {
		_server = CloudServer.start(0);
		signIn(_server);
	}

	/** スタンドインに alice (u1) を作り、アプリをそこに向けてサインインしておく */
	public static void signIn(CloudServer server) {
		server.addUser("u1", "alice@example.com", "pw1");
		// The host is set before the sessions are cleared, so the next calls open a session with
		// this server and not with one left from an earlier test.
		CsCloudServiceContext.getInstance().setRestHost(server.getBaseURL());
		CsCloudService.clearSession();
		FMWebDAVRequest.clearSession();
		CsDCUserInfo user = new CsDCUserInfo();
		user.email = "alice@example.com";
		user.loginedPassword = "pw1";
		user.userType = 4;
		// Storing the user in system settings makes the app's later calls in the test run as alice
		// with pw1, matching the account added above.
		CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(user);
	}

	@After
	public void tearDown() {
		CsCloudServiceContext.getInstance().setRestHost(null);
		_server.stop();
	}

	@Test
	public void driveListAndInvitations() {
		String own = _server.addDrive("u1", "Team");
		String invited = _server.addDrive("u2", "Guests");
		_server.invite(invited, "u1", "bob@example.com");
		// Marking the owned drive as out of space lets the assertion below check that the server
		// status reaches the bean as SdDriveBean.STATUS_OUT_OF_SPACE.
		_server.setDriveStatus(own, CloudServer.STATUS_OUT_OF_SPACE);
		SdDriveManager drives = SdDriveManager.getInstance();
		// One refresh fills both the drive list and the invited list that the assertions read. The
		// invited drive shows up in getInvitedDriveList, while getDriveAll holds one drive.
		drives.updateInvitedDriveList();
		assertTrue(drives.getDriveById(own).isAdmin());
		assertEquals(SdDriveBean.STATUS_OUT_OF_SPACE, drives.getDriveById(own).getStatus().intValue());
		assertEquals(1, drives.getDriveAll().size());
		assertEquals(invited, drives.getInvitedDriveList().get(0).getDriveId());
	}

	@Test
	public void fullSyncUploadsAndDownloads() throws Exception {
		// The note's saved state file is reused as the content of the server notes, so what sync
		// downloads is a note the app can read.
		String localId = newLocalNote("work");
		byte[] note = Files.readAllBytes(DmDocumentContentsManager.getInstance().getStateFile(localId).toPath());
		// u1 is passed as a member of u2's drive so the signed-in user can sync it; the last test
		// removes that membership to get an access error.
		String driveId = _server.addDrive("u2", "Shared", "u1");
		_server.putNote(driveId, "remote1", "/plans/", note);
		// "my:u1" is the server id that u1's own cabinet is read back from below. A note placed
		// there from another device has to be downloaded, and the local note has to be uploaded.
		_server.putNote("my:u1", "other-device", "/", note);

		DmDCSyncManager sync = DmDCSyncManager.getInstance();
		// startFullSync returns before the work ends. The loop polls isProcessing up to 2000
		// times, 10 ms apart (about 20 s), and the assertFalse after it fails the test if sync is
		// still running.
		assertTrue(sync.startFullSync(null));
		for (int i = 0; i < 2000 && sync.isProcessing(); i++) {
			Thread.sleep(10);
		}
		assertFalse(sync.isProcessing());
		assertArrayEquals(note, _server.getNote("my:u1", localId));
		// Two local documents means the local note plus the one downloaded from "other-device";
		// the drive note is checked through its SdDriveDocumentManager instead.
		assertEquals(2, DmDocumentContentsManager.getInstance().getDocumentIds().size());
		SdDriveDocumentManager drive = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
		// The server tag path "/plans/" becomes the tag list ["plans"] for the note and a folder
		// "/plans/" on the drive.
		assertEquals(Arrays.asList("plans"), drive.getTagNameListForDocument("remote1"));
		assertTrue(drive.existsFolder("/plans/"));
		assertFalse(sync.toDoUploadSync());
		assertTrue(sync.getLastSyncedTime() != null);

		// ドライブのノートを開いて保存すると、同期がいる印が付く
		drive.resetNeedSyncFlag();
		final NtDocumentEditor[] editor = new NtDocumentEditor[1];
		// The editor is delivered as the "editor" entry of the success block's map argument. The
		// one-element array lets the anonymous class hand it out, and the next line relies on the
		// block having run before editDocument returns.
		drive.editDocument("remote1", false, new SdSuccessBlock() {
			@SuppressWarnings("unchecked")
			@Override public Void call() {
				editor[0] = (NtDocumentEditor)((Map<String, Object>)getArgument()).get("editor");
				return null;
			}
		}, null);
		assertEquals(driveId, editor[0].getDriveID());
		editor[0].setMetaData("title", "edited");
		// Closing with DmDocumentManagerCloseMode.Save after changing the title must leave both
		// needSyncFlag and hasLocalChanges true.
		drive.closeDocument(editor[0], DmDocumentManagerCloseMode.Save, null, null);
		assertTrue(drive.needSyncFlag());
		assertTrue(drive.hasLocalChanges());
	}

	/** E3/E4 on a drive: the editor's copy and new-from-template of a drive note are made on that drive */
	@Test
	public void copiesOfADriveNoteStayOnTheDrive() throws Exception {
		String localId = newLocalNote("work");
		String driveId = _server.addDrive("u2", "Shared", "u1");
		_server.putNote(driveId, "remote1", "/plans/", Files.readAllBytes(DmDocumentContentsManager.getInstance().getStateFile(localId).toPath()));
		SdDriveManager.getInstance().updateInvitedDriveList();
		SdDriveDocumentManager drive = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
		// A null result means the sync succeeded; on failure an SdError is returned, as the last
		// test shows.
		assertNull(drive.syncWithServer(false, true, false, e -> { }, new SdRequestCanceller()));

		DmDocumentManager dm = DmDocumentManager.getInstance();
		// Copying with the drive id must keep the copy on that drive and give it the source's
		// tags.
		NtDocumentEditor copy = (NtDocumentEditor)dm.copyDocument(driveId, "remote1");
		assertEquals(driveId, copy.getDriveID());
		assertEquals(Arrays.asList("plans"), drive.getTagNameListForDocument(copy.getDocumentID()));
		// The local note is used as the template, and the new note is created on the drive under
		// the tag "plans".
		NtDocumentEditor fromTemplate = (NtDocumentEditor)dm.copyDocumentAsNew(driveId, localId, new ArrayList<Object>(Arrays.asList("plans")));
		assertEquals(driveId, fromTemplate.getDriveID());
		try {
			// An unknown document id is reported as DmSdException, whose sdError is an SdError
			// carrying SdErrCode.UnkownError (spelled as in the enum).
			dm.copyDocument(driveId, "not-here");
			fail();
		} catch (DmDocumentManager.DmSdException e) {
			assertEquals(SdErrCode.UnkownError, ((SdError)e.sdError()).getErrCode());
		}
	}

	/**
	 * Initialises the document manager, creates the top-level folder so the note's tag names an
	 * existing folder, then opens a new .atdoc with that tag and saves it, which writes the state
	 * file callers read through getStateFile.
	 */
	private static String newLocalNote(String folder) {
		DmDocumentManagerInitializer.doInitialize();
		ArrayList<Object> tags = new ArrayList<Object>(Arrays.asList(folder));
		DmDocumentManager.getInstance().createFolder(TdFolderInfoBean.beanWithTagsList(tags));
		NtDocumentEditor editor = (NtDocumentEditor)DmDocumentManager.getInstance().openNewDocument(tags, DmDocumentManager.MIMETYPE_ATDOC);
		DmDocumentManager.getInstance().closeDocument(editor, DmDocumentManagerCloseMode.Save);
		return editor.getDocumentID();
	}

	@Test
	public void removedMemberGetsAccessDenied() {
		String driveId = _server.addDrive("u2", "Shared", "u1");
		// The drive is listed while u1 is still a member, so getDocumentManagerByDriveId has a
		// manager to return before the membership is removed on the server.
		SdDriveManager.getInstance().updateInvitedDriveList();
		SdDriveDocumentManager drive = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
		_server.removeMember(driveId, "u1");
		// The sync reports the refusal by returning the error rather than throwing it.
		SdError error = drive.syncWithServer(true, true, false, e -> { }, new SdRequestCanceller());
		assertEquals(SdErrCode.DriveAccessDeniedError, error.getErrCode());
		// 失敗ブロックにも同じエラーが届く
		final SdError[] failed = new SdError[1];
		// No success block is given here. The assertion right after the call relies on the failure
		// block having run before getDocumentContents returns.
		drive.getDocumentContents("not-here-yet", new SdRequestCanceller(), null, new SdFailureBlock() {
			@Override public Void call() {
				failed[0] = getArgument();
				return null;
			}
		});
		assertEquals(SdErrCode.DriveAccessDeniedError, failed[0].getErrCode());
	}
}
