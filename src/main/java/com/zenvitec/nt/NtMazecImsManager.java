package com.zenvitec.nt;

import android.app.Activity;
import android.content.Context;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.un.text.UnTextUnit;

/**
 * 手書き入力のキーボード (mazec) とのつなぎ。mazec が端末の入力方法に選ばれているときに使う
 * (ほかのときはシステムのキーボードがそのまま入力を受ける)。
 * ソフトキーボードの出し入れとキーは、編集中のテキストユニットの入力ビューに向ける。
 */
public class NtMazecImsManager {
	private static final NtMazecImsManager _instance = new NtMazecImsManager();

	private Activity _editor = null;

	private NtMazecImsManager() {
	}

	public static NtMazecImsManager getInstance() {
		return _instance;
	}

	/** 端末の今の入力方法が mazec なら true */
	public static boolean isUseMazec() {
		Context context = CmUtils.getApplicationContext();
		String ime = (context != null) ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD) : null;
		return ime != null && ime.toLowerCase(java.util.Locale.US).contains("mazec");
	}

	/** 入力方法の選択 (キーボードと mazec の切り替え) を出す */
	public static void toggleImeAndMazec() {
		InputMethodManager imm = imm();
		if (imm != null) {
			imm.showInputMethodPicker();
		}
	}

	public void onCreateEditorActivity(Activity editor) {
		_editor = editor;
	}

	public void onDestroyEditorActivity(Activity editor) {
		if (_editor == editor) {
			_editor = null;
		}
	}

	/** エディタ画面を本当に閉じる前: 編集中のテキストを確定する */
	public void onNAEditorActivityExecDestory() {
		UnTextUnit unit = UnTextUnit.getFocusedTextUnit();
		if (unit != null) {
			unit.endEditing();
		}
	}

	public void showSoftInput(int flags, ResultReceiver receiver) {
		View view = target();
		InputMethodManager imm = imm();
		if (view != null && imm != null) {
			imm.showSoftInput(view, flags, receiver);
		}
	}

	public void hideSoftInput(int flags, ResultReceiver receiver) {
		View view = target();
		InputMethodManager imm = imm();
		if (view != null && imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), flags, receiver);
		}
	}

	@SuppressWarnings("deprecation")
	public void toggleSoftInput(int showFlags, int hideFlags) {
		InputMethodManager imm = imm();
		if (imm != null) {
			imm.toggleSoftInput(showFlags, hideFlags);
		}
	}

	/** キーを編集中のテキストユニットに渡す。受けたら true */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		UnTextUnit unit = UnTextUnit.getFocusedTextUnit();
		return unit != null && unit.getViewForSoftInput().dispatchKeyEvent(event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		UnTextUnit unit = UnTextUnit.getFocusedTextUnit();
		return unit != null && unit.getViewForSoftInput().dispatchKeyEvent(event);
	}

	/** キーボードの相手: 編集中のテキストユニットの入力ビュー、無ければエディタ画面のフォーカス */
	private View target() {
		UnTextUnit unit = UnTextUnit.getFocusedTextUnit();
		if (unit != null) {
			return unit.getViewForSoftInput();
		}
		Activity editor = _editor;
		return (editor != null) ? editor.getCurrentFocus() : null;
	}

	private static InputMethodManager imm() {
		Context context = CmUtils.getApplicationContext();
		return (context != null) ? (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE) : null;
	}
}
