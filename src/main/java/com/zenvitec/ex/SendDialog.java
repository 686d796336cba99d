/*
 * Dialog that asks where and how to send a note. The command passed in, stored in the fragment
 * arguments, picks album mode or app mode. In app mode, the type radio group drives updateOptions,
 * which enables the page and recording choices. onDone copies the widget state into fields that
 * the getters return after the dialog closes.
 */
package com.zenvitec.ex;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * 送るメニュー。
 * アプリへ送る (SEND_TARGET_SERVICE_APPLICATION): 形式 (PDF, JPEG, 文字列, テキストファイル, ノート) を選ぶ。
 *   PDF なら今の頁か全頁か、ノートなら録音を含めるかも選ぶ。文字列の 2 つは textEnabled のときだけ選べる。
 * アルバムへ保存 (SEND_TARGET_SERVICE_ALBUM): 選択範囲、今の頁、全頁から選ぶ。
 * 選んだものは完了で閉じたあと (OnClosedListener の中で) getSelected... で読む。
 */
public class SendDialog extends UiDialog {

	public enum Type {
		Pdf, Jpeg, Text, TextFile, NoteAnytime
	}

	public enum Page {
		SelectedArea, All, Current
	}

	/**
	 * Kept in the arguments Bundle so the mode survives when the fragment is recreated through the
	 * no-argument constructor.
	 */
	private static final String ARG_COMMAND = "command";

	/** 送る文字列があるか (文字列とテキストファイルを選べるか) */
	public boolean textEnabled = false;

	private Type _type = Type.Pdf;
	/**
	 * Null until onDone runs.
	 */
	private Page _page;
	private boolean _includeVoice = true;

	private UiRadioGroup _typeGroup;
	private UiRadioGroup _pageGroup;
	private CompoundButton _voice;

	/** フラグメントを作り直すとき用 */
	public SendDialog() {
	}

	public SendDialog(PopupCommand command) {
		Bundle args = new Bundle();
		args.putString(ARG_COMMAND, command.name());
		setArguments(args);
	}

	private boolean isAlbum() {
		Bundle args = getArguments();
		// With no arguments, the dialog treats itself as a send to an app.
		return args != null && PopupCommand.SEND_TARGET_SERVICE_ALBUM.name().equals(args.getString(ARG_COMMAND));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final boolean album = isAlbum();
		mViewId = R.layout.dialog_send;
		mTitleId = album ? R.string.Fx_SAVE_ALBUM : R.string.Fx_SEND_APLI;
		Dialog dlg = super.onCreateDialog(savedInstanceState);

		_typeGroup = (UiRadioGroup)dlg.findViewById(R.id.send_type);
		_pageGroup = (UiRadioGroup)dlg.findViewById(R.id.send_page);
		_voice = (CompoundButton)dlg.findViewById(R.id.send_include_voice);
		// Shows the last value confirmed in this instance, true at first.
		_voice.setChecked(_includeVoice);

		if (album) {
			_typeGroup.setVisibility(View.GONE);
			dlg.findViewById(R.id.send_type_label).setVisibility(View.GONE);
			_voice.setVisibility(View.GONE);
			// Album mode starts on the current page, and the type stays Pdf because onDone skips
			// it.
			_pageGroup.check(R.id.send_page_current);
		} else {
			// アプリへは選択範囲を送れない
			dlg.findViewById(R.id.send_page_selected).setVisibility(View.GONE);
			dlg.findViewById(R.id.send_type_text).setEnabled(textEnabled);
			dlg.findViewById(R.id.send_type_textfile).setEnabled(textEnabled);
			// Button positions must follow the Type order: Pdf 0, Jpeg 1, Text 2, TextFile 3,
			// NoteAnytime 4.
			_typeGroup.setCurrentButtonIndex(Type.Pdf.ordinal());
			_pageGroup.check(R.id.send_page_all);
			_typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					updateOptions();
				}
			});
			// Called once so the enabled states match the initial Pdf selection.
			updateOptions();
		}
		return dlg;
	}

	// 頁は PDF のときだけ、録音はノートのときだけ選べる
	private void updateOptions() {
		int type = _typeGroup.getCurrentButtonIndex();
		// Example: Jpeg at index 1 disables both the page group and the recording switch.
		_pageGroup.setEnabled(type == Type.Pdf.ordinal());
		_voice.setEnabled(type == Type.NoteAnytime.ordinal());
	}

	@Override
	public void onDone(View view) {
		if (!isAlbum()) {
			int type = _typeGroup.getCurrentButtonIndex();
			// Math.max turns -1, meaning no selection, into index 0, which is Pdf.
			_type = Type.values()[Math.max(0, type)];
			_includeVoice = _voice.isChecked();
		}
		int page = _pageGroup.getCheckedRadioButtonId();
		// Any id other than selected or all, including -1, maps to Current.
		_page = (page == R.id.send_page_selected) ? Page.SelectedArea
				: (page == R.id.send_page_all) ? Page.All : Page.Current;
		super.onDone(view);
	}

	public Type getSelectedType() {
		return _type;
	}

	/** アルバムへ保存する頁 */
	public Page getSelectedPage() {
		return _page;
	}

	/** PDF にする頁 (All か Current) */
	public Page getPageRange() {
		// Returns the same field as getSelectedPage.
		return _page;
	}

	/** ノートに録音を含めるなら INCLUDED、参照だけなら SHARED */
	public VcRecordingsDef.VcConvOption isIncludeVoiceFile() {
		// Gives INCLUDED if the switch was never changed, since _includeVoice starts true.
		return _includeVoice ? VcRecordingsDef.VcConvOption.INCLUDED : VcRecordingsDef.VcConvOption.SHARED;
	}
}
