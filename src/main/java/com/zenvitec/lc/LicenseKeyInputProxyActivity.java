/*
 * Hosts the license key dialog in its own activity, showing it only on first creation and not when
 * the activity is recreated with saved state. After a key is entered, it checks the key online on
 * a background thread, then relaunches the app's launch activity and finishes if the online cache
 * reports valid.
 */
package com.zenvitec.lc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenvitec.lc.LicenseUtil.ExpirationStatus;
import com.zenvitec.lc.ui.LicenseKeyDialog;

/**
 * ライセンスキー入力を表示するだけの透明な Activity。
 * 入力されたキーが有効と確認できたらアプリを起動し直す。
 */
public class LicenseKeyInputProxyActivity extends Activity {

	public static void show(Activity activity) {
		activity.startActivity(new Intent(activity, LicenseKeyInputProxyActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			LicenseKeyDialog.showLicenseInputDialog(this, new LicenseUtil(this), ExpirationStatus.Error);
		}
	}

	/** 入力されたキーをオンラインで確認する。拒否されれば LicenseChecker がキー入力を出し直す */
	public static void checkEnteredKey(final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// メインスレッド以外からは確認が終わるまで戻らない
				LicenseChecker.checkLicense(activity, true);
				// The result is examined on the UI thread. If the cache is still not valid,
				// nothing happens here and this activity stays open.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (new LicenseUtil(activity).isOnlineLicenseCacheValid(activity)) {
							Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
							if (launch != null) {
								activity.startActivity(launch);
							}
							activity.finish();
						}
					}
				});
			}
		}).start();
	}
}
