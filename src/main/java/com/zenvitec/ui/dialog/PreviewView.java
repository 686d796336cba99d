/*
 * Shows a web page inside a dialog, from a URL and title set by the caller. The URL, title and
 * header-button flag are saved in onSaveInstanceState and read back in onCreate, so a recreated
 * dialog shows the same page. onCreateDialog hides the cancel button, turns done into a close
 * button shown only when the header flag is set, and loads the URL into the WebView.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

/**
 * Web ページ (お知らせ、法的表示、サポートなど) をアプリ内で見せるダイアログ。
 * setHeaderButton(true) なら見出しに「閉じる」を出す。出さないときは戻るキーか外側のタップで閉じる。
 */
public class PreviewView extends UiDialog {

	private static final String STATE_URL = "PreviewView.url";
	private static final String STATE_TITLE = "PreviewView.title";
	private static final String STATE_HEADER = "PreviewView.header";

	private String mUrl;
	private boolean mHeaderButton = false;

	public void setHeaderButton(boolean show) {
		mHeaderButton = show;
	}

	/**
	 * Takes effect when the dialog is next created and survives recreation through the saved
	 * state.
	 */
	public void setTitle(int titleId) {
		mTitleId = titleId;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the values set by the caller are gone, so they are read back from the
		// saved state.
		if (savedInstanceState != null) {
			mUrl = savedInstanceState.getString(STATE_URL);
			mTitleId = savedInstanceState.getInt(STATE_TITLE);
			mHeaderButton = savedInstanceState.getBoolean(STATE_HEADER);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_preview;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// 取り消すものはないので取消は出さず、完了を「閉じる」にする
		dlg.findViewById(R.id.ui_dialog_cancel).setVisibility(View.INVISIBLE);
		TextView close = (TextView)dlg.findViewById(R.id.ui_dialog_done);
		close.setText(R.string.Preview_Close);
		// Hidden rather than removed, so it keeps its place in the header.
		close.setVisibility(mHeaderButton ? View.VISIBLE : View.INVISIBLE);

		WebView web = (WebView)dlg.findViewById(R.id.preview_webview);
		// リンク先も同じ画面で開く
		web.setWebViewClient(new WebViewClient());
		web.getSettings().setJavaScriptEnabled(true);
		// A null or empty URL leaves the page blank.
		if (mUrl != null && mUrl.length() > 0) {
			web.loadUrl(mUrl);
		}
		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_URL, mUrl);
		outState.putInt(STATE_TITLE, mTitleId);
		outState.putBoolean(STATE_HEADER, mHeaderButton);
	}
}
