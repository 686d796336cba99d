/*
 * Sends collaboration lobby and gallery requests through the shared NsCollaboManager to a
 * CollaboServer started on port 0 for each test, reached through a system property. setUp signs in
 * as a user the server knows and registers the device, and the tests then create rooms, log in,
 * read and update them. Two static helpers are also used by NsCollaboCommandTest. signIn writes
 * the user into the system settings that requests read. await starts a request with a handler that
 * stores the finished task, then sleeps and idles the main looper until the task arrives or time
 * runs out. Other tests check that bad input sends nothing and that a server error code reaches
 * the task.
 */
package com.zenvitec.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.stubs.CollaboServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** コラボロビー/ギャラリーへの要求を、テストが起動したスタンドインに送る */
@RunWith(RobolectricTestRunner.class)
public class NsCollaboManagerTest {
	private CollaboServer _server;
	private final NsCollaboManager _manager = NsCollaboManager.getInstance();

	@Before
	public void setUp() throws Exception {
		_server = CollaboServer.start(0);
		_server.addUser("u1", "owner@example.com", "pw1");
		System.setProperty(NsCollaboURLConnection.SERVER_PROPERTY, _server.getBaseURL());
		signIn("u1", "owner@example.com", "pw1");
		assertTrue(await(h -> _manager.registerDevice(h)).isSucceeded());
		// The device info must be valid after registration, or later room requests would be made
		// without it.
		assertTrue(NsCollaboDeviceInfo.getInstance().valid());
	}

	@After
	public void tearDown() {
		System.clearProperty(NsCollaboURLConnection.SERVER_PROPERTY);
		_server.stop();
	}

	@Test
	public void createRoomThenLoginAndGetInfo() throws Exception {
		String roomId = createRoom("formal");
		JSONObject login = await(h -> _manager.loginRoom(roomId, "room-pw", h)).getResponse();
		// The signed-in user created the room, so the server gives the role "owner".
		assertEquals("owner", login.getString("userRole"));
		JSONObject info = await(h -> _manager.getRoomInfo(roomId, h)).getResponse();
		// The quotes and non-ASCII characters in the title must survive the trip to the server and
		// back.
		assertEquals("会議 \"A\"", info.getString("title"));
		assertEquals("formal", info.getString("roomType"));
		assertEquals("bob@example.com", info.getJSONObject("role").getJSONArray("speaker").getJSONObject(0).getString("userID"));
	}

	@Test
	public void updateRoomInfoModeAndType() throws Exception {
		String roomId = createRoom("formal");
		List<Map<String, Object>> none = new ArrayList<Map<String, Object>>();
		assertEquals("casual", await(h -> _manager.updateRoomInfo(roomId, "casual", none, none, none, h)).getResponse().getString("roomType"));
		// The boolean selects the value: true sets mode to "readonly", and false in updateRoomType
		// gives "formal".
		assertEquals("readonly", await(h -> _manager.updateRoomMode(roomId, true, h)).getResponse().getString("mode"));
		assertEquals("formal", await(h -> _manager.updateRoomType(roomId, false, h)).getResponse().getString("roomType"));
	}

	@Test
	public void failedPreconditionSendsNothing() throws Exception {
		int before = _server.requestCount();
		// An empty room id fails the check inside the manager, so no request is sent.
		NsCollaboBgTaskBase emptyRoom = await(h -> _manager.loginRoom("", null, h));
		// Passing null clears the stored user, so the next request has no login and stops before
		// it is sent.
		CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(null);
		NsCollaboBgTaskBase noLogin = await(h -> _manager.getRoomInfo("room-1", h));
		assertFalse(emptyRoom.isSent() || noLogin.isSent());
		// A request stopped before sending carries no error object, and the server request count
		// stays unchanged.
		assertNull(noLogin.getError());
		assertEquals(before, _server.requestCount());
	}

	@Test
	public void serverErrorReachesTask() throws Exception {
		String roomId = createRoom("formal");
		// u9 was never added to the server, so the login reaches the server and comes back as 401
		// with the code "AUTH".
		signIn("u9", "nobody@example.com", "x");
		NsCollaboBgTaskBase task = await(h -> _manager.loginRoom(roomId, "wrong", h));
		assertTrue(task.isSent());
		assertFalse(task.isSucceeded());
		assertEquals(401, task.getError().getStatusCode());
		assertEquals("AUTH", task.getError().getErrorCode());
	}

	String createRoom(String type) throws Exception {
		Map<String, Object> speaker = Collections.<String, Object>singletonMap("userID", "bob@example.com");
		List<Map<String, Object>> speakers = Collections.singletonList(speaker);
		List<Map<String, Object>> none = new ArrayList<Map<String, Object>>();
		NsCollaboBgTaskBase task = await(h -> _manager.createRoom("会議 \"A\"", type, "room-pw", none, speakers, none, h));
		// Uses the task's error text as the failure message, so a failed create shows why it
		// failed.
		assertTrue(String.valueOf(task.getError()), task.isSucceeded());
		return task.getResponse().getString("roomID");
	}

	/** このアドレスとパスワードでサインインしている状態にする */
	public static void signIn(String userId, String email, String password) {
		CsDCUserInfo user = new CsDCUserInfo();
		user.userId = userId;
		user.email = email;
		user.password = password;
		// Sets loginedPassword to the same value as password, so the user counts as already logged
		// in.
		user.loginedPassword = password;
		CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(user);
	}

	/** 要求を始め、タスクの応答がUIスレッドに届くまで待つ */
	static NsCollaboBgTaskBase await(java.util.function.Consumer<ICmEventHandler<NsCollaboBgTaskBase>> start) throws InterruptedException {
		final NsCollaboBgTaskBase[] done = new NsCollaboBgTaskBase[1];
		// The handler runs when the task finishes and stores it, which also ends the loop below.
		start.accept(t -> done[0] = t);
		// Waits up to 1000 × 10 ms, about 10 s. If the task never finishes, null is returned and
		// the caller's next call on it fails.
		for (int i = 0; i < 1000 && done[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done[0];
	}
}
