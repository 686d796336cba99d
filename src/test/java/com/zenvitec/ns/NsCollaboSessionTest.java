/*
 * Exercises NsCollaboManager against a local CollaboServer. Each test starts the server and points
 * NsCollaboURLConnection at it through a system property. It then signs in as the first user and
 * registers the device before any room is joined. Joining a room sets the share state, connect
 * status, mode and room type, and those values decide what enableCommand allows. Leaving the room
 * clears the share state again.
 */
package com.zenvitec.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.ui.NsCollaboModeBar;
import com.zenvitec.stubs.CollaboServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 共有ノートのセッション: ルームに入った立場で NtDocument のコマンドの判定が決まる (スタンドイン相手) */
@RunWith(RobolectricTestRunner.class)
public class NsCollaboSessionTest {
	private CollaboServer _server;
	/**
	 * The manager is a singleton shared by every test method, so room state set in one test stays
	 * until leaveRoom is called, which is why tearDown calls it.
	 */
	private final NsCollaboManager _manager = NsCollaboManager.getInstance();

	@Before
	public void setUp() throws Exception {
		// The client reaches this server only through the property set below from getBaseURL, not
		// through a fixed address.
		_server = CollaboServer.start(0);
		// The first user owns the rooms created here. The second user joins later as a member who
		// is not on a room's lists.
		_server.addUser("u1", "owner@example.com", "pw1");
		_server.addUser("u2", "carol@example.com", "pw2");
		System.setProperty(NsCollaboURLConnection.SERVER_PROPERTY, _server.getBaseURL());
		NsCollaboManagerTest.signIn("u1", "owner@example.com", "pw1");
		// await runs the call with a handler h and returns the finished task. Registering the
		// device has to succeed before any room call is made.
		assertTrue(NsCollaboManagerTest.await(h -> _manager.registerDevice(h)).isSucceeded());
	}

	@After
	public void tearDown() {
		_manager.leaveRoom();
		System.clearProperty(NsCollaboURLConnection.SERVER_PROPERTY);
		_server.stop();
	}

	/** NtDocument の新規ページ・ページ削除の判定 */
	private boolean mayAddPage() {
		// Passes the same eight flags NtDocument uses for its new-page and page-delete commands.
		// The answer depends only on the manager's current room state: true for the owner in a
		// formal room, false once the room is left.
		return _manager.enableCommand(false, true, true, true, false, true, false, false);
	}

	@Test
	public void ownerJoinsWritesAndSwitchesRoomType() throws Exception {
		String roomId = _server.createRoom("owner@example.com", "note", "formal");
		assertTrue(NsCollaboManagerTest.await(h -> _manager.joinRoom(roomId, "", h)).isSucceeded());
		assertTrue(NsCollaboManager.isShare() && _manager.isCollabo());
		assertEquals(NsCollaboManager.ConnectStatus.ONLINE, _manager.connectStatus());
		assertEquals(NsCollaboManager.CollaboMode.COLLABO, _manager.collaboMode());
		assertEquals(NsCollaboManager.CollaboType.COLLABO_FORMAL, _manager.collaboType());
		// The owner of a formal room may add pages.
		assertTrue(mayAddPage());

		// The request count taken before the switch shows that the room-type change costs exactly
		// one server request.
		int before = _server.requestCount();
		assertTrue(NsCollaboManagerTest.await(h -> _manager.switchRoomType(true, h)).isSucceeded());
		assertEquals(before + 1, _server.requestCount());
		assertEquals(NsCollaboManager.CollaboType.COLLABO_CASUAL, _manager.collaboType());

		// After leaving, both isShare and the page-command check turn false, although the server
		// and sign-in stay as they were.
		_manager.leaveRoom();
		assertFalse(NsCollaboManager.isShare());
		assertFalse(mayAddPage());
	}

	@Test
	public void unlistedMemberOfFormalRoomOnlyViews() throws Exception {
		List<Map<String, Object>> none = new ArrayList<Map<String, Object>>();
		// The speaker list names an address that matches neither test user, so the second user
		// joins as an unlisted member.
		List<Map<String, Object>> speakers = Collections.singletonList(Collections.<String, Object>singletonMap("userID", "bob@example.com"));
		// The room is created while the first user is still signed in; its id comes from the
		// "roomID" field of the response.
		String roomId = NsCollaboManagerTest.await(h -> _manager.createRoom("会議", "formal", "", none, speakers, none, h)).getResponse().getString("roomID");
		// Signs in as the second user without leaving, so the join below happens under the new
		// identity.
		NsCollaboManagerTest.signIn("u2", "carol@example.com", "pw2");
		assertTrue(NsCollaboManagerTest.await(h -> _manager.joinRoom(roomId, "", h)).isSucceeded());
		assertEquals(NsCollaboManager.USER_MODE_PARTICIPANT, _manager.collaboUserMode());
		assertFalse(mayAddPage());
		// ページ移動は COLLABO モードでも参加者なら使える
		assertTrue(_manager.enableCommand(true, true, true, true, true, true, false, false));
		// 発表者になる条件 (役割 ORGANIZER) は満たさない
		assertEquals(0, _manager.collaboUserRole() & NsCollaboManager.USER_ROLE_ORGANIZER);
	}

	/** E39: モードバーで書き込み先を切り替え、バーの幅を編集画面に知らせる */
	@Test
	public void modeBarSwitchesToPrivateAndReportsItsWidth() throws Exception {
		// A casual room is used here, so the bar starts from COLLABO mode for the owner.
		String roomId = _server.createRoom("owner@example.com", "note", "casual");
		assertTrue(NsCollaboManagerTest.await(h -> _manager.joinRoom(roomId, "", h)).isSucceeded());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout area = new FrameLayout(activity);
		area.setId(android.R.id.custom);
		activity.setContentView(area);
		NsCollaboModeBar bar = new NsCollaboModeBar();
		// commitNow creates the fragment's view at once, so show() and getView() below work
		// without idling the looper.
		activity.getFragmentManager().beginTransaction().add(android.R.id.custom, bar, "CollaboModeBar").commitNow();
		// Starts at -1 so the assertion can tell that the listener ran and reported a real width.
		int[] width = { -1 };
		bar.addStateChangedListener(w -> width[0] = w);
		bar.show();
		assertTrue(width[0] > 0);

		ViewGroup buttons = (ViewGroup)bar.getView();
		String privateCaption = activity.getString(R.string.NsCollabo_PrivateMode);
		// The private-mode button is found by its caption. Every button whose text matches is
		// clicked.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (buttons.getChildAt(i) instanceof Button && privateCaption.equals(((Button)buttons.getChildAt(i)).getText().toString())) {
				buttons.getChildAt(i).performClick();
			}
		}
		assertEquals(NsCollaboManager.CollaboMode.PRIVATE, _manager.collaboMode());
		bar.hide();
		// Hiding the bar reports a width of 0 to the listener.
		assertEquals(0, width[0]);
	}
}
