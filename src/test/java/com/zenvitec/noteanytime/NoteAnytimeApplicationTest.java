/*
 * Checks the application singleton that the manifest starts, and how FatalErrorEvent and the
 * low-memory manager pass events to their listeners. The fatal-error test puts its own handler in
 * the static _orgHandler by reflection and restores it in a finally block, so the process handler
 * is not changed for other tests. It also checks that ErrorInfo.txt appears only when no listener
 * handles the error.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteAnytimeApplicationTest {

	@Test
	public void applicationStartsFromTheManifest() {
		NoteAnytimeApplication app = (NoteAnytimeApplication)RuntimeEnvironment.getApplication();
		assertSame(app, NoteAnytimeApplication.getInstance());
		assertSame(app, CmUtils.getApplicationContext());
		assertTrue(CmTaskManager.getInstance() != null && NtUserDefaults.getInstance() != null);
		assertFalse(app.isTabletSize(app));
	}

	@Test
	public void fatalErrorStopsAtTheFirstListenerThatHandlesIt() throws Exception {
		final List<String> calls = new ArrayList<String>();
		final List<Throwable> original = new ArrayList<Throwable>();
		NoteAnytimeApplication.FatalErrorEvent event = NoteAnytimeApplication.FatalErrorEvent.getInstance();
		// A listener returns true when it has handled the error. List.add returns true, so first
		// and third always return false, and second returns true only for an
		// IllegalStateException.
		NoteAnytimeApplication.IFatalErrorListener first = (t, ex) -> !calls.add("first");
		NoteAnytimeApplication.IFatalErrorListener second = (t, ex) -> calls.add("second") && ex instanceof IllegalStateException;
		NoteAnytimeApplication.IFatalErrorListener third = (t, ex) -> !calls.add("third");
		event.add(first);
		event.add(second);
		event.add(third);
		// 元のハンドラは最初の起動で一度だけ捕まえるので、テストのものに差し替える
		Field org = NoteAnytimeApplication.FatalErrorEvent.class.getDeclaredField("_orgHandler");
		org.setAccessible(true);
		Object saved = org.get(null);
		org.set(null, (Thread.UncaughtExceptionHandler)(t, ex) -> original.add(ex));
		File errorFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ErrorInfo.txt");
		try {
			// first returns false, then second returns true for IllegalStateException, so third is
			// never called. No error file is written, and the original handler is not called.
			event.uncaughtException(Thread.currentThread(), new IllegalStateException("handled"));
			assertEquals("[first, second]", calls.toString());
			assertFalse(errorFile.exists());
			assertTrue(original.isEmpty());

			calls.clear();
			RuntimeException unhandled = new RuntimeException("unhandled");
			// second returns false for a plain RuntimeException and third returns false too, so
			// the error is unhandled. The file is written and this same exception goes to the
			// original handler.
			event.uncaughtException(Thread.currentThread(), unhandled);
			assertEquals("[first, second, third]", calls.toString());
			assertTrue(errorFile.exists());
			assertEquals(1, original.size());
			assertSame(unhandled, original.get(0));
		} finally {
			org.set(null, saved);
			event.remove(first);
			event.remove(second);
			event.remove(third);
		}
	}

	@Test
	public void lowMemoryReachesEveryListener() {
		NoteAnytimeApplication app = (NoteAnytimeApplication)RuntimeEnvironment.getApplication();
		final int[] count = new int[1];
		// Each listener adds a different amount, so the total shows which calls reached which
		// listener. onLowMemory reaches a and b (11). After a is removed, onApplicationLowMemory
		// reaches only b (21).
		ICmAppLowMemory.ILowMemoryListener a = () -> count[0]++;
		ICmAppLowMemory.ILowMemoryListener b = () -> count[0] += 10;
		app.getLowMemoryManager().addLowMemoryEventListener(a);
		app.getLowMemoryManager().addLowMemoryEventListener(b);
		app.onLowMemory();
		app.removeLowMemoryEventListener(a);
		app.onApplicationLowMemory();
		app.removeLowMemoryEventListener(b);
		assertEquals(21, count[0]);
	}
}
