/*
 * Launcher activity that checks the license cache, runs NtStartup.initialize, and polls every 500
 * ms until startup no longer needs this screen or 60 s have passed. It then shows the sign-in
 * guidance on a background thread, and that guidance's callback returns to the UI thread to call
 * startMainActivity. startMainActivity acts once. It forwards share, view or custom-edit intents
 * to the editor or the import screen, or else sets the widget's folder as current and opens
 * MainActivity, and this activity finishes on every path.
 */
package com.zenvitec.noteanytime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.lc.LicenseChecker;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.cabinet.user.ICabinetUserAction;

/**
 * 起動画面 (ランチャー)。ライセンスを確かめ (無効なら何もせずに終わる。キー入力はライセンスの側が出す)、
 * NtStartup で初期化し、サインインの案内のあとで MainActivity を出して終わる
 * (他のアプリからの共有・表示で起動されたら、MainActivity の代わりにそれを受けるアクティビティを出す)。
 * 初回のライブラリの準備などがあるあいだは、その知らせを出して終わるのを待つ。
 * ウィジェットのショートカットから起動されたら、そのフォルダを開いた状態で MainActivity を出す。
 */
public class StartupActivity extends Activity {

	/** 初期化を待つ間隔と、待つ長さ (これを過ぎたら先へ進む) */
	private static final int POLL_INTERVAL_MS = 500;
	/**
	 * At most 120 polls: 60000 / 500.
	 */
	private static final int MAX_WAIT_MS = 60000;

	private TextView _infoLabel;
	/**
	 * Set by startMainActivity. It ends polling and blocks a second launch.
	 */
	private boolean _started;
	/**
	 * Milliseconds waited so far, counted in POLL_INTERVAL_MS steps.
	 */
	private int _waited;
	/**
	 * A main-looper handler, so polls run on the UI thread and can all be cancelled with one call.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ライセンスが無効ならここで止める
		if (!LicenseChecker.isLicenseCacheValid(this)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_startup);
		_infoLabel = (TextView)findViewById(R.id.startup_info_label);
		// onDestroy unregisters it again.
		UiCurrentActivityManager.getInstance().registerActivity(this);

		NtStartup.initialize(this);
		waitForStartup();
	}

	/** 初期化が終わっていれば MainActivity へ、まだなら少し待ってもう一度 */
	private void waitForStartup() {
		if (_started || isFinishing()) {
			return;
		}
		// After 60000 ms the activity moves on even if startup still wants this screen shown.
		if (!NtStartup.isNeedDisplayStartupActivity() || _waited >= MAX_WAIT_MS) {
			// サインインの案内 (クラウドに問い合わせるので裏で) のあとで MainActivity へ
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					CabinetUserUtils.showLoginDlgWithAfterAction(new ICabinetUserAction() {
						@Override
						public void action(boolean isSignedIn) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									startMainActivity();
								}
							});
						}
					}, StartupActivity.this);
				}
			});
		} else {
			// Counted before posting, so after the 120th wait _waited reaches 60000 and the next
			// call moves on.
			_waited += POLL_INTERVAL_MS;
			_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					waitForStartup();
				}
			}, POLL_INTERVAL_MS);
		}
	}

	/** 初期化の進み具合の知らせ (どのスレッドからでも) */
	public void showInfoLabelTextOnMainThread(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_infoLabel != null) {
					_infoLabel.setText(text);
					_infoLabel.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** MainActivity を出して終わる (一度だけ) */
	public void startMainActivity() {
		if (_started) {
			return;
		}
		_started = true;
		// Drops any pending poll so waitForStartup does not run after the hand-off.
		_handler.removeCallbacksAndMessages(null);
		// 他のアプリからの共有・表示は、それを受けるアクティビティへそのまま渡す (画像・テキスト・ページは編集画面、ほかは取り込み)
		Intent received = getIntent();
		if (Intent.ACTION_SEND.equals(received.getAction()) || Intent.ACTION_VIEW.equals(received.getAction()) || ImportActivity.isCustomEditAction(received)) {
			// String.valueOf turns an unresolved type into "null", which matches none of the
			// editor types, so it goes to import.
			String type = String.valueOf(received.resolveType(this));
			// Custom edit actions always go to ImportActivity. Otherwise images, plain text and
			// the page type go to the editor, and everything else goes to import.
			boolean toEditor = !ImportActivity.isCustomEditAction(received)
				&& (type.startsWith("image/") || type.equals("text/plain") || type.equals("application/vnd.zenvitec.atdoc.page"));
			Intent next = new Intent(received).setClass(this, toEditor ? EditorActivity.class : ImportActivity.class);
			// Keeps only the read-URI grant from the received flags, so the next activity can read
			// the shared content; all other flags are dropped.
			next.setFlags(received.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(next);
			finish();
			return;
		}
		String shortcut = getIntent().getStringExtra(ShortcutWidgetProvider.EXTRA_FOLDER);
		if (shortcut != null) {
			// Set before MainActivity is started, so the chosen folder is current when it opens.
			FolderTreeViewFragment.setCurrentFolder(this, folderFromUniquePath(shortcut));
		}
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		_handler.removeCallbacksAndMessages(null);
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
		super.onDestroy();
	}

	/** ショートカットの場所 (ローカルは "/a/", 共有ドライブは "@ドライブID/a/") のフォルダ */
	static CabinetTreeItem folderFromUniquePath(String uniquePath) {
		// "@d1/a/" gives folder "/a/" on drive "d1". Anything else, including "@" with no drive
		// ID, is taken as a local path with no drive.
		int slash = uniquePath.indexOf('/');
		if (uniquePath.startsWith("@") && slash > 1) {
			return CabinetTreeItem.createAsFolder(uniquePath.substring(slash), uniquePath.substring(1, slash));
		}
		return CabinetTreeItem.createAsFolder(uniquePath, null);
	}
}
