/*
 * Builds one label and one text field per code in PmCentre.MUSHROOMS, each field starting from
 * that code's current value. The fields are kept in a list in the same order as the codes. onDone
 * pairs each code with its trimmed field text in a new context, closes the dialog and sends the
 * export command with that context.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.pm.PmCentre;

import java.util.ArrayList;
import java.util.List;

/**
 * (デバッグ) .atdoc に埋め込む設定 (きのこ) を選んで書き出す。名前はコードの符号 (PmCentre.MUSHROOMS) のまま見せ、
 * 値を入れたものを埋め込む (適用中のものは今の値から始め、空にすると外す)。
 * 完了で CMD_EXPORT_POISONOUS_MUSHROOM_EXEC を送る (ExtData: 符号 → 値)。
 */
public class PoisonousMushroomCreatorDialog extends UiDialog {

	/**
	 * One field per code, in the same order as PmCentre.MUSHROOMS; onDone pairs them by index.
	 */
	private final List<EditText> _values = new ArrayList<EditText>();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_poisonous_mushroom;
		mTitleId = R.string.PoisonousMushroom_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		LinearLayout list = (LinearLayout)dlg.findViewById(R.id.mushroom_codes);
		// Cleared because the dialog can be created again, which would otherwise leave fields from
		// the earlier view in the list.
		_values.clear();
		for (String code : PmCentre.MUSHROOMS) {
			TextView label = new TextView(getActivity());
			label.setText(code);
			label.setTextColor(0xFF212121);
			list.addView(label);
			EditText value = new EditText(getActivity());
			value.setSingleLine(true);
			value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			value.setHint(R.string.PoisonousMushroom_Value);
			String current = PmCentre.getValue(code);
			// A code with no current value starts empty.
			value.setText(current != null ? current : "");
			list.addView(value);
			_values.add(value);
		}
		return dlg;
	}

	@Override
	public void onDone(View view) {
		CmContext context = new CmContext();
		for (int i = 0; i < _values.size(); i++) {
			// Every code is sent, even when its value is empty, with surrounding spaces trimmed.
			context.setExtData(PmCentre.MUSHROOMS.get(i), _values.get(i).getText().toString().trim());
		}
		super.onDone(view);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_EXPORT_POISONOUS_MUSHROOM_EXEC, context);
	}
}
