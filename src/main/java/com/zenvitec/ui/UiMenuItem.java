/*
 * A plain data holder for one menu entry, whose kind depends on which constructor filled it. The
 * command is kept as Object so that both PopupCommand and NtCommand fit, and get_command returns
 * only the NtCommand case. A non-null menu list marks a submenu, a non-null view marks a custom
 * entry, and MenuKind marks the special rows. Nothing here stops several of these from being set
 * at once.
 */
package com.zenvitec.ui;

import android.view.View;

import com.zenvitec.nt.NtCommand;

import java.util.ArrayList;

/**
 * CustomMenuView に並べるメニュー項目。
 * 通常項目 (コマンド + 引数 + 表題 + アイコン)、サブメニュー、独自ビューを持つ項目、
 * 特別な行 (MenuKind) のいずれか。
 */
public class UiMenuItem {

	/** 特別な行の種類 */
	public enum MenuKind {
		NORMAL,
		TOOLS,			// メインメニュー先頭のツールパレット
		F_TOOLS,		// 全画面時のツールパレット
		F_MODES,		// 全画面時のモード切替
		UNDO_REDO_COMB,	// 元に戻す／やり直し (選んでも閉じない)
		VERSION_INFO,	// バージョン表示行
	}

	/**
	 * The default is NORMAL, so only the MenuKind constructor or set_kind make special rows.
	 */
	private MenuKind _kind = MenuKind.NORMAL;
	private Object _command;
	private Object _param;
	/**
	 * No constructor sets the literal caption, so it stays null unless set_caption is called,
	 * while the constructors fill only the resource id.
	 */
	private String _caption;
	private int _captionid;
	/**
	 * Icon resource ids, which are 0 when a constructor is not given icons.
	 */
	private int _NormalIcon_resid;
	private int _PushIcon_resid;
	private ArrayList<UiMenuItem> _menus;
	private View _view;

	public UiMenuItem() {
	}

	public UiMenuItem(MenuKind kind) {
		_kind = kind;
	}

	public UiMenuItem(PopupCommand command, Object param, int captionid) {
		// Passes 0 for both icons.
		this(command, param, captionid, 0, 0);
	}

	public UiMenuItem(PopupCommand command, Object param, int captionid, int normalIcon, int pushIcon) {
		_command = command;
		_param = param;
		_captionid = captionid;
		_NormalIcon_resid = normalIcon;
		_PushIcon_resid = pushIcon;
	}

	/** サブメニュー */
	public UiMenuItem(ArrayList<UiMenuItem> menus, int captionid, int normalIcon, int pushIcon) {
		_menus = menus;
		_captionid = captionid;
		_NormalIcon_resid = normalIcon;
		_PushIcon_resid = pushIcon;
	}

	/** 独自ビューの項目 (選択はビュー自身が扱う) */
	public UiMenuItem(Object command, Object param, View view) {
		_command = command;
		_param = param;
		_view = view;
	}

	public MenuKind get_kind() { return _kind; }
	public void set_kind(MenuKind kind) { _kind = kind; }

	public Object get_commandObject() { return _command; }
	/** NtCommand の項目ならそれを、そうでなければ null を返す */
	public NtCommand get_command() {
		return (_command instanceof NtCommand) ? (NtCommand)_command : null;
	}
	public void set_command(PopupCommand command) { _command = command; }
	public void set_command(NtCommand command) { _command = command; }

	public Object get_param() { return _param; }

	public String get_caption() { return _caption; }
	public void set_caption(String caption) { _caption = caption; }
	public int get_captionid() { return _captionid; }
	public void set_captionid(int captionid) { _captionid = captionid; }

	public int get_NormalIcon_resid() { return _NormalIcon_resid; }
	public void set_NormalIcon_resid(int resid) { _NormalIcon_resid = resid; }
	public int get_PushIcon_resid() { return _PushIcon_resid; }
	public void set_PushIcon_resid(int resid) { _PushIcon_resid = resid; }

	/**
	 * True for any non-null list, even an empty one. A null list passed to the submenu constructor
	 * leaves a plain entry.
	 */
	public boolean is_haveSubMenu() { return _menus != null; }
	public ArrayList<UiMenuItem> get_menus() { return _menus; }

	public View get_view() { return _view; }
}
