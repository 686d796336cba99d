/*
 * Exercises the shared-drive calls against a CloudServer started for each test. setUp signs in
 * user u1 through SdDriveSyncTest.signIn, and tearDown clears the REST host before stopping the
 * server. One test reads drive properties for a drive u1 owns and for a drive owned by another
 * user. The other puts, lists, gets and deletes a note over FMWebDAVRequest, then checks that an
 * already-cancelled canceller aborts a download.
 */
package com.zenvitec.sd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.sd.cs.params.SdGetDrivePropertiesParams;
import com.zenvitec.sd.cs.response.SdGetDrivePropertiesResult;
import com.zenvitec.stubs.CloudServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 共有ドライブの呼び出しとノートのやりとりを、スタンドインに対して */
@RunWith(RobolectricTestRunner.class)
public class SdCloudServiceTest {
	private CloudServer _server;

	@Before
	public void setUp() throws Exception {
		_server = CloudServer.start(0);
		SdDriveSyncTest.signIn(_server);
	}

	@After
	public void tearDown() {
		CsCloudServiceContext.getInstance().setRestHost(null);
		_server.stop();
	}

	@Test
	public void driveUsageAndAccessDenied() {
		String mine = _server.addDrive("u1", "Mine");
		// 2048 bytes divided by 1024 gives the "2.0 KB" expected below, shown against the drive's
		// 1.0 GB quota.
		_server.putNote(mine, "doc1", "/", new byte[2048]);
		// The call is named by its method name as a string and its result comes back untyped, so
		// it is cast to the result class.
		SdGetDrivePropertiesResult res = (SdGetDrivePropertiesResult)new SdCloudService(mine)
				.executeWithAutoLoginFor("executeGetDrivePropertiesWithParams", new SdGetDrivePropertiesParams());
		assertEquals(0, res.errorCode);
		assertEquals("2.0 KB / 1.0 GB", res.amountUsed);

		// This drive belongs to u2 and u1 was never added to it, so the error code the server
		// returns must map to DriveAccessDeniedError.
		String other = _server.addDrive("u2", "Other");
		res = (SdGetDrivePropertiesResult)new SdCloudService(other)
				.executeWithAutoLoginFor("executeGetDrivePropertiesWithParams", new SdGetDrivePropertiesParams());
		assertEquals(SdErrCode.DriveAccessDeniedError, SdErrCode.fromServerCode(res.errorCode));
	}

	@Test
	public void notesGoUpAndComeBack() throws Exception {
		String drive = _server.addDrive("u1", "Mine");
		FMWebDAVRequest dav = new FMWebDAVRequest(drive);
		// The third argument is the tag path. list hands it back in the entry's tags field, which
		// the assertions compare.
		dav.put("doc1", "/a/b/", new byte[] { 1, 2, 3 });
		List<FMWebDAVRequest.Entry> list = dav.list();
		assertEquals(1, list.size());
		assertEquals("/a/b/", list.get(0).tags);
		// Passing null as the canceller makes a plain download that cannot be cancelled.
		assertArrayEquals(new byte[] { 1, 2, 3 }, dav.get("doc1", null));
		dav.delete("doc1");
		assertEquals(0, dav.list().size());

		SdRequestCanceller canceller = new SdRequestCanceller();
		// The canceller is cancelled before get is called, so get must throw DavException with
		// ERROR_CANCELED instead of returning the 64 KB; fail() catches the case where it returns.
		_server.putNote(drive, "big", "/", new byte[64 * 1024]);
		canceller.cancel();
		try {
			dav.get("big", canceller);
			fail();
		} catch (FMWebDAVRequest.DavException e) {
			assertEquals(CsCloudService.ERROR_CANCELED, e.errorCode);
		}
	}
}
