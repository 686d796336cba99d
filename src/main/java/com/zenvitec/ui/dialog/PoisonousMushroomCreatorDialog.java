package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;

import java.util.HashMap;

/**
 * (デバッグ) .atdoc に埋め込む設定を選んで書き出す。設定の名前はコードが使う符号のまま見せる。
 * 完了で CMD_EXPORT_POISONOUS_MUSHROOM_EXEC を送る (ExtData "PoisonousMushroom": 符号 → 値)。
 */
public class PoisonousMushroomCreatorDialog extends UiDialog {

	/** コードにある符号 */
	static final String[] CODES = { "PMVLOGMR" };

	private Dialog _dlg;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_poisonous_mushroom;
		mTitleId = R.string.PoisonousMushroom_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		_dlg = dlg;
		LinearLayout list = (LinearLayout)dlg.findViewById(R.id.mushroom_codes);
		for (String code : CODES) {
			CheckBox box = new CheckBox(getActivity());
			box.setText(code);
			box.setTextColor(0xFF212121);
			list.addView(box);
		}
		return dlg;
	}

	@Override
	public void onDone(View view) {
		HashMap<String, String> mushroom = new HashMap<String, String>();
		LinearLayout list = (LinearLayout)_dlg.findViewById(R.id.mushroom_codes);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((CheckBox)list.getChildAt(i)).isChecked()) {
				mushroom.put(CODES[i], "1");
			}
		}
		// 一覧にない符号: "符号" または "符号=値"
		String other = ((EditText)_dlg.findViewById(R.id.mushroom_other)).getText().toString().trim();
		if (other.length() > 0) {
			int eq = other.indexOf('=');
			if (eq > 0) {
				mushroom.put(other.substring(0, eq).trim(), other.substring(eq + 1).trim());
			} else {
				mushroom.put(other, "1");
			}
		}
		super.onDone(view);
		CmContext context = new CmContext();
		context.setExtData("PoisonousMushroom", mushroom);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_EXPORT_POISONOUS_MUSHROOM_EXEC, context);
	}
}
