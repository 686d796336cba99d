/*
 * Shows the key entry dialog, preceded by a status explanation when LicenseInfoDialog has one,
 * with both paths ending on the main thread. On OK the trimmed key replaces the stored one, which
 * clears the cached check, and checkEnteredKey verifies it. On Cancel the hosting activity
 * finishes.
 */
package com.zenvitec.lc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.lc.LicenseKeyInputProxyActivity;
import com.zenvitec.lc.LicenseUtil;
import com.zenvitec.lc.LicenseUtil.ExpirationStatus;
import com.zenvitec.noteanytime.R;

/**
 * ライセンスキー入力ダイアログ
 */
public class LicenseKeyDialog {

	/**
	 * キー入力を表示する (どのスレッドからでも呼べる)。context は Activity。
	 * status に知らせることがあれば (拒否、期限切れなど)、先に LicenseInfoDialog で知らせる。
	 */
	public static void showLicenseInputDialog(final Context context, final LicenseUtil license, final ExpirationStatus status) {
		if (LicenseInfoDialog.getMessage(license, status) != null) {
			LicenseInfoDialog.show(context, license, status, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Chained from the info dialog's OK button so input appears only after the
					// status has been read; the cast requires the context to be an Activity.
					showInputDialog((Activity)context, license);
				}
			});
		} else {
			// With nothing to report, the input dialog is still posted to the main looper, so this
			// method behaves the same from any thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showInputDialog((Activity)context, license);
				}
			});
		}
	}

	private static void showInputDialog(final Activity activity, final LicenseUtil license) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		// Inflating from the builder's context applies the dialog theme to the layout.
		View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.license_key_dialog, null);
		final EditText keyEdit = (EditText)view.findViewById(R.id.license_key_edit);
		// Prefills the stored key so that a rejected key can be corrected rather than retyped.
		if (license.getLicenseKey() != null) {
			keyEdit.setText(license.getLicenseKey());
		}
		builder.setTitle(R.string.licensekey_title)
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					license.setLicenseKey(keyEdit.getText().toString().trim());
					LicenseKeyInputProxyActivity.checkEnteredKey(activity);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// キーなしではアプリを使えないので閉じる
					activity.finish();
				}
			})
			.show();
	}
}
