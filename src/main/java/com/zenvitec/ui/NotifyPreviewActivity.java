/*
 * Shows a notice in a WebView. The intent names a system-info key, whose stored string is loaded
 * as the page URL, and it may name a title resource. When the key is missing or maps to an empty
 * or null string, the empty-state view is shown instead. The activity registers with the
 * current-activity tracker on create and unregisters on destroy, so dialogs can target it while it
 * exists.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;

/**
 * お知らせを1画面で見せる。Intent: Key_DicKey お知らせの URL を引くシステム情報のキー、
 * Key_TitleResourceKey 見出しの文字列 (0 以下なら見出しなし)。
 */
public class NotifyPreviewActivity extends Activity {

	public static String Key_DicKey = "dicKey";
	public static String Key_TitleResourceKey = "titleResourceKey";

	private WebView _web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiCurrentActivityManager.getInstance().registerActivity(this);
		setContentView(R.layout.activity_notify_preview);

		// The default of -1 and the check below mean that a missing or non-positive id leaves the
		// layout's own title text unchanged.
		int titleId = getIntent().getIntExtra(Key_TitleResourceKey, -1);
		TextView title = (TextView)findViewById(R.id.notify_preview_title);
		if (titleId > 0) {
			title.setText(titleId);
		}
		findViewById(R.id.notify_preview_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		_web = (WebView)findViewById(R.id.notify_preview_view);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		_web.setWebViewClient(new WebViewClient());
		String dicKey = getIntent().getStringExtra(Key_DicKey);
		String url = (dicKey != null) ? NtSysInfoManager.GetStringData(dicKey) : null;
		if (url != null && url.length() > 0) {
			_web.loadUrl(url);
		} else {
			((TextView)findViewById(R.id.notify_preview_empty)).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
		// The WebView is destroyed here so that it releases its resources together with the
		// activity.
		_web.destroy();
		super.onDestroy();
	}
}
