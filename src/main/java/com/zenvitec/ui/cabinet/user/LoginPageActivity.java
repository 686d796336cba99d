/*
 * Builds a sign-in form in code: email, password, an optional "don't show again" box for the
 * startup guide, and sign-in and skip buttons. Sign-in checks the email, then logs in on a
 * background thread through CmTaskManager and saves the user info on success. It then returns to
 * the UI thread to close the screen or show an error. When the activity is destroyed because it is
 * finishing, it saves the hide flag if checked and reports whether sign-in happened. Static
 * helpers log out and clear the stored user and sessions.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsShowLoginDialogExecutor;
import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.user.management.UserManagement;
import com.zenvitec.ui.UiCurrentActivityManager;

/**
 * クラウドキャビネットへのサインイン画面。閉じると CsShowLoginDialogExecutor に結果を知らせる。
 * 起動時の案内 (EXTRA_STARTUP) では「今後表示しない」を選べる。
 */
public class LoginPageActivity extends Activity {
	/**
	 * Boolean intent extra. Only when it is true does the "don't show" checkbox exist.
	 */
	public static final String EXTRA_STARTUP = "startup";
	/** 起動時の案内を出さない設定 (CabinetUserUtils が読む) */
	public static final String KEY_GUIDE_HIDE = "ZenviTec_ID_Guide_Hide";

	private EditText _email;
	private EditText _password;
	/**
	 * Null unless the screen was opened with EXTRA_STARTUP, hence the null check in onDestroy.
	 */
	private CheckBox _dontShow;
	private Button _signIn;
	/**
	 * Set only after a successful login; reported in onDestroy.
	 */
	private boolean _signedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int pad = (int)CmUtils.dipToPx(16);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(this);
		title.setText(R.string.cloud_login_title);
		layout.addView(title);
		_email = new EditText(this);
		_email.setHint(R.string.cloud_login_email);
		_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(_email);
		_password = new EditText(this);
		_password.setHint(R.string.cloud_login_password);
		_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(_password);
		if (getIntent().getBooleanExtra(EXTRA_STARTUP, false)) {
			_dontShow = new CheckBox(this);
			_dontShow.setText(R.string.cloud_login_dont_show);
			layout.addView(_dontShow);
		}
		_signIn = new Button(this);
		_signIn.setText(R.string.cloud_login_signin);
		_signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		layout.addView(_signIn);
		Button skip = new Button(this);
		skip.setText(R.string.cloud_login_skip);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping finishes with _signedIn still false.
				finish();
			}
		});
		layout.addView(skip);
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity is registered only between onResume and onPause.
		UiCurrentActivityManager.getInstance().registerActivity(this);
	}

	@Override
	protected void onPause() {
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs only on a real close, not when the system destroys the activity to recreate it, so
		// the result is reported once.
		if (isFinishing()) {
			if (_dontShow != null && _dontShow.isChecked()) {
				NtUserDefaults.getInstance().setValue(KEY_GUIDE_HIDE, true);
			}
			CsShowLoginDialogExecutor.getInstance().onLoginPageClosed(_signedIn);
		}
	}

	/** 入力したアドレスとパスワードでログインし、成功したらユーザー情報を保存して閉じる */
	private void signIn() {
		// The email is trimmed but the password is used as typed.
		final String email = _email.getText().toString().trim();
		final String password = _password.getText().toString();
		// An address that fails the check shows a message without any server request.
		if (!UserManagement.isMailaddress(email)) {
			showMessage(getString(R.string.cloud_login_invalid_email));
			return;
		}
		// Disabled until the response comes back, and enabled again on the UI thread whatever the
		// outcome.
		_signIn.setEnabled(false);
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				final CsLoginResponse res = CsCloudService.executeLoginWithParams(new CsLoginParam(email, password));
				if (res.errorCode == CsCloudService.ERROR_NONE) {
					CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
					CsDCUserInfo previous = settings.getUserInfo();
					CsDCUserInfo user = new CsDCUserInfo();
					user.userId = res.userId;
					user.email = res.email;
					user.nickname = res.nickname;
					user.userType = res.userType;
					user.password = password;
					user.loginedPassword = password;
					// Sync stays on only when the same user signs in again with sync already on; a
					// different user or no previous user gives false.
					user.useSync = (previous != null) && res.userId.equals(previous.userId) && previous.useSync;
					settings.updateUserInfoForSettings(user);
					// The WebDAV session is dropped after the new user info is saved.
					FMWebDAVRequest.clearSession();
				}
				// The result goes back to the UI thread because it changes views and may finish
				// the activity.
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						_signIn.setEnabled(true);
						if (res.errorCode == CsCloudService.ERROR_NONE) {
							_signedIn = true;
							finish();
						} else {
							showMessage(loginErrorMessage(res));
						}
					}
				});
			}
		});
	}

	private String loginErrorMessage(CsLoginResponse res) {
		// A maintenance message comes before any error code.
		if (res.isUnderMaintenance) {
			return res.maintMessage;
		}
		switch (res.errorCode) {
		case CsCloudService.ERROR_LOGIN_FAILED:
			return getString(R.string.cloud_login_failed);
		case CsCloudService.ERROR_NETWORK:
			return getString(R.string.cloud_network_error);
		// Other codes show the server's own message text.
		default:
			return res.message;
		}
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/** サインアウトして、そのことを知らせる */
	public static void logoutWithMessage() {
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				// Called on the background thread because it may send a logout request.
				signOutNow();
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						CmUtils.confirmDialog(CmUtils.loadString(R.string.cloud_signed_out), CmUtils.loadString(R.string.cloud_account_title), null);
					}
				});
			}
		});
	}

	/** サーバーからログアウトし、保存したユーザー情報とセッションを消す (UIスレッド以外から) */
	public static void signOutNow() {
		// The server logout is sent only when a session exists; the local clearing below happens
		// in every case.
		if (CsCloudService.getSessionId() != null) {
			CsCloudService.executeLogoutWithParams();
		}
		CsCloudService.clearSession();
		FMWebDAVRequest.clearSession();
		// Passing null clears the stored user info.
		CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(null);
	}
}
