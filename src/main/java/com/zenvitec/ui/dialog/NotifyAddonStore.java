/*
 * Notice dialog with a single close button whose message depends on whether the build uses the
 * add-on store.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.library.LibraryConstants;

/**
 * アドオンストアのお知らせ。ストアを使うビルドではライブラリから開くよう案内し、
 * 使わないビルド (LibraryConstants.useStore が false) ではストアが開けないことを知らせる。
 */
public class NotifyAddonStore extends UiDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_notify_addonstore;
		mTitleId = R.string.AddonStore_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// INVISIBLE rather than GONE hides cancel while it keeps its space in the layout.
		dlg.findViewById(R.id.ui_dialog_cancel).setVisibility(View.INVISIBLE);
		((TextView)dlg.findViewById(R.id.ui_dialog_done)).setText(R.string.Preview_Close);
		((TextView)dlg.findViewById(R.id.addonstore_message)).setText(
				LibraryConstants.getInstance().useStore() ? R.string.AddonStore_Msg_Library : R.string.AddonStore_Msg_NotAvailable);
		return dlg;
	}
}
