/*
 * Tests the licence check against a local server process that is launched once for the class from
 * stubs/licence-server/LicenceServerStub.java. Its URL is put into the system property that
 * LicenseUtil reads. A daemon thread collects every output line after the first into _stubLog, so
 * tests can count requests by the growth of that list. The check runs off the main thread and
 * reports through dialogs, so idleUntil polls a condition while advancing the main looper.
 * checkEnded reads LicenseChecker's private static task field, which is null when no check is
 * running.
 */
package com.zenvitec.lc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zenvitec.noteanytime.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
	private static Process _stub;
	private static String _stubUrl;
	// スタンドインが 1 リクエストごとに出力する行
	static final List<String> _stubLog = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void startStub() throws Exception {
		// The source file is run with the java launcher of the running JVM. stderr is merged into
		// stdout so that one reader consumes all of the process output.
		_stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"stubs/licence-server/LicenceServerStub.java", "0").redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(_stub.getInputStream(), "UTF-8"));
		String first = r.readLine();	// listening on http://127.0.0.1:PORT/
		// The URL is cut from the first output line, starting at "http". If the process exits
		// before printing, readLine returns null; if the line has no "http", indexOf gives -1 and
		// substring throws. Either way setup fails.
		_stubUrl = first.substring(first.indexOf("http"));
		System.setProperty(LicenseUtil.SERVER_URL_PROPERTY, _stubUrl);
		// Keeps reading the process output for the rest of the run and records each line, so the
		// pipe never fills up while the tests run.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String line; (line = r.readLine()) != null; ) {
						_stubLog.add(line);
					}
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread lets the JVM exit even while readLine is still blocked on the process.
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stopStub() {
		// The property is cleared before the process is stopped, so later test classes do not try
		// to reach a server that is gone.
		System.clearProperty(LicenseUtil.SERVER_URL_PROPERTY);
		_stub.destroy();
	}

	// メインルーパーを回しながら条件を待つ
	static void idleUntil(Callable<Boolean> cond) throws Exception {
		// The deadline is 10 seconds. Each turn advances the main looper's clock by 20 ms and also
		// sleeps 20 ms of real time, so the background check can make progress between looper
		// passes.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	static boolean checkEnded() {
		// The check reads a private field by name, so renaming mLicenceCheckTask in LicenseChecker
		// breaks this helper and every test that waits on it.
		return ReflectionHelpers.getStaticField(LicenseChecker.class, "mLicenceCheckTask") == null;
	}

	static String messageOf(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void noCachedLicenceStopsAndOpensKeyInput() {
		Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
		// With no cached licence the check returns false and starts the key input proxy activity,
		// which the next lines pick up and run.
		assertFalse(LicenseChecker.isLicenseCacheValid(launcher));

		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(LicenseKeyInputProxyActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(LicenseKeyInputProxyActivity.class, next).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.license_key_edit));
	}

	@Test
	public void enteredKeyIsRefusedAndInfoDialogSaysSo() throws Exception {
		Activity proxy = Robolectric.buildActivity(LicenseKeyInputProxyActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog input = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)input.findViewById(R.id.license_key_edit)).setText("ABCD-1234-EFGH");
		// The positive button submits the typed key, and the server is expected to refuse it, as
		// the later assertion checks.
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends only when a dialog other than the input dialog is showing and the
				// task has finished. That way the message read next comes from the completed
				// check.
				return ShadowDialog.getLatestDialog() != input && checkEnded();
			}
		});
		String info = messageOf((AlertDialog)ShadowDialog.getLatestDialog());
		// startsWith lets the refusal dialog add text after the invalid-key message.
		assertTrue(info, info.startsWith(proxy.getString(R.string.licensekey_msg_invalid)));
		assertFalse(new LicenseUtil(proxy).isOnlineLicenseCacheValid(proxy));
		// A refused key leaves the proxy activity open.
		assertFalse(proxy.isFinishing());
	}

	@Test
	public void checkRunsOnceAtATime() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new LicenseUtil(activity).setLicenseKey("ABCD-1234-EFGH");
		int before = _stubLog.size();
		LicenseChecker.checkLicense(activity, true);
		LicenseChecker.checkLicense(activity, true);	// 実行中なので何もしない

		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return checkEnded();
			}
		});
		// After the task field clears, a short real-time wait lets any extra request show up in
		// the log before the count is compared.
		Thread.sleep(300);
		// Two checkLicense calls must produce exactly one logged request.
		assertEquals(1, _stubLog.size() - before);
	}

	@Test
	public void unreachableServerAlertsThenRetries() throws Exception {
		// Binding port 0 and then closing the socket gives a local port that nothing listens on,
		// so the check's connection is refused.
		ServerSocket s = new ServerSocket(0);
		System.setProperty(LicenseUtil.SERVER_URL_PROPERTY, "http://127.0.0.1:" + s.getLocalPort() + "/");
		s.close();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new LicenseUtil(activity).setLicenseKey("ABCD-1234-EFGH");
		LicenseChecker.checkLicense(activity, true);

		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		final AlertDialog alert = (AlertDialog)ShadowDialog.getLatestDialog();
		// The first dialog must carry the network error message.
		assertEquals(activity.getString(R.string.licensekey_err_network), messageOf(alert));

		// 接続できるようにして OK: 待機中のチェックが再試行し、拒否で終わる
		System.setProperty(LicenseUtil.SERVER_URL_PROPERTY, _stubUrl);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// As before, the wait needs both a new dialog and a finished task, so the refusal
				// read next comes from the retried check.
				return ShadowDialog.getLatestDialog() != alert && checkEnded();
			}
		});
		assertTrue(messageOf((AlertDialog)ShadowDialog.getLatestDialog()).startsWith(activity.getString(R.string.licensekey_msg_invalid)));
	}
}
