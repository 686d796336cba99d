/*
 * Holds every value of the note info and settings dialogs as plain fields: callers set them before
 * showing, onCreateDialog copies them into the dialog_document_settings layout, and onDone runs
 * readInput to copy the widgets back and, if that succeeds, sets mAccepted and closes. Subclasses
 * choose which rows appear through mShowNoteInfo, mTitleIsRule and mShowTags, and may set mTitleId
 * before calling onCreateDialog here. Widget lookups go through _dlg, so the view helpers need
 * onCreateDialog to have run first; showThumbnail checks for this.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.Blob;
import com.zenvitec.noteanytime.R;
import com.zenvitec.td.manager.TdTagInfoManager;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;

import java.util.ArrayList;

/**
 * ノートの情報と設定のダイアログ (DocumentSettings2, DocumentSettings) の共通部分。
 * 表題 (テンプレートでは表題の規則)・タグ・パスワード・ヘッダー/フッター・サムネイル・表紙・
 * テキストの設定を値のまま持ち、画面で変えたものを完了で読み返せるようにする。
 * 呼び出し側が書く名前と読む名前が違う組は同じ値を指す:
 *   setPrintCover(印刷する) ⇔ getNoFrontCoverOnPrinting() (逆の意味)
 *   setThumbnail(画像) ⇔ getThumbnailUsed() / getThumbnailUri() (この画面で選んだ画像の URI, 選ばなければ null)
 */
public class DocumentSettingsBase extends UiDialog {

	/** サムネイルの種類 (ノートの設定 thumbnailType の値): ノートの1ページ目 / 選んだ画像 */
	public static final String THUMBNAIL_FIRST_PAGE = "firstPage";
	public static final String THUMBNAIL_IMAGE = "image";

	// 見せる行 (派生クラスが決める)
	protected boolean mShowNoteInfo = true;
	protected boolean mTitleIsRule = false;
	protected boolean mShowTags = true;

	/** 完了で閉じたか */
	protected boolean mAccepted = false;

	private String _title;
	private String _titleRule;
	private String _passwordHash;
	private String _password;
	private ArrayList<Object> _tagIds;
	/**
	 * Tag values in the same order as the checkboxes built by fillTags, so readInput maps checkbox
	 * i back to entry i.
	 */
	private ArrayList<Object> _shownTags;
	private String _header;
	private String _footer;
	private String _thumbnailType;
	private boolean _thumbnailUsed;
	private String _thumbnailUri;
	private boolean _frontCover;
	/**
	 * Defaults to printing the cover, so getNoFrontCoverOnPrinting is false unless a caller or the
	 * switch turns it off.
	 */
	private boolean _printCover = true;
	private boolean _useNoteSettingsForText;
	private boolean _voiceGroupVisible;
	/**
	 * Defaults to true, but isIncludeVoiceFile reports it only while the voice row is made
	 * visible.
	 */
	private boolean _includeVoiceFile = true;
	/**
	 * Set by setTextStyles even when all three values are null; it decides whether the text style
	 * rows are shown and read back.
	 */
	private boolean _hasTextStyles;
	private Float _fontSize;
	private Float _lineHeight;
	private Integer _charColor;

	/**
	 * Kept from onCreateDialog for dlgView, showThumbnail and readInput; null before the dialog is
	 * built.
	 */
	private Dialog _dlg;

	public void setTitle(String title) { _title = title; }
	public String getTitle() { return _title; }
	public void setTitleRule(String titleRule) { _titleRule = titleRule; }
	public String getTitleRule() { return _titleRule; }

	/** 今のパスワードのハッシュ (なければ null) */
	public void setPasswordHash(String passwordHash) { _passwordHash = passwordHash; }
	/** 完了後: 保護しないなら null。保護したままで入れ直さなければ元のハッシュ */
	public String getPasswordHash() { return _passwordHash; }
	/** この画面で入れた新しいパスワード (入れなければ null) */
	public String getPassword() { return _password; }

	/** ノートの今のタグ */
	protected void setTagIds(ArrayList<Object> tagIds) { _tagIds = tagIds; }
	/** 完了後のタグ。タグの行を見せなかったときは null (変えない) */
	public ArrayList<Object> getTagIds() { return mShowTags && mShowNoteInfo ? _tagIds : null; }

	public void setHeader(String header) { _header = header; }
	public String getHeader() { return _header; }
	public void setFooter(String footer) { _footer = footer; }
	public String getFooter() { return _footer; }

	public void setThumbnailType(String type) { _thumbnailType = type; }
	public String getThumbnailType() { return _thumbnailType; }

