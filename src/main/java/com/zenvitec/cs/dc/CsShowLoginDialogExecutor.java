/*
 * Singleton that lets only one login page be open at a time. Callers' actions are queued in
 * _waiting under the instance lock. The first caller launches LoginPageActivity on the UI thread,
 * and later callers only add to the queue. LoginPageActivity reports back through
 * onLoginPageClosed, which empties the queue and passes the sign-in flag to every action.
 * executeAndWait builds a blocking call on top of this with a latch.
 */
package com.zenvitec.cs.dc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.ICabinetUserAction;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * ログイン画面 (LoginPageActivity) を出し、閉じたら待っていた処理を呼ぶ。
 * afterAction と startupMode は execute の時点のものを使う (起動時の案内で CabinetUserUtils が設定して戻す)。
 */
public class CsShowLoginDialogExecutor
{
	private static final CsShowLoginDialogExecutor _instance = new CsShowLoginDialogExecutor();

	private ICabinetUserAction _afterAction;
	private boolean _startupMode;
	/** 表示中のログイン画面が閉じたら呼ぶ処理 */
	private final List<ICabinetUserAction> _waiting = new ArrayList<ICabinetUserAction>();
	/**
	 * True from launch until onLoginPageClosed; stops a second execute from opening another page.
	 */
	private boolean _showing;

	public static CsShowLoginDialogExecutor getInstance()
	{
		return _instance;
	}

	public synchronized void setAfterAction(ICabinetUserAction p_afterAction)
	{
		_afterAction = p_afterAction;
	}

	/** 起動時の案内として出す (「今後表示しない」を選べる) */
	public synchronized void setStartupMode(boolean p_startupMode)
	{
		_startupMode = p_startupMode;
	}

	/**
	 * ログイン画面を出す (表示中ならそれを待つ)。閉じたら p_then、続いて afterAction を呼ぶ。
	 */
	public void execute(ICabinetUserAction p_then)
	{
		final boolean startup;
		synchronized (this) {
			if (p_then != null) {
				_waiting.add(p_then);
			}
			if (_afterAction != null) {
				// afterAction is queued on every execute, so two executes before the page closes
				// queue it twice and it runs twice.
				_waiting.add(_afterAction);
			}
			if (_showing) {
				return;
			}
			_showing = true;
			// The startup flag is read under the lock, so the page uses the value current at this
			// call even if setStartupMode changes it before the UI thread runs.
			startup = _startupMode;
		}
		// The launch is posted; execute returns before the page appears.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				Activity current = UiCurrentActivityManager.getInstance().getCurrentActivity();
				Context context = (current != null) ? current : CmUtils.getApplicationContext();
				Intent intent = new Intent(context, LoginPageActivity.class);
				intent.putExtra(LoginPageActivity.EXTRA_STARTUP, startup);
				// Starting an activity from the application context rather than an Activity needs
				// FLAG_ACTIVITY_NEW_TASK.
				if (current == null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		});
	}

	/**
	 * ログイン画面を出し、閉じるまで待つ (UIスレッドからは待たずに false)
	 * @return サインインしたか
	 */
	public boolean executeAndWait()
	{
		final CountDownLatch latch = new CountDownLatch(1);
		// A one-element array lets the callback hand the flag back; countDown happens before await
		// returns, so the value written is visible here.
		final boolean[] signedIn = new boolean[1];
		execute(new ICabinetUserAction() {
			@Override
			public void action(boolean p_isSignedIn) {
				signedIn[0] = p_isSignedIn;
				latch.countDown();
			}
		});
		// On the UI thread waiting would block the page from ever showing, so it returns false;
		// the page still opens and the callback still runs later.
		if (CmTaskManager.getInstance().isUIThread()) {
			return false;
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the method returns false unless the page already
			// closed signed in.
			Thread.currentThread().interrupt();
		}
		return signedIn[0];
	}

	/** ログイン画面を出さずに終える: afterAction があれば呼ぶ */
	public void skip(boolean p_isSignedIn)
	{
		ICabinetUserAction action;
		synchronized (this) {
			// Only the afterAction is called; queued actions stay queued for the page's close.
			action = _afterAction;
		}
		if (action != null) {
			action.action(p_isSignedIn);
		}
	}

	/** ログイン画面が閉じた (LoginPageActivity から) */
	public void onLoginPageClosed(boolean p_isSignedIn)
	{
		List<ICabinetUserAction> actions;
		synchronized (this) {
			// The queue is copied and cleared under the lock, and the actions run outside it. An
			// action can then call execute again without deadlock, and that call opens a fresh
			// page.
			actions = new ArrayList<ICabinetUserAction>(_waiting);
			_waiting.clear();
			_showing = false;
		}
		for (ICabinetUserAction action : actions) {
			action.action(p_isSignedIn);
		}
	}
}
