/*
 * Builds an ACTION_SEND intent from a file and an optional subject, text and recipients, then
 * posts a chooser for it on the UI thread from whichever activity is current.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;

/**
 * ファイルや文字列を ACTION_SEND で他のアプリに送る (NtShare の既定の送り方)。
 * 送り先はアプリの選択画面で選ばせる。
 */
public class NtSendIntent {

	/**
	 * file (null なら文字列だけ) を mimeType として送る。subject, text, addresses は null 可。
	 * どのスレッドからでもよい (選択画面は UI スレッドで、今の Activity から出す)。
	 */
	public static void send(File file, String mimeType, String subject, String text, String[] addresses) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		if (file != null) {
			// The file goes as a file Uri, with read permission granted to the receiving app.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if (addresses != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		}
		// Only starting the chooser waits for the UI thread; the intent is built on the caller's
		// thread.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				// With no current activity, or no app for the type, the send is dropped after
				// logging.
				if (activity == null) {
					CmLog.warn("NtSendIntent: no activity to send from");
					return;
				}
				try {
					activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Fx_SEND_MENU)));
				} catch (ActivityNotFoundException e) {
					CmLog.error(e, "NtSendIntent: no app takes " + intent.getType());
				}
			}
		});
	}
}
