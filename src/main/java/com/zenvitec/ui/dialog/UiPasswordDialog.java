/*
 * Asks for a note's password from a background thread and blocks that thread until the user
 * answers. checkPassword posts the dialog to the main thread and waits on a latch that onDismiss
 * releases. onDone compares the SHA-256 hex of the input with the stored hash and keeps the input
 * and closes only on a match. The dialog is modal, so the back key and outside taps don't close
 * it.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.PBE;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;

/**
 * 保護されたノートのパスワードを尋ねるダイアログ。
 * 間違ったパスワードは受け付けず、正しいものが入るか取消されるまで開いたままにする。
 */
public class UiPasswordDialog extends UiDialog {

	private String mPasswordHash;
	/**
	 * Stays null unless the right password was entered, which is how checkPassword tells success
	 * from cancel.
	 */
	private String mPassword;
	/**
	 * Counted down in onDismiss; the thread that called checkPassword waits on it.
	 */
	private final CountDownLatch mClosed = new CountDownLatch(1);

	/**
	 * パスワードを尋ね、passwordHash に合うものが入ったらその暗号器を返す。取消なら null。
	 * 入力を待つので UI スレッド以外から呼ぶこと (UI スレッドからは尋ねずに null)。
	 */
	public static PBE checkPassword(String passwordHash) throws InterruptedException {
		final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		// Waiting on the UI thread would block the thread that must show and dismiss the dialog,
		// so that case returns null at once.
		if (activity == null || Looper.myLooper() == Looper.getMainLooper()) {
			CmLog.error("UiPasswordDialog.checkPassword: no activity or called on the UI thread");
			return null;
		}
		final UiPasswordDialog dlg = new UiPasswordDialog();
		dlg.mPasswordHash = passwordHash;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dlg.show(activity.getFragmentManager(), "UiPasswordDialog");
			}
		});
		// Waits with no timeout. The latch makes the mPassword write in onDone, which happens
		// before countDown, visible to this thread after await returns.
		dlg.mClosed.await();
		return (dlg.mPassword != null) ? new PBE(dlg.mPassword) : null;
	}

	/** ノートに保存するパスワードのハッシュ (SHA-256 の16進) */
	public static String passwordHash(String password) {
		// Each digest byte becomes two lowercase hex digits; the 0xff mask makes a negative byte
		// such as -1 print as "ff". The result is always 64 characters.
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is one of the digests every Java platform must provide.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_password;
		mTitleId = R.string.Password_Title;
		// setModal is called before the base method because the base reads mModal while it builds
		// the dialog.
		setModal(true);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onDone(View view) {
		Dialog dlg = getDialog();
		EditText edit = (EditText)dlg.findViewById(R.id.password_edit);
		String input = edit.getText().toString();
		// A null hash rejects every input.
		if (mPasswordHash != null && mPasswordHash.equals(passwordHash(input))) {
			mPassword = input;
			super.onDone(view);
		} else {
			// 間違い: 知らせて入れ直させる
			((TextView)dlg.findViewById(R.id.password_message)).setText(R.string.Password_Wrong);
			// The message shows the error, the field is cleared, and the dialog stays open for
			// another try.
			edit.setText("");
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mClosed.countDown();
	}
}
