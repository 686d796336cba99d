/*
 * Small static helpers for collaboration features with no shared state. One opens the add-on store
 * page in a browser, using whichever context is available at call time. One shows a confirmation
 * that a cabinet user must be registered. One joins attendee maps into a comma-separated run of
 * JSON objects.
 */
package com.zenvitec.ns;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コラボ関連のユーティリティ
---------------------------------------------------------------------------*/
public class NsCollaboUtils
{
	/** アドオンストアの Anytime サービスのページ (ストアのホストは LbInAppPurchaseUtils と同じ) */
	private static final String ADDON_STORE_ANYTIME_SERVICE_URL = "https://store.example/store/AddOn?service=anytime";

	/**
	 * Anytime サービスを買えるアドオンストアのページをブラウザで開く
	 */
	public static void jumpAddOnStoreToAnytimeService()
	{
		// Prefer the foreground activity so the browser opens on top of the current screen; fall
		// back to the application context when no activity is current.
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		Context context = (activity != null) ? activity : CmUtils.getApplicationContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ADDON_STORE_ANYTIME_SERVICE_URL));
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, so the
		// flag is added only on the application-context path.
		if (activity == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// If no app handles ACTION_VIEW for the URL, the error is logged and swallowed, so the
		// caller gets no signal that nothing opened.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			CmLog.error(e, "NsCollaboUtils.jumpAddOnStoreToAnytimeService: no browser");
		}
	}

	/**
	 * キャビネットユーザーの登録が要ることを知らせる
	 * @param	p_messageId	何のために要るかのメッセージ
	 */
	public static void showCabinetUserRegistrationMessage(int p_messageId)
	{
		CmUtils.confirmDialog(p_messageId, R.string.app_name, null);
	}

	/**
	 * 出席者(プレゼンター/スピーカー/ビジター)の配列を、
	 * JSON配列の中身 ({...},{...}) の文字列にする
	 */
	public static String createRoleParamString(List<Map<String, Object>> p_members)
	{
		// The result has no enclosing brackets, so callers wrap it in [ ] themselves; a null or
		// empty list yields "". Example: members {a:1} and {b:2} give {"a":1},{"b":2}.
		StringBuilder sb = new StringBuilder();
		if (p_members != null) {
			for (Map<String, Object> member : p_members) {
				// A comma goes before every element but the first, detected by the builder already
				// holding text; this works because a serialized object is never empty.
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(new JSONObject(member).toString());
			}
		}
		return sb.toString();
	}
}
