/*
 * Base fragment for the app's dialogs. Subclasses set mViewId and mTitleId before calling
 * onCreateDialog, which builds a header with cancel, title and done above the inflated content.
 * Done and Cancel record mDone and dismiss, and onDismiss removes the dialog from the static
 * sShown list and passes the tag, the arguments and mDone to the listener. onStart adds the dialog
 * to sShown, so Exists and dismissAllDialogs see only dialogs that have started and not yet been
 * dismissed.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;

/**
 * アプリのダイアログの基底。
 * 見出し行 (取消・表題・完了) の下に mViewId のレイアウトを置く。
 * 完了で onDone、取消で onCancel が呼ばれ、閉じると OnClosedListener に知らせる。
 * 表示中のダイアログは Exists / dismissAllDialogs で扱える。
 */
public class UiDialog extends DialogFragment {

	/** ダイアログが閉じたとき: tag は表示時のタグ、params はダイアログの引数、isdone は完了で閉じたか */
	public interface OnClosedListener {
		void onDialogClosed(String tag, Bundle params, boolean isdone);
	}

	/**
	 * This list is shared by all dialogs. A dialog enters it in onStart and leaves it in
	 * onDismiss.
	 */
	private static final ArrayList<UiDialog> sShown = new ArrayList<UiDialog>();

	protected int mTitleId = 0;
	protected int mViewId = 0;
	private boolean mModal = false;
	/**
	 * Stays false unless onDone runs, so closing with the back key, an outside tap or
	 * dismissAllDialogs is reported as not done.
	 */
	private boolean mDone = false;
	private OnClosedListener mOnClosedListener;
	/**
	 * Kept from onCreateDialog so that restoreInstanceStateIfAvailable can use it later.
	 */
	private Bundle mSavedState;

	/** 表示中の UiDialog があるか */
	public static boolean Exists() {
		return !sShown.isEmpty();
	}

	/** 表示中の UiDialog をすべて閉じる (取消扱い) */
	public static void dismissAllDialogs() {
		// A copy is iterated because dismissing leads to onDismiss removing entries from sShown.
		for (UiDialog dlg : new ArrayList<UiDialog>(sShown)) {
			dlg.dismissAllowingStateLoss();
		}
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	/** モーダルなら外側のタップや戻るキーでは閉じない */
	public void setModal(boolean modal) {
		// mModal is read only when the dialog is built, so calling this afterwards changes only
		// the fragment's cancelable flag.
		mModal = modal;
		setCancelable(!modal);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mSavedState = savedInstanceState;
		Dialog dlg = new Dialog(getActivity(), R.style.UiAlertDialogTheme);
		dlg.setCanceledOnTouchOutside(!mModal);

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundResource(R.drawable.ui_dialog_bg);

		LinearLayout header = new LinearLayout(getActivity());
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setBackgroundResource(R.drawable.ui_dialog_header_bg);
		UiButton cancel = new UiButton(getActivity());
		cancel.setId(R.id.ui_dialog_cancel);
		cancel.setText(R.string.UiDialog_Cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel(v);
			}
		});
		TextView title = new TextView(getActivity());
		title.setId(R.id.ui_dialog_title);
		// A title id of 0 leaves the title empty.
		if (mTitleId != 0) {
			title.setText(mTitleId);
		}
		title.setGravity(Gravity.CENTER);
		title.setTextAppearance(android.R.style.TextAppearance_Medium);
		UiButton done = new UiButton(getActivity());
		done.setId(R.id.ui_dialog_done);
		done.setText(R.string.UiDialog_Done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone(v);
			}
		});
		header.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 makes the title fill the space between the two buttons.
		header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		header.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(header);

		if (mViewId != 0) {
			// The content is inflated with root as the parent so its layout parameters apply, but
			// it is not attached until it is added below the header.
			View content = LayoutInflater.from(getActivity()).inflate(mViewId, root, false);
			root.addView(content);
		}
		dlg.setContentView(root);
		return dlg;
	}

	/** 画面回転等で保存された入力状態があれば dlg に戻す */
	public void restoreInstanceStateIfAvailable(Dialog dlg) {
		if (mSavedState != null) {
			Bundle state = mSavedState.getBundle("android:savedDialogState");
			if (state != null) {
				dlg.onRestoreInstanceState(state);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs every time the host comes back to the foreground, and the contains check
		// keeps the dialog from being added twice.
		if (!sShown.contains(this)) {
			sShown.add(this);
		}
	}

	/** 完了ボタン: 完了として閉じる */
	public void onDone(View view) {
		mDone = true;
		// Allowing state loss lets a click close the dialog even after the activity has saved its
		// state.
		dismissAllowingStateLoss();
	}

	/** 取消ボタン: 取消として閉じる */
	public void onCancel(View view) {
		mDone = false;
		dismissAllowingStateLoss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// remove returns false on a second dismiss and for a dialog that never started, so the
		// listener is called at most once per showing.
		if (sShown.remove(this) && mOnClosedListener != null) {
			mOnClosedListener.onDialogClosed(getTag(), getArguments(), mDone);
		}
	}
}
