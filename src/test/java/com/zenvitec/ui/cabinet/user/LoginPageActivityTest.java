/*
 * Runs the startup sign-in guide end to end against a local stub cloud server. A background thread
 * runs the user-info update with the shared login executor set to startup mode, and this makes the
 * app start LoginPageActivity. The test catches that start intent, builds the page from it, enters
 * a wrong password and then the right one, and waits for the page to finish. It then checks that
 * the after-action ran once with true and that the stub user was stored in the settings.
 */
package com.zenvitec.ui.cabinet.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.CsShowLoginDialogExecutor;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.stubs.CloudServer;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** 起動時のサインイン案内: ログイン画面を出し、閉じたら続きの処理を呼ぶ */
@RunWith(RobolectricTestRunner.class)
public class LoginPageActivityTest {
	/**
	 * The stub server is started fresh in setUp and stopped in tearDown, so each test gets its own
	 * server and user.
	 */
	private CloudServer _server;

	@Before
	public void setUp() throws Exception {
		// 前のテストの画面が残っていれば外す (ログイン画面はいまの画面から開く)
		for (Activity a; (a = UiCurrentActivityManager.getInstance().getCurrentActivity()) != null; ) {
			UiCurrentActivityManager.getInstance().unregisterActivity(a);
		}
		_server = CloudServer.start(0);
		_server.addUser("u1", "alice@example.com", "pw1");
		// The cloud service is pointed at this stub; tearDown sets the host back to null so later
		// tests do not reach a stopped server.
		CsCloudServiceContext.getInstance().setRestHost(_server.getBaseURL());
		// With the session and the stored user info cleared, the app sees no signed-in user, and
		// the update below leads to the login page.
		CsCloudService.clearSession();
		CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(null);
	}

	@After
	public void tearDown() {
		CsCloudServiceContext.getInstance().setRestHost(null);
		_server.stop();
	}

	@Test
	public void startupGuideSignsInThenCarriesOn() throws Exception {
		final List<Boolean> after = new ArrayList<Boolean>();
		// The update runs on its own thread because the test thread has to keep idling the main
		// looper and filling in the page while it is in progress.
		Thread startup = new Thread(new Runnable() {
			@Override public void run() {
				CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
				executor.setAfterAction(new ICabinetUserAction() {
					@Override public void action(boolean isSignedIn) {
						after.add(isSignedIn);
					}
				});
				executor.setStartupMode(true);
				new CsDigitalCabinetUserManager().updateUserInfoCacheSync(
						CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING);
				// The executor is a shared instance, so its after-action and startup mode are
				// reset once the update returns; otherwise they would carry over into later tests.
				executor.setAfterAction(null);
				executor.setStartupMode(false);
			}
		});
		startup.start();
		// The page is built from the very intent the app started, so it runs with the startup
		// extra that nextStarted has already checked.
		ActivityController<LoginPageActivity> page = Robolectric.buildActivity(LoginPageActivity.class, nextStarted()).setup();

		// パスワード違い: サーバーの -202 がメッセージになり、画面は残る
		type(page, "alice@example.com", "wrong");
		assertEquals("The e-mail address or password is wrong.", waitForDialogMessage());
		assertFalse(page.get().isFinishing());

		type(page, "alice@example.com", "pw1");
		// Polls up to 2000 rounds of 10 ms, about 20 seconds, idling the main looper each round so
		// the sign-in result can reach the page and finish it.
		for (int i = 0; i < 2000 && !page.get().isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The page goes through pause, stop and destroy before the startup thread is joined, with
		// a wait of at most 5 seconds.
		page.pause().stop().destroy();
		startup.join(5000);
		// A single entry, true, shows that the continuation ran exactly once and after a
		// successful sign-in.
		assertEquals("[true]", after.toString());
		// The stored id must be u1, the account added to the stub in setUp.
		assertEquals("u1", CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().userId);
		assertEquals(4, CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().userType);
	}

	/**
	 * Polls up to 500 rounds of 10 ms for the next activity the application was asked to start.
	 * The intent found must carry the startup extra set to true, and an AssertionError ends the
	 * test if no intent appears in time.
	 */
	private static Intent nextStarted() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				assertTrue(intent.getBooleanExtra(LoginPageActivity.EXTRA_STARTUP, false));
				return intent;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("login page not started");
	}

	/**
	 * Fills the form in the first child of the content view, reading its fields by child index, so
	 * the indexes must follow the form's layout order.
	 */
	private static void type(ActivityController<LoginPageActivity> page, String email, String password) {
		ViewGroup layout = (ViewGroup)page.get().findViewById(android.R.id.content);
		ViewGroup form = (ViewGroup)layout.getChildAt(0);
		((EditText)form.getChildAt(1)).setText(email);
		((EditText)form.getChildAt(2)).setText(password);
		form.getChildAt(4).performClick();	// 1:メール 2:パスワード 3:今後表示しない 4:サインイン
	}

	/**
	 * Polls up to 500 rounds of 10 ms for a dialog that is showing. Checking isShowing skips a
	 * dialog that was dismissed in an earlier round. The message is dismissed once read, so the
	 * next attempt starts with no dialog open.
	 */
	private static String waitForDialogMessage() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				String text = ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
				dialog.dismiss();
				return text;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no message");
	}
}
