/*
 * Runs background work on one daemon thread in submission order, and runs calls on the main
 * looper's Handler. Every queued Task stays in _tasks from enqueue until taskEnded. That list
 * drives isBusy, the delayed wait screen and, through touch(), the idle timer. The first queued
 * task schedules the wait screen 500 ms later; the last finished task cancels that and posts hide.
 * While idle listeners exist, a one-second check on the UI thread fires them once nothing is
 * queued and five seconds have passed since the last touch.
 */
package com.zenvitec.cm;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * バックグラウンド処理とUIスレッド処理の窓口。
 *
 * バックグラウンド処理は1本のスレッドで登録順に実行する。処理中 (isBusy) は
 * 少し待ってから待ち画面を出し、すべて終わると消す。
 * UIスレッドはメインの Looper。safe が付くメソッドは例外をログに残して呼び出し元に返さない。
 * 暇なとき (処理中でなく、最後の touch から IDLE_TIME 経った) はアイドル処理をUIスレッドで呼ぶ。
 */
public class CmTaskManager {
	/** バックグラウンド処理の完了通知 (バックグラウンドスレッドで呼ぶ)。e は処理の例外、なければ null */
	public interface IOnCompleted {
		void onCompleted(Throwable e);
	}

	/** アイドル処理 (UIスレッドで呼ぶ) */
	public interface IOnIdleProcess {
		void onIdle();
	}

	/** 待ち画面 (UIスレッドで呼ぶ) */
	public interface IWaitScreen {
		void show();
		void hide();
	}

	private static final int WAIT_SCREEN_DELAY = 500;		// 処理開始から待ち画面を出すまで (ms)
	private static final int IDLE_TIME = 5000;				// アイドル処理までの間 (ms)
	private static final int IDLE_CHECK_INTERVAL = 1000;	// アイドルかどうかを見る間隔 (ms)

	private static CmTaskManager _instance = null;

	/**
	 * Bound to the main looper, so every Runnable posted here runs on the UI thread, whichever
	 * thread posts it.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final ExecutorService _executor;
	/**
	 * Set by the thread factory when the executor creates its worker on the first execute, so it
	 * stays null until a task has been submitted.
	 */
	private volatile Thread _backgroundThread = null;
	private final LinkedList<Task> _tasks = new LinkedList<Task>();	// 実行待ちと実行中
	private final List<IOnIdleProcess> _idleListeners = new ArrayList<IOnIdleProcess>();
	private final IWaitScreen _waitScreen;
	private volatile boolean _waitScreenSuppressed = false;
	/**
	 * Uptime in milliseconds, so changes to the wall clock do not shift the idle timing.
	 */
	private volatile long _lastTouch = SystemClock.uptimeMillis();

	/**
	 * 作り直すと前のバックグラウンドスレッドは止める。
	 * @param app アプリケーション (今は使わない)
	 */
	public static synchronized void initialize(IWaitScreen waitScreen, ICmApplication app) {
		if (_instance != null) {
			// The old instance's worker is interrupted and its queued tasks dropped before the
			// replacement takes over.
			_instance.shutdown();
		}
		_instance = new CmTaskManager(waitScreen);
	}

	public static synchronized void terminate() {
		if (_instance != null) {
			_instance.shutdown();
			_instance = null;
		}
	}

	public static CmTaskManager getInstance() {
		// Null before initialize() and after terminate().
		return _instance;
	}

