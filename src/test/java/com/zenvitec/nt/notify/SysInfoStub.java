/*
 * Starts the sysinfo server as a separate Java process that runs one source file on the given
 * json. It reads the server's first output line for the base URL and sets the system property that
 * the app reads for its sysinfo address. A daemon thread then copies every later output line into
 * the synchronized log, one line per request. idleUntil and fetch let tests wait for asynchronous
 * results while the main looper runs.
 */
package com.zenvitec.nt.notify;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** テスト用: sysinfo スタンドイン (stubs/sysinfo-server) を起動し、アプリの取得先をそこへ向ける */
public class SysInfoStub {
	static final String SERVER_PROPERTY = "zenvitec.sysinfo.server";
	private static Process _process;
	static String url;
	// スタンドインが 1 リクエストごとに出力する行
	public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	public static void start() throws Exception {
		// Error output is merged into standard output, so it also ends up in the log. The trailing
		// "0" is passed to the server as its port argument.
		_process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"stubs/sysinfo-server/SysInfoServer.java", "stubs/sysinfo-server/sysinfo.json", "0").redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(_process.getInputStream(), "UTF-8"));
		String first = r.readLine();	// listening on http://127.0.0.1:PORT/
		// Keeps everything from the first "http", so the leading text is dropped and the trailing
		// slash stays. Tests rely on that slash when they append "missing/".
		url = first.substring(first.indexOf("http"));
		System.setProperty(SERVER_PROPERTY, url);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop ends when the process output closes, for example after destroy. A
					// read exception ends the thread without reporting.
					for (String line; (line = r.readLine()) != null; ) {
						log.add(line);
					}
				} catch (Exception e) {
				}
			}
		});
		// As a daemon, the reader thread does not keep the JVM alive after the tests finish.
		t.setDaemon(true);
		t.start();
	}

	public static void stop() {
		System.clearProperty(SERVER_PROPERTY);
		_process.destroy();
	}

	// メインルーパーを回しながら条件を待つ
	public static void idleUntil(Callable<Boolean> cond) throws Exception {
		// Gives the condition 10 seconds. Each round advances the main looper 20 ms and sleeps 20
		// ms, so there are about 250 rounds at most before "timed out" fails.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** 最終チェック日を消して取得させ、ボタン更新まで待つ */
	public static void fetch() throws Exception {
		// A one-element array so the anonymous button subclass can raise the count.
		final int[] updated = {0};
		NtSysInfoManager.updateSysInfo();
		NtSysInfoManager.updateStateAsync(true, new NtAnytimeNotifyButton(RuntimeEnvironment.getApplication()) {
			@Override
			protected void updateImage() {
				updated[0]++;
			}
		});
		// Returns once updateImage has run at least once.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return updated[0] > 0;
			}
		});
	}
}
