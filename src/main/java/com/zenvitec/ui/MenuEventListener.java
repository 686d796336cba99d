package com.zenvitec.ui;

import android.view.View;

/**
 * メニュー項目が選ばれたときに呼ばれる。
 * command は項目のコマンド (PopupCommand, NtCommand 等)、options は項目に添えた引数。
 */
public interface MenuEventListener {
	/**
	 * command and options differ in type from item to item.
	 */
	void onSelect(View view, Object command, Object options);
}
