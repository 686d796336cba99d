/*
 * Turns an ExpirationStatus into three localized lines (message, key, then expiration date or
 * advice) and shows them joined in an OK-only alert. Valid and Error yield null, and
 * LicenseKeyDialog checks for that before calling show.
 */
package com.zenvitec.lc.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.zenvitec.lc.LicenseUtil;
import com.zenvitec.lc.LicenseUtil.ExpirationStatus;
import com.zenvitec.noteanytime.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * ライセンス確認結果の表示
 */
public class LicenseInfoDialog {

	/**
	 * 確認結果の説明 3 行 (状態、キー、期限または対処)。知らせることがなければ null
	 */
	public static String[] getMessage(LicenseUtil license, ExpirationStatus status) {
		Context context = license.getContext();
		String keyLine = context.getString(R.string.licensekey_label_key, license.getLicenseKey());
		switch (status) {
		case Expiring:
			// The expiration comes from the cache written by the last valid check and is formatted
			// in the device locale's default date style.
			Date expires = license.getExpirationDate();
			return new String[] { context.getString(R.string.licensekey_msg_expiring), keyLine,
				context.getString(R.string.licensekey_label_expiration, DateFormat.getDateInstance().format(expires)) };
		case Expired:
			return new String[] { context.getString(R.string.licensekey_msg_expired), keyLine,
				context.getString(R.string.licensekey_msg_renew) };
		case Invalid:
			return new String[] { context.getString(R.string.licensekey_msg_invalid), keyLine,
				context.getString(R.string.licensekey_msg_reenter) };
		default:
			return null;
		}
	}

	/** 確認結果をダイアログで表示する (どのスレッドからでも呼べる) */
	public static void show(Context context, LicenseUtil license, ExpirationStatus status, DialogInterface.OnClickListener listener) {
		String[] message = getMessage(license, status);
		LicenseUtil.showAlertDialog(context, context.getString(R.string.lisence_title_license_info),
			message[0] + "\n" + message[1] + "\n" + message[2], listener);
	}
}