	private CmTaskManager(IWaitScreen waitScreen) {
		_waitScreen = waitScreen;
		// A single-thread executor keeps tasks in submission order; the daemon flag keeps the
		// worker from holding the process open.
		_executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "CmTaskManager");
				thread.setDaemon(true);
				_backgroundThread = thread;
				return thread;
			}
		});
	}

	private void shutdown() {
		// shutdownNow interrupts the running task and discards queued ones. The pending show and
		// idle callbacks are removed so this instance posts nothing further of its own.
		_executor.shutdownNow();
		_handler.removeCallbacks(_showWaitScreen);
		_handler.removeCallbacks(_idleCheck);
		synchronized (_idleListeners) {
			_idleListeners.clear();
		}
	}

	public Handler getHandler() {
		return _handler;
	}

	public boolean isUIThread() {
		// True only on the main thread, which the main looper belongs to.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public boolean isBackgroundThread() {
		return Thread.currentThread() == _backgroundThread;
	}

	/** バックグラウンド処理が実行中か実行待ち */
	public boolean isBusy() {
		synchronized (_tasks) {
			// Covers queued and running tasks, but not those run inline by ensure() or still
			// waiting on a requestRunOnBackground delay.
			return !_tasks.isEmpty();
		}
	}

	//------------------------------------------------------------------------
	// バックグラウンド処理

	private class Task implements Runnable {
		/**
		 * Null for unnamed submissions; only cancel(name) reads it. The same Task object is both
		 * the executor's Runnable and the _tasks entry, so taskEnded removes exactly it.
		 */
		final String name;
		final Runnable runnable;
		final CmContext context;
		final IOnCompleted onCompleted;
		/**
		 * Set from another thread by cancel(name); read only once, just before the runnable would
		 * start.
		 */
		volatile boolean cancelled = false;

		Task(String name, Runnable runnable, CmContext context, IOnCompleted onCompleted) {
			this.name = name;
			this.runnable = runnable;
			this.context = context;
			this.onCompleted = onCompleted;
		}

		@Override
		public void run() {
			try {
				execute();
			} finally {
				// In finally so the task leaves _tasks, and the wait screen can close, even if
				// execute throws.
				taskEnded(this);
			}
		}

		/** 始まる前に中断されていれば実行せず、完了通知に中断の例外を渡す */
		void execute() {
			Throwable error = null;
			// A task cancelled while queued never runs; its onCompleted receives a CmException
			// instead.
			if (cancelled || (context != null && context.isCancelled())) {
				error = new CmException("CmTaskManager: task cancelled.");
			} else {
				try {
					runnable.run();
				} catch (Throwable e) {
					CmLog.error(e, "CmTaskManager: background task failed.");
					error = e;
				}
			}
			if (onCompleted != null) {
				try {
					// Called on the thread running the task, after the runnable, with null on
					// success.
					onCompleted.onCompleted(error);
				} catch (Throwable e) {
					CmLog.error(e, "CmTaskManager: onCompleted failed.");
				}
			}
		}
	}

	/** 受け付けられなければ (終了後) false */
	private boolean enqueue(Task task) {
		synchronized (_tasks) {
			try {
				// The executor call sits inside the _tasks lock. The worker cannot reach
				// taskEnded, which needs the same lock, before the add below. A very fast task is
				// therefore never removed before it is listed, and isBusy cannot stay true.
				_executor.execute(task);
			} catch (RejectedExecutionException e) {
				CmLog.error(e, "CmTaskManager: task rejected.");
				return false;
			}
			_tasks.add(task);
			// Only the change from idle to busy schedules the wait screen: with tasks A and B
			// queued back to back, only A's enqueue posts it.
			if (_tasks.size() == 1) {
				// 処理が続けば待ち画面を出す
				_handler.postDelayed(_showWaitScreen, WAIT_SCREEN_DELAY);
			}
		}
		return true;
	}

	private void taskEnded(Task task) {
		synchronized (_tasks) {
			_tasks.remove(task);
			if (_tasks.isEmpty()) {
				// If the last task ends within 500 ms, the pending show is removed so the screen
				// never appears; hide is posted either way.
				_handler.removeCallbacks(_showWaitScreen);
				_handler.post(_hideWaitScreen);
			}
		}
		// Task completion counts as activity, so idle processing waits IDLE_TIME after the last
		// task ends.
		touch();
	}

	/** 受け付けられなければ CmException */
	private void enqueueOrThrow(Task task) {
		if (!enqueue(task)) {
			throw new CmException("CmTaskManager: background thread is not running.");
		}
	}

	/** すでにバックグラウンドスレッドならその場で、でなければ順番に実行する */
	private void ensure(Task task) {
		// On the worker thread the task runs synchronously inside the current task. It is not
		// added to _tasks, does not reach taskEnded or touch, and finishes before ensure returns.
		if (isBackgroundThread()) {
			task.execute();
		} else {
			enqueueOrThrow(task);
		}
	}

	/** name の実行待ちを取り消し、実行中のもののコンテキストを中断する */
	private void cancel(String name) {
		// Marks every listed task with this name, queued or running. Queued ones then skip their
		// runnable; a running one sees the cancel only through its CmContext, if it has one. name
		// must be non-null.
		synchronized (_tasks) {
			for (Task task : _tasks) {
				if (name.equals(task.name)) {
					task.cancelled = true;
					if (task.context != null) {
						task.context.cancel();
					}
				}
			}
		}
	}

	public void runOnBackground(Runnable runnable) {
		enqueueOrThrow(new Task(null, runnable, null, null));
	}

	public void runOnBackground(Runnable runnable, IOnCompleted onCompleted) {
		enqueueOrThrow(new Task(null, runnable, null, onCompleted));
	}

	/** 受け付けられなければ false */
	public boolean safeRunOnBackground(Runnable runnable) {
		return enqueue(new Task(null, runnable, null, null));
	}

	/**
	 * バックグラウンドスレッドからならその場で実行し、終わってから戻る。
	 * context が中断されていれば実行しない。onCompleted は実行後 (中断時も) に呼ぶ。
	 */
	public void ensureRunOnBackground(Runnable runnable, CmContext context, IOnCompleted onCompleted) {
		ensure(new Task(null, runnable, context, onCompleted));
	}

	public void requestRunOnBackground(Runnable runnable) {
		requestRunOnBackground(runnable, 0, null);
	}

	/** delay ミリ秒後に実行を登録する (登録までは isBusy に数えない) */
	public void requestRunOnBackground(Runnable runnable, int delay, CmContext context) {
		final Task task = new Task(null, runnable, context, null);
		// Until the Handler fires, the task is not in _tasks, so isBusy stays false. A rejection
		// is only logged by enqueue, not thrown.
		if (delay > 0) {
			_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					enqueue(task);
				}
			}, delay);
		} else {
			enqueue(task);
		}
	}

	/** 同じ名前の処理を取り消してから、名前を付けて登録する */
	public void cancelAndRunOnBackground(String name, Runnable runnable) {
		// cancel runs before the new task is listed, so the new one is never marked by its own
		// cancel.
		cancel(name);
		enqueueOrThrow(new Task(name, runnable, null, null));
	}

	public void cancelAndEnsureRunOnBackground(String name, Runnable runnable, CmContext context, IOnCompleted onCompleted) {
		cancel(name);
		// If called on the worker thread, the new task runs inline after earlier same-named tasks
		// have been marked.
		ensure(new Task(name, runnable, context, onCompleted));
	}

	//------------------------------------------------------------------------
	// UIスレッド処理

	/** UIスレッドで実行し、終わるまで待つ。UIスレッドからならその場で実行する */
	private <T> T callOnUIThread(Callable<T> callable) throws Exception {
		// On the UI thread the callable runs directly; posting and then waiting would block the
		// very thread that must run it.
		if (isUIThread()) {
			return callable.call();
		}
		// FutureTask lets the calling thread block in get() until the UI thread has run the
		// callable and stored its result or exception. Meanwhile the UI thread must not be waiting
		// on this caller.
		FutureTask<T> future = new FutureTask<T>(callable);
		// post returns false when the main looper is quitting, so nothing would ever run the
		// future.
		if (!_handler.post(future)) {
			throw new CmException("CmTaskManager: UI thread is not running.");
		}
		try {
			return future.get();
		} catch (ExecutionException e) {
			// Rethrows the callable's own exception rather than the ExecutionException wrapper; a
			// cause that is not an Exception is treated as an Error.
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception)cause;
			}
			throw (Error)cause;
		} catch (InterruptedException e) {
			// cancel(false) keeps a callable that has not started from running after the caller
			// gave up, without interrupting the UI thread.
			future.cancel(false);
			throw e;
		}
	}

	/** UIスレッドで実行し、終わるまで待つ。例外はそのまま (チェック例外は CmException で) 返す */
	public void runOnUIThread(Runnable runnable) {
		try {
			// Executors.callable adapts the Runnable into a Callable that returns null.
			callOnUIThread(Executors.callable(runnable));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// For example, an InterruptedException while waiting arrives here and is wrapped.
			throw new CmException("CmTaskManager.runOnUIThread failed.", e);
		}
	}

	/** UIスレッドで実行し、終わるまで待つ。例外で終わったら false */
	public boolean safeRunOnUIThread(Runnable runnable) {
		try {
			callOnUIThread(Executors.callable(runnable));
			return true;
		} catch (Throwable e) {
			CmLog.error(e, "CmTaskManager.safeRunOnUIThread");
			return false;
		}
	}

	/** UIスレッドで実行し、結果を返す。例外で終わったら null */
	public <T> T safeRunOnUIThread(Callable<T> callable) {
		try {
			return callOnUIThread(callable);
		} catch (Throwable e) {
			CmLog.error(e, "CmTaskManager.safeRunOnUIThread");
			// A null result and a failure look the same to the caller.
			return null;
		}
	}

	/** UIスレッドに登録して戻る (UIスレッドからでも後で実行する) */
	public void runOnUIThreadAsync(Runnable runnable) {
		_handler.post(runnable);
	}

	public void safeRunOnUIThreadAsync(Runnable runnable) {
		safeRunOnUIThreadAsync(runnable, 0);
	}

	/** delay ミリ秒後にUIスレッドで実行する。例外はログに残す */
	public void safeRunOnUIThreadAsync(final Runnable runnable, int delay) {
		// A delay of 0 still posts, so the runnable never runs inline, even when called on the UI
		// thread.
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable e) {
					CmLog.error(e, "CmTaskManager.safeRunOnUIThreadAsync");
				}
			}
		}, delay);
	}

	//------------------------------------------------------------------------
	// 待ち画面

	private final Runnable _showWaitScreen = new Runnable() {
		@Override
		public void run() {
			// The flag is read when the delayed show fires, so suppressing within the 500 ms delay
			// still keeps the screen away.
			if (_waitScreen != null && !_waitScreenSuppressed) {
				_waitScreen.show();
			}
		}
	};

	private final Runnable _hideWaitScreen = new Runnable() {
		@Override
		public void run() {
			if (_waitScreen != null) {
				_waitScreen.hide();
			}
		}
	};

	private void runOnUIThreadNowOrPost(Runnable runnable) {
		// Lets the wait screen change immediately when already on the UI thread instead of after
		// the queued messages.
		if (isUIThread()) {
			runnable.run();
		} else {
			_handler.post(runnable);
		}
	}

	/** 待ち画面をすぐに出す。消えるのは revoke するか、バックグラウンド処理がすべて終わったとき */
	public void invokeWaitScreenNow() {
		// The pending delayed show is removed first so it cannot fire again later.
		_handler.removeCallbacks(_showWaitScreen);
		runOnUIThreadNowOrPost(_showWaitScreen);
	}

	public void revokeWaitScreenNow() {
		_handler.removeCallbacks(_showWaitScreen);
		runOnUIThreadNowOrPost(_hideWaitScreen);
	}

	/** true の間は待ち画面を出さない (自前で進捗を出す処理のため) */
	public void suppressWaitScreen(boolean suppress) {
		_waitScreenSuppressed = suppress;
		if (suppress) {
			// Turning suppression off does not bring the screen back; only a later idle-to-busy
			// change or invokeWaitScreenNow does.
			revokeWaitScreenNow();
		}
	}

	//------------------------------------------------------------------------
	// アイドル処理

	private final Runnable _idleCheck = new Runnable() {
		@Override
		public void run() {
			// Example: last touch at 0 ms. The checks at 1000 to 4000 ms fail, and the first check
			// at or after 5000 ms fires the listeners. touch() then resets the clock, so the next
			// firing comes about five seconds later.
			if (!isBusy() && SystemClock.uptimeMillis() - _lastTouch >= IDLE_TIME) {
				List<IOnIdleProcess> listeners;
				synchronized (_idleListeners) {
					// Listeners run from a copy, so one may add or remove listeners from inside
					// onIdle.
					listeners = new ArrayList<IOnIdleProcess>(_idleListeners);
				}
				for (IOnIdleProcess listener : listeners) {
					try {
						listener.onIdle();
					} catch (Throwable e) {
						CmLog.error(e, "CmTaskManager: onIdle failed.");
					}
				}
				touch();
			}
			synchronized (_idleListeners) {
				// The check posts itself again each second only while listeners remain.
				if (!_idleListeners.isEmpty()) {
					_handler.postDelayed(this, IDLE_CHECK_INTERVAL);
				}
			}
		}
	};

	public void addOnIdleListener(IOnIdleProcess listener) {
		synchronized (_idleListeners) {
			_idleListeners.add(listener);
			// Only the first listener starts the check loop; later ones join the loop that is
			// already running.
			if (_idleListeners.size() == 1) {
				_handler.postDelayed(_idleCheck, IDLE_CHECK_INTERVAL);
			}
		}
	}

	public void removeOnIdleListener(IOnIdleProcess listener) {
		synchronized (_idleListeners) {
			_idleListeners.remove(listener);
			if (_idleListeners.isEmpty()) {
				// Removing the last listener also removes the pending check, so the loop stops at
				// once.
				_handler.removeCallbacks(_idleCheck);
			}
		}
	}

	/** 操作や処理があったことを知らせる。アイドル処理はここから IDLE_TIME 後 */
	public void touch() {
		_lastTouch = SystemClock.uptimeMillis();
	}
}
