/*
 * Sends a gallery post with NsCollaboPostGalleryTask to a room on a local CollaboServer and checks
 * what comes back. run() reports whether the exchange with the server finished. A 404 for an
 * unknown room still returns true, with the status available from getError. An empty room id makes
 * run() return false.
 */
package com.zenvitec.ns.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.stubs.CollaboServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ギャラリー投稿をスタンドインに送る */
@RunWith(RobolectricTestRunner.class)
public class NsCollaboPostGalleryTaskTest {
	private CollaboServer _server;

	@Before
	public void setUp() throws Exception {
		_server = CollaboServer.start(0);
		System.setProperty(NsCollaboURLConnection.SERVER_PROPERTY, _server.getBaseURL());
	}

	@After
	public void tearDown() {
		System.clearProperty(NsCollaboURLConnection.SERVER_PROPERTY);
		_server.stop();
	}

	@Test
	public void postToRoomOfTheServer() throws Exception {
		String roomId = _server.createRoom("owner@example.com", "Board", "casual");
		File share = File.createTempFile("note", ".atshare");
		// Five bytes are written, so documentSize in the reply must be 5 if the whole file was
		// sent.
		Files.write(share.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		NsCollaboBgTaskBase task = new NsCollaboPostGalleryTask(roomId, share.getPath(), "Board", null, new byte[] { 9, 9 });
		assertTrue(task.run() && task.isSucceeded());
		// The reply echoes the room id under the key "roomId".
		assertEquals(roomId, task.getResponse().getString("roomId"));
		assertEquals(5, task.getResponse().getInt("documentSize"));

		NsCollaboBgTaskBase unknownRoom = new NsCollaboPostGalleryTask("room-x", share.getPath(), "Board", null, new byte[] { 9 });
		assertTrue(unknownRoom.run());
		assertEquals(404, unknownRoom.getError().getStatusCode());
		// An empty room id with a null title and empty bytes is turned down without a server
		// answer to inspect.
		assertFalse(new NsCollaboPostGalleryTask("", share.getPath(), null, null, new byte[0]).run());
	}
}
