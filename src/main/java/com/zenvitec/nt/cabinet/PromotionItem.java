/*
 * Decides, from the count of new notes, when a promotion is due, and shows its page in a dialog. A
 * promotion is not due before firstCount, is then due again every interval notes, and is never due
 * after the user picks "no more". The page URL comes from sysinfo under the item's key. If the URL
 * is empty or missing, nothing is shown.
 */
package com.zenvitec.nt.cabinet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;

/**
 * プロモーション 1 件。
 * 新規ノート数 (NewDocumentCount) が firstCount に達したとき、その後は interval ごとに表示対象になる。
 * 表示するページの URL は sysinfo (NtSysInfoManager) から取る。「今後表示しない」で noMoreKey が立つ。
 */
public class PromotionItem {
	private final String _noMoreKey;
	private final String _urlDicKey;
	private final int _firstCount;
	private final int _interval;
	private final int _priority;

	public PromotionItem(String noMoreKey, String urlDicKey, int firstCount, int interval, int priority) {
		_noMoreKey = noMoreKey;
		_urlDicKey = urlDicKey;
		_firstCount = firstCount;
		_interval = interval;
		_priority = priority;
	}

	public int promotionPriority() {
		return _priority;
	}

	/**
	 * 現在のカウントまでで最後に表示時期になったカウントを返す。
	 * それが前回表示したカウント以下、または「今後表示しない」なら -1。
	 */
	public int shouldPerformPromotionOnCurrentCount(int currentCount, int lastPromotionCount) {
		// Below the first count, or once the no-more flag is set, there is no due count.
		if (currentCount < _firstCount || NtUserDefaults.getInstance().getBoolValue(_noMoreKey, false)) {
			return -1;
		}
		// Integer division rounds down to the last due point. For example, with firstCount 10,
		// interval 5 and currentCount 23, due is 10 + 13/5*5 = 20. If lastPromotionCount is 15 the
		// result is 20; if it is already 20 the result is -1.
		int due = _firstCount + (currentCount - _firstCount) / _interval * _interval;
		return (due > lastPromotionCount) ? due : -1;
	}

	/**
	 * プロモーションのダイアログを出す。sysinfo にページの URL が無ければ出さずに false。
	 * @param threshold 呼び出し側は常に 0.0
	 */
	public boolean performPromotion(double threshold, Activity activity) {
		String url = NtSysInfoManager.GetStringData(_urlDicKey);
		// Without a URL there is nothing to show, so the caller learns that nothing was performed.
		if (url == null || url.length() == 0) {
			return false;
		}
		// The URL and key go into fragment arguments, so a dialog recreated by the fragment
		// manager still has them.
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("noMoreKey", _noMoreKey);
		PromotionDialog dialog = new PromotionDialog();
		dialog.setArguments(args);
		dialog.show(activity.getFragmentManager(), "PromotionDialog");
		return true;
	}

	/** プロモーションページを表示するダイアログ */
	public static class PromotionDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String noMoreKey = getArguments().getString("noMoreKey");
			WebView web = new WebView(getActivity());
			web.loadUrl(getArguments().getString("url"));
			return new AlertDialog.Builder(getActivity())
				.setView(web)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.Promotion_Button_NoMore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This sets the key that shouldPerformPromotionOnCurrentCount checks, so
						// the promotion is never shown again.
						NtUserDefaults.getInstance().setValue(noMoreKey, true);
					}
				})
				.create();
		}
	}
}
