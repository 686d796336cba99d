/*
 * Shows the contact form page in the preview dialog; the title, header button and URL string
 * resource are set before the base class builds the dialog.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.zenvitec.noteanytime.R;

/**
 * お問い合わせ (日本語環境ではアプリ内で開く)。お問い合わせフォームのページを見せる。
 * 他の言語では呼び出し側が同じ URL (ContactUs_URL) を外部のブラウザで開く。
 */
public class ContactUs extends PreviewView {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setTitle(R.string.ContactUs_Title);
		setHeaderButton(true);
		setUrl(getActivity().getString(R.string.ContactUs_URL));
		return super.onCreateDialog(savedInstanceState);
	}
}
