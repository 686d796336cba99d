package com.zenvitec.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.stubs.CollaboServer;
import com.zenvitec.ui.UiCurrentActivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** E39/F2: コラボのコマンドがルームの要求をスタンドインに送り、セッションに返りが入る */
@RunWith(RobolectricTestRunner.class)
public class NsCollaboCommandTest {
	private CollaboServer _server;
	private final NsCollaboManager _manager = NsCollaboManager.getInstance();

	@Before
	public void setUp() throws Exception {
		_server = CollaboServer.start(0);
		_server.addUser("u1", "owner@example.com", "pw1");
		System.setProperty(NsCollaboURLConnection.SERVER_PROPERTY, _server.getBaseURL());
		NsCollaboManagerTest.signIn("u1", "owner@example.com", "pw1");
		// The device must be registered before the room is joined, and both must succeed, or every
		// later request fails.
		assertTrue(NsCollaboManagerTest.await(h -> _manager.registerDevice(h)).isSucceeded());
		String roomId = _server.createRoom("owner@example.com", "note", "casual");
		assertTrue(NsCollaboManagerTest.await(h -> _manager.joinRoom(roomId, "", h)).isSucceeded());
	}

	@After
	public void tearDown() {
		// Teardown leaves the room, clears the property and stops the server, so the singleton
		// manager and the next test start with no shared state.
		_manager.leaveRoom();
		System.clearProperty(NsCollaboURLConnection.SERVER_PROPERTY);
		_server.stop();
	}

	/** 設定ダイアログで両方を変える: モードは種類の応答の後に送られ、最後の応答が両方を持つ */
	@Test
	public void settingsDialogSwitchesModeratedAndLocksWriting() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The command opens its dialog on the registered current activity, so one must be
		// registered before the call.
		UiCurrentActivityManager.getInstance().registerActivity(activity);
		NsCollaboCommand.handleCollaboSettings();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// Clicks items 0 and 1 to check both options before the positive button sends them.
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls for up to 2000 × 10 ms, about 20 s, and idles the main looper each time so the
		// task replies are handled on the UI thread.
		for (int i = 0; i < 2000 && !"readonly".equals(_manager.roomMode()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("readonly", _manager.roomMode());
		// The room was created as casual, so COLLABO_FORMAL shows that the type change was applied
		// as well as the mode.
		assertEquals(NsCollaboManager.CollaboType.COLLABO_FORMAL, _manager.collaboType());
		assertTrue(NsCollaboCommand.isShareNoteOwner());
		UiCurrentActivityManager.getInstance().unregisterActivity(activity);
	}
}
