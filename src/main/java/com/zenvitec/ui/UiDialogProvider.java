/*
 * A singleton UI provider that builds every dialog on the tracked current activity. Each public
 * method gets a builder from newBuilder, adds its buttons and passes it to show. newBuilder logs
 * an error and returns null when no activity exists. show shows the dialog at once on the UI
 * thread and posts it otherwise. modalConfirmDialog also blocks a worker thread until the dialog
 * is dismissed.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmUIProvider;

import java.util.concurrent.CountDownLatch;

/**
 * CmUtils のダイアログを現在の Activity に AlertDialog で出す。
 * どのスレッドから呼んでもUIスレッドで出す。Activity がなければログに残して出さない。
 * ボタンを押さずに閉じて listener が呼ばれないことのないよう、selectDialog 以外はキャンセル不可。
 */
public class UiDialogProvider implements ICmUIProvider {
	private static final UiDialogProvider _instance = new UiDialogProvider();

	public static ICmUIProvider getInstance() {
		return _instance;
	}

	private UiDialogProvider() {
	}

	@Override
	public void confirmDialog(String message, String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = newBuilder(message, title, false);
		if (builder != null) {
			show(builder.setPositiveButton(android.R.string.ok, listener));
		}
	}

	@Override
	public void yesNoDialog(String message, String title, DialogInterface.OnClickListener listener, boolean notifyNo) {
		AlertDialog.Builder builder = newBuilder(message, title, false);
		if (builder != null) {
			// With notifyNo false, the No button has no listener, so it only closes the dialog and
			// the caller hears only Yes.
			show(builder.setPositiveButton(android.R.string.yes, listener)
					.setNegativeButton(android.R.string.no, notifyNo ? listener : null));
		}
	}

	@Override
	public void selectDialog(String message, String title, String positiveLabel, String negativeLabel,
			DialogInterface.OnClickListener listener, boolean cancelable) {
		AlertDialog.Builder builder = newBuilder(message, title, cancelable);
		if (builder != null) {
			// Both buttons share one listener, which tells them apart by the which value the
			// dialog passes.
			show(builder.setPositiveButton(positiveLabel, listener).setNegativeButton(negativeLabel, listener));
		}
	}

	@Override
	public void modalConfirmDialog(String message, String title) {
		final AlertDialog.Builder builder = newBuilder(message, title, false);
		if (builder == null) {
			return;
		}
		// The dismiss listener counts down once however the dialog closes, which releases the
		// waiting thread.
		final CountDownLatch closed = new CountDownLatch(1);
		builder.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						closed.countDown();
					}
				});
		CmTaskManager tm = CmTaskManager.getInstance();
		// The dialog needs the UI thread in order to appear, so waiting here would never end.
		if (tm.isUIThread()) {
			// UIスレッドは止められないので待たない
			CmLog.warn("UiDialogProvider.modalConfirmDialog: called on the UI thread.");
			builder.show();
			return;
		}
		// 出せたときだけ、閉じられるまで待つ
		boolean shown = tm.safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				builder.show();
			}
		});
		// If posting failed, the dialog never shows and dismiss never fires, so waiting would
		// block forever.
		if (shown) {
			try {
				closed.await();
			} catch (InterruptedException e) {
				CmLog.error(e, "UiDialogProvider.modalConfirmDialog");
			}
		}
	}

	/** 現在の Activity のダイアログ。Activity がなければ null */
	private AlertDialog.Builder newBuilder(String message, String title, boolean cancelable) {
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		if (activity == null) {
			CmLog.error("UiDialogProvider: no activity to show the dialog: %s", message);
			return null;
		}
		// A dialog that is not cancelable cannot be closed with the back button or by touching
		// outside it.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(cancelable);
		if (title != null) {
			builder.setTitle(title);
		}
		return builder;
	}

	private void show(final AlertDialog.Builder builder) {
		CmTaskManager tm = CmTaskManager.getInstance();
		if (tm.isUIThread()) {
			builder.show();
		} else {
			tm.safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					builder.show();
				}
			});
		}
	}
}