	/** 今のサムネイル画像 (なければ null) */
	public void setThumbnail(Blob thumbnail) {
		// The blob is only checked for null: a stored image counts as used, and any URI picked
		// earlier in this dialog is dropped.
		_thumbnailUsed = (thumbnail != null);
		_thumbnailUri = null;
		// A type already set through setThumbnailType wins; otherwise it follows the blob, so set
		// the type first if it should differ.
		if (_thumbnailType == null) {
			_thumbnailType = _thumbnailUsed ? THUMBNAIL_IMAGE : THUMBNAIL_FIRST_PAGE;
		}
	}
	public boolean getThumbnailUsed() { return _thumbnailUsed; }
	public String getThumbnailUri() { return _thumbnailUri; }

	/** サムネイルの画面 (DocumentThumbnail) で決めたもの。画像を選び直さなかったときの uri は null */
	public void setThumbnailChoice(String type, String uri) {
		_thumbnailType = type;
		if (THUMBNAIL_IMAGE.equals(type)) {
			// With no new URI the earlier picked URI stays, and used stays true if an image was
			// already stored: e.g. stored image, type image, uri null gives used true and uri
			// null, meaning keep the stored image.
			if (uri != null) {
				_thumbnailUri = uri;
			}
			_thumbnailUsed = (_thumbnailUsed || _thumbnailUri != null);
		} else {
			// Any type other than image clears both the flag and the URI.
			_thumbnailUsed = false;
			_thumbnailUri = null;
		}
		showThumbnail();
	}

	public void setFrontCover(boolean frontCover) { _frontCover = frontCover; }
	public boolean getFrontCover() { return _frontCover; }
	/** 表紙を印刷するか (読むときは getNoFrontCoverOnPrinting: 逆の意味) */
	public void setPrintCover(boolean printCover) { _printCover = printCover; }
	/**
	 * Inverts the stored flag: setPrintCover(true) reads back as false here.
	 */
	public boolean getNoFrontCoverOnPrinting() { return !_printCover; }

	public void setUseNoteSettingsForText(boolean use) { _useNoteSettingsForText = use; }
	public boolean getUseNoteSettingsForText() { return _useNoteSettingsForText; }

	public void setIsVoiceGroupVisible(boolean visible) { _voiceGroupVisible = visible; }
	/** 録音を含めるか (その行を見せないときは false) */
	public boolean isIncludeVoiceFile() { return _voiceGroupVisible && _includeVoiceFile; }

	/** テキストの設定 (文字の大きさ・行間・文字色)。null は「変えない」 */
	protected void setTextStyles(Float fontSize, Float lineHeight, Integer charColor) {
		_hasTextStyles = true;
		_fontSize = fontSize;
		_lineHeight = lineHeight;
		_charColor = charColor;
	}
	protected boolean hasTextStyles() { return _hasTextStyles; }
	protected Float getFontSize() { return _fontSize; }
	protected Float getLineHeight() { return _lineHeight; }
	protected Integer getCharColor() { return _charColor; }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_document_settings;
		// Subclasses that set mTitleId before calling this keep their own title.
		if (mTitleId == 0) {
			mTitleId = R.string.DocumentSetting_Note_Setting;
		}
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		_dlg = dlg;

		dlg.findViewById(R.id.docsettings_note_group).setVisibility(mShowNoteInfo ? View.VISIBLE : View.GONE);
		((TextView)dlg.findViewById(R.id.docsettings_title_label)).setText(mTitleIsRule ? R.string.DocumentSetting_TitleRule : R.string.DocumentSetting_Title);
		((EditText)dlg.findViewById(R.id.docsettings_title)).setText(mTitleIsRule ? _titleRule : _title);
		dlg.findViewById(R.id.docsettings_tags_group).setVisibility(mShowTags ? View.VISIBLE : View.GONE);
		if (mShowNoteInfo && mShowTags) {
			fillTags((LinearLayout)dlg.findViewById(R.id.docsettings_tags));
		}

