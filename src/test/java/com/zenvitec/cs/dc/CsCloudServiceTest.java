/*
 * Runs CsCloudService against a CloudServer that each test starts for itself. setUp points the
 * shared CsCloudServiceContext REST host at the server and clears the session, and tearDown resets
 * the host and stops the server. The tests cover maintenance info and calls made by method name
 * through executeWithAutoLoginFor, which signs in first with the user saved in settings. They also
 * cover the error codes for no sign-in, a server refusal and an unreachable server, and an
 * asynchronous call through CloudServiceCallSupport whose two callbacks are recorded in order.
 */
package com.zenvitec.cs.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.params.CsDeleteDriveParam;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.params.CsRenameDriveParam;
import com.zenvitec.cs.dc.params.CsReplyToDriveParam;
import com.zenvitec.cs.dc.response.CsDeleteDriveResponse;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.cs.dc.response.CsRenameDriveResponse;
import com.zenvitec.cs.dc.response.CsReplyToDriveResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.stubs.CloudServer;
import com.zenvitec.ui.cabinet.CloudServiceCallSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** クラウドキャビネットの呼び出しを、テストが起動したスタンドインに送る */
@RunWith(RobolectricTestRunner.class)
public class CsCloudServiceTest {
	private CloudServer _server;

	@Before
	public void setUp() throws Exception {
		// The base URL is read from the started server, so nothing else in the test assumes the
		// port passed here.
		_server = CloudServer.start(0);
		CsCloudServiceContext.getInstance().setRestHost(_server.getBaseURL());
		// clearSession is static, so session state outlives a single test; clearing it keeps the
		// login request first in the server's call log, which the rename test checks.
		CsCloudService.clearSession();
	}

	@After
	public void tearDown() {
		// Resetting the host to null keeps the shared context from sending later tests to a
		// stopped server.
		CsCloudServiceContext.getInstance().setRestHost(null);
		_server.stop();
	}

	@Test
	public void maintenanceInfoComesFromTheServer() {
		_server.setMaintenance(true, "until 10:00");
		// The flag and message set on the server must come back unchanged as isUnderMaintenance
		// and maintMessage, with errorCode 0 as in every successful call here.
		CsGetMaintenanceInfoResponse res = CsCloudService.executeGetMaitenanceInfoWitParams(new CsGetMaintenanceInfoParam(false));
		assertEquals(0, res.errorCode);
		assertTrue(res.isUnderMaintenance);
		assertEquals("until 10:00", res.maintMessage);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void renameSignsInWithTheSavedUser() {
		signIn();
		String driveId = _server.addDrive("u1", "Team");
		CsRenameDriveParam param = new CsRenameDriveParam();
		param.driveId = driveId;
		param.driveName = "Team B";
		// The service method is chosen by its name as a string, so the cast to
		// CsRenameDriveResponse must match what that method returns.
		CsRenameDriveResponse res = (CsRenameDriveResponse)CsCloudService.executeWithAutoLoginFor("executeRenameDriveWithParam", param);
		assertEquals(0, res.errorCode);
		assertEquals("Team B", _server.getDriveName(driveId));
		// calls() lists request paths in the order received, so the login path at index 0 shows
		// that the sign-in happened before the rename.
		assertEquals("mmjeditor2/2.0/login", _server.calls().get(0));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void errorCodesReachTheCaller() {
		CsDeleteDriveParam param = new CsDeleteDriveParam();
		param.driveId = _server.addDrive("u2", "Other", "u1");
		// サインインしていない
		assertEquals(CsCloudService.ERROR_NOT_LOGIN, ((CsDeleteDriveResponse)CsCloudService.executeWithAutoLoginFor("executeDeleteDriveWithParam", param)).errorCode);
		// 管理者ではない
		signIn();
		// Once signed in, the server's own code reaches the caller as errorCode, whereas the cases
		// before and after this one report CsCloudService constants.
		assertEquals(151, ((CsDeleteDriveResponse)CsCloudService.executeWithAutoLoginFor("executeDeleteDriveWithParam", param)).errorCode);
		// サーバーに届かない
		_server.stop();
		// With the server stopped the request cannot connect, and the failure comes back as
		// ERROR_NETWORK in the response rather than as an exception.
		assertEquals(CsCloudService.ERROR_NETWORK, ((CsDeleteDriveResponse)CsCloudService.executeWithAutoLoginFor("executeDeleteDriveWithParam", param)).errorCode);
	}

	@Test
	public void acceptingAnInvitationThroughTheLoader() throws Exception {
		signIn();
		String driveId = _server.addDrive("u2", "Shared");
		_server.invite(driveId, "u1", "bob@example.com");
		// CloudServiceCallSupport is built from an Activity, so a fully set-up one is created.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> seen = new ArrayList<String>();
		CsReplyToDriveParam param = new CsReplyToDriveParam();
		param.driveId = driveId;
		param.isAccept = true;
		// The asserted order is that the background callback records first, and onPostCall runs
		// only when the main looper is idled.
		new CloudServiceCallSupport(activity).callMethodAsyncWithLoginDialog("executeReplyToDriveWithParams", param,
			new CloudServiceCallSupport.ServiceCallbacks<CsReplyToDriveResponse>() {
				@Override public void onPostCall(CsReplyToDriveResponse result) {
					seen.add("ui " + result.errorCode);
				}
				@Override public void onPostCallInBackgroundThread(CsReplyToDriveResponse result) {
					seen.add("bg " + result.errorCode);
				}
			});
		// Polls up to 2000 rounds of 10 ms, about 20 seconds. Each round idles the paused main
		// looper so that the UI callback can run, and the loop stops once both callbacks have been
		// recorded.
		for (int i = 0; i < 2000 && seen.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("[bg 0, ui 0]", seen.toString());
		assertTrue(_server.getMembers(driveId).contains("u1"));
	}

	/**
	 * Adds user u1 to the server and saves the matching email and password into system settings,
	 * where executeWithAutoLoginFor picks them up to log in.
	 */
	private void signIn() {
		_server.addUser("u1", "alice@example.com", "pw1");
		CsDCUserInfo user = new CsDCUserInfo();
		user.email = "alice@example.com";
		user.password = "pw1";
		user.loginedPassword = "pw1";
		user.userType = 4;
		CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(user);
	}
}
