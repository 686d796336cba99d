/*
 * A fragment that builds its strip in code, with no layout resource. A trial label fills the width
 * and an end button sits beside it. The end button asks the current editor to close its document,
 * and with no editor the tap does nothing. The strip carries FrameLayout parameters that pin it to
 * the bottom, 48 dp up, which take effect when its container is a FrameLayout.
 */
package com.zenvitec.ui;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;

/**
 * お試し (トライアル) 中に編集画面の下の縁に出す帯: 「お試し中」と「お試しを終える」。
 * 終えるボタンはノートを閉じる (エディタがお試しを終えるか尋ねる)。
 */
public class TrialModeBar extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout bar = new LinearLayout(inflater.getContext());
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		// An alpha of F0 makes the fill nearly opaque.
		bar.setBackgroundColor(0xF0E65100);
		int pad = (int)CmUtils.dipToPx(8);
		// The vertical padding is half the horizontal padding: 4 dp against 8 dp.
		bar.setPadding(pad, pad / 2, pad, pad / 2);

		TextView label = new TextView(inflater.getContext());
		label.setText(R.string.Trial_Mode_Bar);
		label.setTextColor(Color.WHITE);
		// Width 0 with weight 1 gives the label all the room the button does not take.
		bar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		Button end = new Button(inflater.getContext());
		end.setText(R.string.Trial_Mode_End);
		end.setAllCaps(false);
		end.setTextColor(Color.WHITE);
		end.setBackgroundResource(R.drawable.editor_btn_bg);
		end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				INtEditor editor = NtEditorWindowController.editorDelegate();
				if (editor != null) {
					editor.closeDocument();
				}
			}
		});
		// The button's height is fixed at 36 dp, whatever height its text would need.
		bar.addView(end, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)CmUtils.dipToPx(36)));

		// 下のバーの上に置く
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		lp.bottomMargin = (int)CmUtils.dipToPx(48);
		bar.setLayoutParams(lp);
		return bar;
	}
}
