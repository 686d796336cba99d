/*
 * Debug dialog that chooses, for each ServerType, between the built-in host and a typed host, by
 * setting or clearing a system property. onCreateDialog reads the property to preselect the radio
 * choice and the host text. onDone writes the property back and, for the cloud REST host, also
 * updates CsCloudServiceContext.
 */
package com.zenvitec.ui.library.develop;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * (デバッグ) 接続先のサーバーを選ぶ: コードのホストのままか、入れたホスト (例 http://127.0.0.1:8766/) か。
 * 各サーバーの接続先を決める設定 (システムプロパティ) を書き換える。
 * ロビーと EditIt は同じ設定 (NsCollaboURLConnection.SERVER_PROPERTY) を使う。
 */
public class StoreServerSelectDialog extends UiDialog {

	public enum ServerType {
		FOR_DC_SERVER,
		FOR_STORE_SERVER,
		FOR_LOBBY_SERVER,
		FOR_EDITIT_SERVER
	}

	/** ストア (ライブラリのダウンロード) サーバーの接続先の設定 */
	public static final String STORE_SERVER_PROPERTY = "noteanytime.storeServer";

	private ServerType _type = ServerType.FOR_DC_SERVER;
	private UiRadioGroup _choice;
	private EditText _host;

	public StoreServerSelectDialog() {
	}

	public StoreServerSelectDialog(ServerType type) {
		_type = type;
	}

	/** この種類のサーバーの接続先を決める設定の名前 */
	static String propertyOf(ServerType type) {
		// FOR_LOBBY_SERVER and FOR_EDITIT_SERVER both fall through to the default, so they read
		// and write the same property.
		switch (type) {
		case FOR_DC_SERVER:
			return CsCloudServiceContext.REST_HOST_PROPERTY;
		case FOR_STORE_SERVER:
			return STORE_SERVER_PROPERTY;
		default:
			return NsCollaboURLConnection.SERVER_PROPERTY;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_server_select;
		mTitleId = R.string.ServerSelect_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		((TextView)dlg.findViewById(R.id.server_select_type)).setText(_type.name());
		_choice = (UiRadioGroup)dlg.findViewById(R.id.server_select_choice);
		_host = (EditText)dlg.findViewById(R.id.server_select_host);
		String current = System.getProperty(propertyOf(_type));
		// A non-empty property selects the second choice and puts its value in the field.
		// Otherwise the first choice is selected, and the field holds a prefilled prefix but is
		// disabled.
		boolean other = (current != null && current.length() > 0);
		_choice.setCurrentButtonIndex(other ? 1 : 0);
		_host.setText(other ? current : "http://127.0.0.1:");
		_host.setEnabled(other);
		_choice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				_host.setEnabled(_choice.getCurrentButtonIndex() == 1);
			}
		});
		return dlg;
	}

	@Override
	public void onDone(View view) {
		String host = _host.getText().toString().trim();
		// The typed host counts only when the second choice is selected and the trimmed text is
		// not empty; an empty field clears the property. A trailing slash is added, so
		// example:8766 becomes example:8766/.
		boolean other = (_choice.getCurrentButtonIndex() == 1 && host.length() > 0);
		if (other && !host.endsWith("/")) {
			host = host + "/";
		}
		String property = propertyOf(_type);
		if (other) {
			System.setProperty(property, host);
		} else {
			System.clearProperty(property);
		}
		// クラウドの接続先は読み込み済みなので直接も変える
		if (_type == ServerType.FOR_DC_SERVER) {
			CsCloudServiceContext.getInstance().setRestHost(other ? host : null);
		}
		super.onDone(view);
	}
}
