/*
 * Drives NtSysInfoManager against the local sysinfo server that SysInfoStub starts for the whole
 * class, and counts fetches in the server's request log. The first test clears the saved serial
 * for the current locale and the notify flag, then fetches once. It checks the request path, the
 * loaded state, the stored notify and manual URLs, the badge flag and the saved last-check map. A
 * second update on the same day then only refreshes the button. The second test points the
 * property at a path that answers 404 and checks the ERROR state and the empty last-check date.
 */
package com.zenvitec.nt.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NtSysInfoManagerTest {
	/**
	 * Expected notify entry. It is compared with the fetched data and with the saved last-check
	 * map.
	 */
	static final String NOTIFY_URL = "https://cdn.example/notify/en/notify_3.html";

	@BeforeClass
	public static void startStub() throws Exception {
		SysInfoStub.start();
	}

	@AfterClass
	public static void stopStub() {
		SysInfoStub.stop();
	}

	@Test
	public void fetchStoresNoticesRaisesBadgeAndIsNotMadeAgainTheSameDay() throws Exception {
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		// Clearing the saved serial and the flag first makes the flag assertion below depend on
		// this fetch alone.
		defaults.removeValue("SysInfoSerial_" + NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale()));
		NtSysInfoManager.clearNotifyFlag();
		// The log is shared by all tests in the class, so counts are taken relative to this
		// starting size.
		int requests = SysInfoStub.log.size();

		SysInfoStub.fetch();
		// スタンドインの行は別のスレッドが読む: 返りより遅れることがある
		SysInfoStub.idleUntil(() -> SysInfoStub.log.size() > requests);
		assertEquals(requests + 1, SysInfoStub.log.size());
		// The log line itself is the failure message, so a wrong path shows up in the report.
		assertTrue(SysInfoStub.log.get(requests), SysInfoStub.log.get(requests).startsWith("GET /sysinfo_Android-Draw-G-Kigyo.json?last="));
		assertEquals(NtSysInfoManager.State.LOADED, NtSysInfoManager.GetState());
		assertEquals(NOTIFY_URL, NtSysInfoManager.GetStringData(NtSysInfoManager.INFODIC_KEY_NOTIFY));
		assertEquals("https://cdn.example/manual/en/", NtSysInfoManager.GetStringData(NtSysInfoManager.INFODIC_KEY_MANUAL));
		assertTrue(NtSysInfoManager.existNotifyFlag());
		assertEquals(NOTIFY_URL, defaults.getMapValue("SysInfoLastCheckInfos").get("notify"));

		// 同じ日の 2 回目: 取得せず、保存した状態でボタンを更新する
		final int[] updated = {0};
		NtSysInfoManager.updateStateAsync(true, new NtAnytimeNotifyButton(RuntimeEnvironment.getApplication()) {
			@Override
			protected void updateImage() {
				updated[0]++;
			}
		});
		// updateImage runs before updateStateAsync returns in this case, so the count is exactly 1
		// with no waiting.
		assertEquals(1, updated[0]);
		// Waits 300 ms so a late request would appear, then checks that the log did not grow.
		Thread.sleep(300);
		assertEquals(requests + 1, SysInfoStub.log.size());
	}

	@Test
	public void answerOtherThanTheJsonLeavesErrorAndKeepsTheLastCheck() throws Exception {
		final int requests = SysInfoStub.log.size();
		// Adding "missing/" to the base URL leads to a path the server answers with 404. The
		// finally block restores the base URL for later tests.
		System.setProperty(SysInfoStub.SERVER_PROPERTY, SysInfoStub.url + "missing/");
		try {
			// As in SysInfoStub.fetch, updateSysInfo followed by updateStateAsync forces a
			// request.
			NtSysInfoManager.updateSysInfo();
			NtSysInfoManager.updateStateAsync(true, null);
			// Waits for both the ERROR state and the log line, since the log is read on another
			// thread.
			SysInfoStub.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return NtSysInfoManager.GetState() == NtSysInfoManager.State.ERROR && SysInfoStub.log.size() > requests;
				}
			});
		} finally {
			System.setProperty(SysInfoStub.SERVER_PROPERTY, SysInfoStub.url);
		}
		assertTrue(SysInfoStub.log.get(SysInfoStub.log.size() - 1).endsWith("-> 404"));
		// The failed fetch leaves the last-check date empty.
		assertEquals("", NtUserDefaults.getInstance().getStringValue("SysInfoLastCheckDate"));
	}
}
