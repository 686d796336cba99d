/*
 * Note settings dialog that shows only the settings rows: mShowNoteInfo is false, so title, tags
 * and password are neither shown nor read, and getTagIds returns null. The underscore accessors
 * forward to the base class fields, and the UnitStyles object passed in is kept so get_unitStyles
 * can write the chosen font size, line height and color back into it.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.un.text.model.UnitStyles;

/**
 * ノートの設定 (表紙・サムネイル・ヘッダー/フッター・テキストの設定)。表題・タグ・パスワードは出さない。
 * 完了で CMD_DOCUMENT_SETTING_DONE (ExtData TAG にこのダイアログ)。
 * 書く名前と読む名前の組: set_HasFrontCover ⇔ get_FrontCover、set_PrintCover(印刷する) ⇔
 * get_NoFrontCoverOnPrinting (逆)、set_Thumbnail ⇔ get_ThumbnailUsed / get_ThumbnailUri。
 */
public class DocumentSettings extends DocumentSettingsBase {

	public static final String TAG = "DocumentSettings";

	/**
	 * The caller's object; get_unitStyles changes it in place and returns it, or null if none was
	 * set.
	 */
	private UnitStyles _unitStyles;

	public void set_HasFrontCover(boolean hasFrontCover) { setFrontCover(hasFrontCover); }
	public boolean get_FrontCover() { return getFrontCover(); }
	public void set_PrintCover(boolean printCover) { setPrintCover(printCover); }
	public boolean get_NoFrontCoverOnPrinting() { return getNoFrontCoverOnPrinting(); }
	public void set_ThumbnailType(String type) { setThumbnailType(type); }
	public String get_ThumbnailType() { return getThumbnailType(); }
	public void set_Thumbnail(Blob thumbnail) { setThumbnail(thumbnail); }
	public boolean get_ThumbnailUsed() { return getThumbnailUsed(); }
	public String get_ThumbnailUri() { return getThumbnailUri(); }
	public void set_Header(String header) { setHeader(header); }
	public String get_Header() { return getHeader(); }
	public void set_Footer(String footer) { setFooter(footer); }
	public String get_Footer() { return getFooter(); }

	public void set_unitStyles(UnitStyles styles) {
		_unitStyles = styles;
		if (styles != null) {
			// A non-numeric fontSize or lineHeight becomes null, which means unchanged.
			setTextStyles(DocumentSettings2.toFloat(styles.fontSize), DocumentSettings2.toFloat(styles.lineHeight), styles.charColor);
			// この画面ではノートのテキスト設定を直接変える
			setUseNoteSettingsForText(true);
		}
	}

	public UnitStyles get_unitStyles() {
		return DocumentSettings2.applyTextStyles(this, _unitStyles);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mShowNoteInfo = false;
		mTitleId = R.string.DocumentSetting_Note_Setting;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// The use-note-settings switch is hidden, but it keeps the checked state from
		// setUseNoteSettingsForText and readInput still reads it, so the style groups stay enabled
		// when styles were given.
		dlg.findViewById(R.id.docsettings_usenotetext).setVisibility(View.GONE);
		DocumentSettings2.bindThumbnailRow(this, dlg);
		return dlg;
	}

	@Override
	public void onDone(View view) {
		// super.onDone sets mAccepted only when the input was read; the command carries this
		// dialog under TAG so its getters can be read.
		super.onDone(view);
		if (mAccepted) {
			CmContext context = new CmContext();
			context.setExtData(TAG, this);
			NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_DOCUMENT_SETTING_DONE, context);
		}
	}
}
