/*
 * Runs media tasks and the media list dialog against a CollaboServer started fresh for each test
 * with port argument 0. The server's base URL goes through NsCollaboURLConnection's system
 * property, and user u1 is signed in. upload registers a six-byte file and then uploads it,
 * returning the record id; list fetches the "mediaList" array. The tests cover registering,
 * listing, retitling and deleting, the dialog flow, sending nothing without a login or a record
 * id, and an error status reaching the task.
 */
package com.zenvitec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManagerTest;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.stubs.CollaboServer;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** メディアサーバーへの要求を、テストが起動したスタンドインに送る */
@RunWith(RobolectricTestRunner.class)
public class MediaUtilTest {
	private CollaboServer _server;

	@Before
	public void setUp() throws Exception {
		_server = CollaboServer.start(0);
		_server.addUser("u1", "owner@example.com", "pw1");
		System.setProperty(NsCollaboURLConnection.SERVER_PROPERTY, _server.getBaseURL());
		// Signs in through NsCollaboManagerTest's helper as the user just added to the server.
		NsCollaboManagerTest.signIn("u1", "owner@example.com", "pw1");
	}

	@After
	public void tearDown() {
		// The property is cleared before the server stops, so a later test cannot pick up a dead
		// URL.
		System.clearProperty(NsCollaboURLConnection.SERVER_PROPERTY);
		_server.stop();
	}

	@Test
	public void registerUploadListRetitleDelete() throws Exception {
		String recordId = upload("Photo 1");
		JSONArray list = list();
		assertEquals(1, list.length());
		assertEquals("Photo 1", list.getJSONObject(0).getString("title"));
		assertEquals("image/png", list.getJSONObject(0).getString("contentType"));
		// A size of 6 matches the six bytes that upload writes.
		assertEquals(6, list.getJSONObject(0).getInt("size"));

		MediaBgTask retitle = MediaBgTask.setTitles(Collections.singletonMap(recordId, "Whiteboard"));
		// run() is true when a request went out, and isSucceeded when the server accepted it. The
		// serverErrorReachesTask test shows run true with isSucceeded false.
		assertTrue(retitle.run() && retitle.isSucceeded());
		assertEquals("Whiteboard", list().getJSONObject(0).getString("title"));

		MediaBgTask delete = MediaBgTask.delete(recordId);
		assertTrue(delete.run() && delete.isSucceeded());
		assertEquals(0, list().length());
	}

	@Test
	public void mediaListDialogListsAndDeletes() throws Exception {
		upload("Photo 1");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity is registered as current because openMediaListDialog takes no activity
		// argument.
		UiCurrentActivityManager.getInstance().registerActivity(activity);
		// With a user signed in this returns false; after sign-out in
		// noLoginOrNoRecordSendsNothing it returns true.
		assertFalse(MediaUtil.processInhibitMediaServerUploadedFiles());
		MediaUtil.openMediaListDialog(false);
		// Each nextDialog call waits for the dialog after the previous one: the list, the item
		// menu, the confirmation, then the reloaded list.
		AlertDialog list = nextDialog(null);
		assertEquals("Photo 1", shadowOf(list).getItems()[0].toString());

		shadowOf(list).clickOnItem(0);
		AlertDialog menu = nextDialog(list);
		// Item 1 of the item menu leads to a confirmation whose positive button deletes the
		// record. The reloaded list then shows the empty message.
		shadowOf(menu).clickOnItem(1);
		AlertDialog confirm = nextDialog(menu);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog reloaded = nextDialog(confirm);
		assertEquals(activity.getString(R.string.media_list_empty), shadowOf(reloaded).getMessage().toString());
	}

	/** UIスレッドを回して、p_previous の次に出たダイアログを待つ */
	private static AlertDialog nextDialog(AlertDialog p_previous) throws InterruptedException {
		// Polls up to 1000 times, idling the looper and sleeping 10 ms each time, which gives
		// roughly 10 seconds for background tasks to post their dialogs. Dialogs are compared by
		// identity with the previous one.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			if (dialog != null && dialog != p_previous) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	@Test
	public void noLoginOrNoRecordSendsNothing() throws Exception {
		// This task is built while still signed in but with an empty record id, so it must send
		// nothing even with a login.
		MediaBgTask noRecord = MediaBgTask.delete("");
		// Clearing the stored user info signs out, so the tasks built after this point have no
		// login.
		CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(null);
		MediaBgTask noLogin = MediaBgTask.setTitles(Collections.singletonMap("media-1", "x"));
		MediaBgTask noLoginList = MediaBgTask.getList();
		MediaBgTask noLoginRegist = MediaBgTask.tentativeRegist(File.createTempFile("clip", ".png").getPath(), "x", new Date(), "Owner", null, null);
		// || stops at the first run that returns true, so if one of these tasks did send, the
		// tasks after it would not run. The request count still catches the one that did.
		assertFalse(noRecord.run() || noLogin.run() || noLoginList.run() || noLoginRegist.run());
		assertNull(noLogin.getError());
		// The server saw no request at all, including the tentative registration.
		assertEquals(0, _server.requestCount());
		assertTrue(MediaUtil.processInhibitMediaServerUploadedFiles());
	}

	@Test
	public void serverErrorReachesTask() throws Exception {
		File file = File.createTempFile("clip", ".png");
		// The server is expected to answer record id "media-404" with status 404 and error code
		// RECORD, as the asserts check. run is still true because a request was sent.
		MediaBgTask task = MediaBgTask.upload(file.getPath(), "media-404");
		assertTrue(task.run());
		assertFalse(task.isSucceeded());
		assertEquals(404, task.getError().getStatusCode());
		assertEquals("RECORD", task.getError().getErrorCode());
	}

	private String upload(String title) throws Exception {
		File file = File.createTempFile("clip", ".png");
		Files.write(file.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10 });
		MediaBgTask regist = MediaBgTask.tentativeRegist(file.getPath(), title, new Date(), "Owner", null, null);
		// The task's error, in string form, becomes the failure message when registration fails.
		assertTrue(String.valueOf(regist.getError()), regist.run() && regist.isSucceeded());
		String recordId = regist.getResponse().getString("recordId");
		MediaBgTask upload = MediaBgTask.upload(file.getPath(), recordId);
		assertTrue(upload.run() && upload.isSucceeded());
		return recordId;
	}

	private JSONArray list() throws Exception {
		MediaBgTask task = MediaBgTask.getList();
		assertTrue(task.run() && task.isSucceeded());
		JSONObject reply = task.getResponse();
		// getJSONArray throws JSONException if the reply has no "mediaList" key.
		return reply.getJSONArray("mediaList");
	}
}
