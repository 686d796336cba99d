package com.zenvitec.cm;

import android.content.DialogInterface;

/**
 * CmUtils のダイアログを表示する UI 側の実装。どのスレッドから呼んでもよい。
 * title が null ならタイトルなし。
 */
public interface ICmUIProvider {
	/** OK ボタンだけのダイアログ。listener は OK で呼ぶ (null 可) */
	public void confirmDialog(String message, String title, DialogInterface.OnClickListener listener);

	/** はい/いいえ。listener ははいで呼び、notifyNo が true ならいいえでも呼ぶ */
	public void yesNoDialog(String message, String title, DialogInterface.OnClickListener listener, boolean notifyNo);

	/** 2つのボタンから選ぶ。listener はどちらでも呼ぶ (which は BUTTON_POSITIVE / BUTTON_NEGATIVE) */
	public void selectDialog(String message, String title, String positiveLabel, String negativeLabel,
			DialogInterface.OnClickListener listener, boolean cancelable);

	/** OK ボタンだけのダイアログを出し、閉じられるまで待つ (UIスレッド以外から呼ぶ) */
	public void modalConfirmDialog(String message, String title);
}