		final UiSwitch pw = (UiSwitch)dlg.findViewById(R.id.docsettings_password_switch);
		// The switch starts on only when a non-empty hash was given; showPasswordFields then shows
		// or hides the fields to match.
		pw.setChecked(_passwordHash != null && _passwordHash.length() > 0);
		showPasswordFields(pw.isChecked());
		pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showPasswordFields(isChecked);
			}
		});

		((EditText)dlg.findViewById(R.id.docsettings_header)).setText(_header);
		((EditText)dlg.findViewById(R.id.docsettings_footer)).setText(_footer);
		showThumbnail();
		((UiSwitch)dlg.findViewById(R.id.docsettings_frontcover)).setChecked(_frontCover);
		((UiSwitch)dlg.findViewById(R.id.docsettings_printcover)).setChecked(_printCover);
		// The voice switch is hidden unless setIsVoiceGroupVisible(true) was called, but its
		// checked state is still read in readInput.
		dlg.findViewById(R.id.docsettings_voice).setVisibility(_voiceGroupVisible ? View.VISIBLE : View.GONE);
		((UiSwitch)dlg.findViewById(R.id.docsettings_voice)).setChecked(_includeVoiceFile);

		final UiSwitch useText = (UiSwitch)dlg.findViewById(R.id.docsettings_usenotetext);
		useText.setChecked(_useNoteSettingsForText);
		dlg.findViewById(R.id.docsettings_text_styles).setVisibility(_hasTextStyles ? View.VISIBLE : View.GONE);
		if (_hasTextStyles) {
			((UiRadioGroup)dlg.findViewById(R.id.docsettings_fontsize)).setCurrentButtonIndex(indexOf(TextSettings.FONT_SIZES, _fontSize));
			((UiRadioGroup)dlg.findViewById(R.id.docsettings_lineheight)).setCurrentButtonIndex(indexOf(TextSettings.LINE_HEIGHTS, _lineHeight));
			// Searches the color table for an exact match; the last match wins, and a null or
			// unlisted color leaves ci at -1 so no button is checked.
			int ci = -1;
			for (int i = 0; i < TextSettings.COLORS.length; i++) {
				if (_charColor != null && TextSettings.COLORS[i] == _charColor) {
					ci = i;
				}
			}
			((UiRadioGroup)dlg.findViewById(R.id.docsettings_charcolor)).setCurrentButtonIndex(ci);
		}
		// The text style groups are enabled only while use-note-settings is on; the listener below
		// keeps them in step with the switch.
		enableTextStyles(_useNoteSettingsForText);
		useText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableTextStyles(isChecked);
			}
		});
		return dlg;
	}

	// ノートのタグとタグの一覧を合わせてチェックボックスに
	private void fillTags(LinearLayout container) {
		// Built afresh: all known tag names first, then any of the note's tags not in that list,
		// so a tag missing from the tag list still shows and stays checked.
		_shownTags = new ArrayList<Object>();
		for (TdTagInfoBean tag : TdTagInfoManager.getInstance().getTagInfoList()) {
			_shownTags.add(tag.tagName);
		}
		if (_tagIds != null) {
			for (Object tag : _tagIds) {
				if (!_shownTags.contains(tag)) {
					_shownTags.add(tag);
				}
			}
		}
		container.removeAllViews();
		for (Object tag : _shownTags) {
			CheckBox box = new CheckBox(container.getContext());
			box.setText(String.valueOf(tag));
			box.setTextColor(0xFF212121);
			// A box is checked only if its tag is among the note's current tags; with no tags set
			// every box starts unchecked.
			box.setChecked(_tagIds != null && _tagIds.contains(tag));
			container.addView(box);
		}
		// The empty message shows only when neither the tag list nor the note has any tag.
		dlgView(R.id.docsettings_tags_empty).setVisibility(_shownTags.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private View dlgView(int id) {
		return _dlg.findViewById(id);
	}

	private void showPasswordFields(boolean on) {
		int v = on ? View.VISIBLE : View.GONE;
		dlgView(R.id.docsettings_password).setVisibility(v);
		dlgView(R.id.docsettings_password_confirm).setVisibility(v);
		((TextView)dlgView(R.id.docsettings_password_message)).setText(
				(_passwordHash != null && _passwordHash.length() > 0) ? R.string.DocumentSetting_Password_Keep : R.string.DocumentSetting_Password_New);
		dlgView(R.id.docsettings_password_message).setVisibility(v);
	}

	private void enableTextStyles(boolean on) {
		dlgView(R.id.docsettings_fontsize).setEnabled(on);
		dlgView(R.id.docsettings_lineheight).setEnabled(on);
		dlgView(R.id.docsettings_charcolor).setEnabled(on);
	}

	/** サムネイルの行: 今の種類を見せる (押したときの画面は派生クラスがつなぐ) */
	protected void showThumbnail() {
		// Guard for calls such as setThumbnailChoice made before onCreateDialog has stored _dlg.
		if (_dlg == null) {
			return;
		}
		((TextView)dlgView(R.id.docsettings_thumbnail_value)).setText(
				(THUMBNAIL_IMAGE.equals(_thumbnailType) && _thumbnailUsed) ? R.string.Documentsetting_Thumbnail_Image : R.string.Documentsetting_Thumbnail_FirstPage);
	}

	/** 画面の値を読み取る。パスワードが合わないなどで受け付けないときは知らせて false */
	protected boolean readInput() {
		String text = ((EditText)dlgView(R.id.docsettings_title)).getText().toString();
		// The one title field holds either the title or the title rule, matching what
		// onCreateDialog put in it.
		if (mTitleIsRule) {
			_titleRule = text;
		} else {
			_title = text;
		}

		if (mShowNoteInfo) {
			boolean protect = ((UiSwitch)dlgView(R.id.docsettings_password_switch)).isChecked();
			String p1 = ((EditText)dlgView(R.id.docsettings_password)).getText().toString();
			String p2 = ((EditText)dlgView(R.id.docsettings_password_confirm)).getText().toString();
			TextView msg = (TextView)dlgView(R.id.docsettings_password_message);
			// Four cases: switch off clears hash and password; both fields empty keeps the current
			// hash, or fails if there is none; fields that differ fail with a message; matching
			// fields set the new password and its hash. Returning false leaves the dialog open.
			if (!protect) {
				_passwordHash = null;
				_password = null;
			} else if (p1.length() == 0 && p2.length() == 0) {
				// 入れ直さなければ今のパスワードのまま。今のものがなければ入れてもらう
				if (_passwordHash == null || _passwordHash.length() == 0) {
					msg.setText(R.string.DocumentSetting_Password_Empty);
					return false;
				}
				_password = null;
			} else if (!p1.equals(p2)) {
				msg.setText(R.string.DocumentSetting_Password_Mismatch);
				return false;
			} else {
				_password = p1;
				// The new hash replaces the old one, so getPasswordHash reflects the new password
				// after done.
				_passwordHash = UiPasswordDialog.passwordHash(p1);
			}

			if (mShowTags) {
				ArrayList<Object> tags = new ArrayList<Object>();
				LinearLayout container = (LinearLayout)dlgView(R.id.docsettings_tags);
				// Relies on the container holding only the CheckBoxes from fillTags, in _shownTags
				// order.
				for (int i = 0; i < container.getChildCount(); i++) {
					if (((CheckBox)container.getChildAt(i)).isChecked()) {
						tags.add(_shownTags.get(i));
					}
				}
				_tagIds = tags;
			}
		}

		_header = ((EditText)dlgView(R.id.docsettings_header)).getText().toString();
		_footer = ((EditText)dlgView(R.id.docsettings_footer)).getText().toString();
		_frontCover = ((UiSwitch)dlgView(R.id.docsettings_frontcover)).isChecked();
		_printCover = ((UiSwitch)dlgView(R.id.docsettings_printcover)).isChecked();
		_includeVoiceFile = ((UiSwitch)dlgView(R.id.docsettings_voice)).isChecked();
		_useNoteSettingsForText = ((UiSwitch)dlgView(R.id.docsettings_usenotetext)).isChecked();
		// A group with nothing checked returns -1, which leaves the value given to setTextStyles
		// unchanged.
		if (_hasTextStyles) {
			int i = ((UiRadioGroup)dlgView(R.id.docsettings_fontsize)).getCurrentButtonIndex();
			if (i >= 0) {
				_fontSize = TextSettings.FONT_SIZES[i];
			}
			i = ((UiRadioGroup)dlgView(R.id.docsettings_lineheight)).getCurrentButtonIndex();
			if (i >= 0) {
				_lineHeight = TextSettings.LINE_HEIGHTS[i];
			}
			i = ((UiRadioGroup)dlgView(R.id.docsettings_charcolor)).getCurrentButtonIndex();
			if (i >= 0) {
				_charColor = TextSettings.COLORS[i];
			}
		}
		return true;
	}

	@Override
	public void onDone(View view) {
		// mAccepted is set only when readInput succeeds; on failure the dialog stays open with its
		// message shown.
		if (readInput()) {
			mAccepted = true;
			super.onDone(view);
		}
	}

	/** values の中の v の番号 (無ければ -1) */
	static int indexOf(float[] values, Float v) {
		if (v != null) {
			for (int i = 0; i < values.length; i++) {
				// Compares floats with a 0.01 tolerance: values {1.0, 1.5} and v 1.504 give 1,
				// while v 1.52 gives -1.
				if (Math.abs(values[i] - v) < 0.01f) {
					return i;
				}
			}
		}
		return -1;
	}
}
