/*
 * Reuses the history tab's icon, title and close mark as one row of a menu, turning the tab's
 * select and delete callbacks into menu callbacks that carry the row's history item.
 * setMenuItemInfo attaches the item and the receiver; until it is called, taps do nothing.
 */
package com.zenvitec.ui;

import android.content.Context;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.nt.NtMRUDocList;

/**
 * 履歴バーの「その他」メニューの一行 (タブに入りきらない履歴)。見た目と操作は HistoryTab と同じで、
 * タップと閉じるボタンを HistoryMenuEventHandler に渡す。
 */
public class HistoryMenuItemView extends HistoryTab implements HistoryTab.IHistoryTabEventHandler {

	/** メニューの行の操作の受け手 */
	public interface HistoryMenuEventHandler {
		void onMenuItemSelect(NtMRUDocList.Item item);
		void onMenuItemDelete(NtMRUDocList.Item item);
	}

	private HistoryMenuEventHandler _menuHandler = null;

	public HistoryMenuItemView(Context context) {
		super(context);
		setMinimumHeight((int)CmUtils.dipToPx(44));
		// The row is its own tab handler, so the click listeners it inherits end up in selectMe
		// and deleteMe below.
		setHistoryTabEventListener(this);
	}

	public void setMenuItemInfo(NtMRUDocList.Item item, HistoryMenuEventHandler handler) {
		setClientData(item);
		_menuHandler = handler;
	}

	@Override
	public void selectMe(Object itsme) {
		if (_menuHandler != null) {
			// The itsme argument is not used. The item is the client data stored by
			// setMenuItemInfo, and the cast throws if other data was set there.
			_menuHandler.onMenuItemSelect((NtMRUDocList.Item)getClientData());
		}
	}

	@Override
	public void deleteMe(Object itsme) {
		if (_menuHandler != null) {
			_menuHandler.onMenuItemDelete((NtMRUDocList.Item)getClientData());
		}
	}
}
