/*
 * Shows a web view with an address field, lets the user browse, and on capture draws the visible
 * part of the page into a PNG stored in the static capturedBlob before finishing. The result
 * intent carries the current page URL. It also echoes back any unitId extra, so the caller can
 * match the capture to the unit it asked about. The page URL is kept in the saved state across
 * recreation and takes priority over the intent's starting URL.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;

/**
 * Web ページを開いて、見えている部分を画像にしてノートに取り込む。
 * Intent: "url" 最初に開く URL、"unitId" 更新する Web ユニット (新しく置くときはなし)。
 * 取り込むと capturedBlob に画像 (PNG) を入れ、結果 (RESULT_OK) の "url" に今の URL、"unitId" をそのまま返す。
 */
public class WebPageActivity extends Activity {

	/** 取り込んだ画像 (受け取る側が読む。開く前に null にする) */
	public static Blob capturedBlob;

	private WebView _web;
	private EditText _address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy; both must stay so the manager does not keep a
		// finished activity.
		UiCurrentActivityManager.getInstance().registerActivity(this);
		setContentView(R.layout.activity_webpage);
		_web = (WebView)findViewById(R.id.webpage_view);
		_address = (EditText)findViewById(R.id.webpage_address);
		_web.getSettings().setJavaScriptEnabled(true);
		// Keeps the address field matching the page actually loaded, including pages reached by
		// following links.
		_web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				_address.setText(url);
			}
		});
		_address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts either the keyboard's Go action or a hardware Enter key-down. Returning
				// true consumes the event so the field does not also handle it.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					open(v.getText().toString());
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.webpage_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.webpage_capture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				capture();
			}
		});

		// After recreation the last page URL wins over the intent extra. With neither, the page
		// stays blank until the user types an address.
		String url = (savedInstanceState != null) ? savedInstanceState.getString("url") : getIntent().getStringExtra("url");
		if (url != null) {
			open(url);
		}
	}

	// スキームがなければ http を付けて開く
	void open(String url) {
		String u = url.trim();
		if (u.length() == 0) {
			return;
		}
		if (!u.contains("://")) {
			u = "http://" + u;
		}
		_address.setText(u);
		_web.loadUrl(u);
	}

	// 見えている部分を画像にして返す
	void capture() {
		// Clamped to 1 so a web view not yet laid out, with size 0, still gives
		// Bitmap.createBitmap a valid size.
		int w = Math.max(1, _web.getWidth());
		int h = Math.max(1, _web.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Filled white first so transparent areas of the page come out white in the PNG.
		canvas.drawColor(Color.WHITE);
		_web.draw(canvas);
		capturedBlob = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.PNG, 100);
		// The bitmap is recycled right after encoding and is not used afterwards.
		bitmap.recycle();
		// If encoding fails, capturedBlob stays null and the caller receives a cancel.
		if (capturedBlob == null) {
			CmLog.error("WebPageActivity: capture failed");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Prefers the web view's URL and falls back to the typed address when no page has loaded.
		String url = (_web.getUrl() != null) ? _web.getUrl() : _address.getText().toString();
		Intent data = new Intent();
		data.putExtra("url", url);
		if (getIntent().getStringExtra("unitId") != null) {
			data.putExtra("unitId", getIntent().getStringExtra("unitId"));
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// 戻るはページの履歴から。なければ取消
		if (_web.canGoBack()) {
			_web.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// getUrl may be null here, and onCreate then treats the activity as having no URL to
		// reopen.
		outState.putString("url", _web.getUrl());
	}

	@Override
	protected void onDestroy() {
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
		_web.destroy();
		super.onDestroy();
	}
}
