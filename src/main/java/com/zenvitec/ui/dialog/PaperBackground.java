package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.zenvitec.cm.CmContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.un.bgimage.UnBGImageUnit;

/**
 * 用紙の背景画像: プリセットかアルバムの画像を、並べ方・不透明度・解像度を選んで貼る。
 * アルバムの画像はエディターの画像選択 (selectImageForPaperBackground) で選び、結果は
 * EditorActivity がタグ "PaperBackground" で見つけて setSelectImage に渡す。
 * 完了で CMD_PAPER_BACK_SETTING_DONE (ExtData "UiPaperSettingsParam") を送る。
 */
public class PaperBackground extends UiDialog {

	public static final String TAG = "PaperBackground";

	private final UiPaperSettingsParam _param = new UiPaperSettingsParam();
	private Dialog _dlg;

	/** 今の背景の並べ方と不透明度 (新しい選択の初期値) */
	void setCurrent(UnBGImageUnit.Style layout, float opacity) {
		if (layout != null) {
			_param.bgImageLayout = layout;
		}
		_param.bgImageOpacity = opacity;
	}

	/** アルバムから選んだ画像 */
	public void setSelectImage(Uri uri) {
		_param.bgImageUri = uri.toString();
		_param.bgImagePresetNo = 0;
		_param.bgImageUsed = true;
		showImage();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_paper_background;
		mTitleId = R.string.SheetBackGround_Image;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		_dlg = dlg;

		dlg.findViewById(R.id.paperbg_preset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PaperBackgroundPreset preset = new PaperBackgroundPreset();
				preset.setOnPresetSelectedListener(new PaperBackgroundPreset.OnPresetSelectedListener() {
					@Override
					public void onPresetSelected(int presetNo) {
						_param.bgImagePresetNo = presetNo;
						_param.bgImageUri = null;
						_param.bgImageUsed = true;
						showImage();
					}
				});
				preset.show(getFragmentManager(), "PaperBackgroundPreset");
			}
		});
		dlg.findViewById(R.id.paperbg_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				INtEditor editor = NtEditorWindowController.editorDelegate();
				if (editor != null) {
					editor.selectImageForPaperBackground();
				}
			}
		});

		// 並べ方は背景ユニットの持つものすべて
		UiRadioGroup layouts = (UiRadioGroup)dlg.findViewById(R.id.paperbg_layout);
		UnBGImageUnit.Style[] styles = UnBGImageUnit.Style.values();
		for (UnBGImageUnit.Style style : styles) {
			RadioButton b = new RadioButton(getActivity());
			b.setText(style.name());
			layouts.addView(b);
		}
		layouts.setCurrentButtonIndex(_param.bgImageLayout.ordinal());

		SeekBar opacity = (SeekBar)dlg.findViewById(R.id.paperbg_opacity);
		opacity.setMax(100);
		opacity.setProgress(Math.round(_param.bgImageOpacity * 100));
		((UiSwitch)dlg.findViewById(R.id.paperbg_highres)).setChecked(_param.bgImageResHigh);
		((UiSwitch)dlg.findViewById(R.id.paperbg_jpeg)).setChecked(_param.bgImageJpeg);
		showImage();
		return dlg;
	}

	private void showImage() {
		if (_dlg == null) {
			return;
		}
		ImageView image = (ImageView)_dlg.findViewById(R.id.paperbg_image);
		if (_param.bgImagePresetNo > 0) {
			image.setImageResource(PaperBackgroundPreset.imgid[_param.bgImagePresetNo - 1]);
		} else if (_param.bgImageUri != null) {
			image.setImageURI(Uri.parse(_param.bgImageUri));
		} else {
			image.setImageResource(R.drawable.library_no_image);
		}
	}

	@Override
	public void onDone(View view) {
		// 画像を選んでいなければ何も変えない
		if (!_param.bgImageUsed) {
			onCancel(view);
			return;
		}
		int layout = ((UiRadioGroup)_dlg.findViewById(R.id.paperbg_layout)).getCurrentButtonIndex();
		if (layout >= 0) {
			_param.bgImageLayout = UnBGImageUnit.Style.values()[layout];
		}
		_param.bgImageOpacity = ((SeekBar)_dlg.findViewById(R.id.paperbg_opacity)).getProgress() / 100f;
		_param.bgImageResHigh = ((UiSwitch)_dlg.findViewById(R.id.paperbg_highres)).isChecked();
		_param.bgImageJpeg = ((UiSwitch)_dlg.findViewById(R.id.paperbg_jpeg)).isChecked();
		super.onDone(view);
		CmContext context = new CmContext();
		context.setExtData("UiPaperSettingsParam", _param);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_PAPER_BACK_SETTING_DONE, context);
	}
}
