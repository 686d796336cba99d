/*
 * Robolectric tests of the shared CmTaskManager instance cover work on the background thread and
 * UI calls made from it. They also cover cancellation through CmContext, replacement of named
 * tasks, and idle listeners. Each test drains the queue with runUntilIdle before asserting.
 * holdBackgroundThread keeps later tasks queued so that they can be cancelled or replaced before
 * they run.
 */
package com.zenvitec.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The task manager the application starts (NoteAnytimeApplication.onCreate). */
@RunWith(RobolectricTestRunner.class)
public class CmTaskManagerTest {
	private final CmTaskManager tm = CmTaskManager.getInstance();
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	/** Runs the main looper until the background queue is empty (blocking UI calls need it). */
	private void runUntilIdle() throws InterruptedException {
		// The loop polls for up to 2000 rounds of 10 ms, about 20 s, while the looper runs UI work
		// that blocking background calls wait on.
		for (int i = 0; i < 2000 && tm.isBusy(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A final idle runs UI posts queued by the last background task.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tm.isBusy());
	}

	/** Keeps the background thread busy until the returned gate opens, so later tasks wait. */
	private CountDownLatch holdBackgroundThread() {
		final CountDownLatch gate = new CountDownLatch(1);
		tm.runOnBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// The 5 s timeout stops a test that never opens the gate from hanging the
					// background thread for good.
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		return gate;
	}

	@Test
	public void uiWorkFromBackgroundRunsOnTheUiThreadInOrder() throws Exception {
		tm.runOnBackground(new Runnable() {
			@Override
			public void run() {
				log.add("bg " + tm.isBackgroundThread());
				tm.safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						log.add("async " + tm.isUIThread());
					}
				});
				// The blocking call from the background thread runs after the async post queued
				// before it, and returns the callable's value, which is logged as "after true".
				Boolean r = tm.safeRunOnUIThread(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						log.add("blocking " + tm.isUIThread());
						return true;
					}
				});
				log.add("after " + r);
			}
		});
		runUntilIdle();
		assertEquals("[bg true, async true, blocking true, after true]", log.toString());
	}

	@Test
	public void ensureRunOnBackgroundRunsInPlaceOnTheBackgroundThread() throws Exception {
		tm.runOnBackground(new Runnable() {
			@Override
			public void run() {
				// Called from the background thread, the runnable runs in place, so "inner" and
				// its completion come before "outer".
				tm.ensureRunOnBackground(new Runnable() {
					@Override
					public void run() {
						log.add("inner");
					}
				}, null, new CmTaskManager.IOnCompleted() {
					@Override
					public void onCompleted(Throwable e) {
						log.add("completed " + e);
					}
				});
				log.add("outer");
			}
		});
		runUntilIdle();
		assertEquals("[inner, completed null, outer]", log.toString());
	}

	@Test
	public void cancelledContextStopsBackgroundWork() throws Exception {
		// The background thread is held so that the task is still queued when its context is
		// cancelled. The expected log shows the runnable skipped and onCompleted given a
		// CmException.
		CountDownLatch gate = holdBackgroundThread();
		CmContext context = new CmContext();
		tm.ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				log.add("ran");
			}
		}, context, new CmTaskManager.IOnCompleted() {
			@Override
			public void onCompleted(Throwable e) {
				log.add("completed " + (e instanceof CmException));
			}
		});
		context.cancel();
		gate.countDown();
		runUntilIdle();
		assertEquals("[completed true]", log.toString());
	}

	@Test
	public void cancelAndRunReplacesThePendingTaskOfThatName() throws Exception {
		CountDownLatch gate = holdBackgroundThread();
		CmContext first = new CmContext();
		tm.cancelAndEnsureRunOnBackground("RestoringPage", new Runnable() {
			@Override
			public void run() {
				log.add("first");
			}
		}, first, null);
		// The same name cancels the first task's context before it runs, so only "second" is
		// logged.
		tm.cancelAndRunOnBackground("RestoringPage", new Runnable() {
			@Override
			public void run() {
				log.add("second");
			}
		});
		gate.countDown();
		runUntilIdle();
		assertEquals("[second]", log.toString());
		assertTrue(first.isCancelled());
	}

	@Test
	public void idleListenersRunOnTheUiThreadWhenNothingHappens() throws Exception {
		CmTaskManager.IOnIdleProcess listener = new CmTaskManager.IOnIdleProcess() {
			@Override
			public void onIdle() {
				log.add("idle " + tm.isUIThread());
			}
		};
		tm.addOnIdleListener(listener);
		// touch restarts the idle timer. Nothing fires within 3 s, the listener fires once on the
		// UI thread by 6 s, and after removal another 10 s adds nothing.
		tm.touch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("[]", log.toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("[idle true]", log.toString());
		tm.removeOnIdleListener(listener);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("[idle true]", log.toString());
	}
}
