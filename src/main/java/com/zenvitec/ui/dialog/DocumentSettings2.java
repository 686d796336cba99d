/*
 * Note info and settings dialog with two modes chosen by the constructor. With no type it edits
 * the open note, seeding tags from the open document and sending CMD_DOCUMENT_SETTING2_DONE on
 * accept; with a template type it labels the title field as a rule, hides tags and sends no
 * command. The static helpers are shared with DocumentSettings: one wires the thumbnail row to
 * DocumentThumbnail, one writes chosen text styles into a UnitStyles, one converts numbers.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.un.text.model.UnitStyles;

import java.util.ArrayList;

/**
 * ノートの情報 (表題・タグ・パスワード) と設定。
 * 種類なし: 開いているノートの情報。完了で CMD_DOCUMENT_SETTING2_DONE (ExtData TAG にこのダイアログ)。
 * NoteTemplateSettings / NoteTemplateCreate: ノートテンプレートの設定・作成。表題は表題の規則になり、
 * タグは出さない。結果は呼び出し側の OnClosedListener が読む。
 */
public class DocumentSettings2 extends DocumentSettingsBase {

	public static final String TAG = "DocumentSettings2";

	public enum DlgType {
		NoteTemplateSettings,
		NoteTemplateCreate
	}

	private DlgType _dlgType;
	private UnitStyles _unitStyles;

	public DocumentSettings2() {
	}

	public DocumentSettings2(DlgType type) {
		_dlgType = type;
	}

	public void setUnitStyles(UnitStyles styles) {
		_unitStyles = styles;
		if (styles != null) {
			setTextStyles(toFloat(styles.fontSize), toFloat(styles.lineHeight), styles.charColor);
		}
	}

	/** 渡されたテキストの設定に画面で選んだものを入れて返す (渡されていなければ null) */
	public UnitStyles getUnitStyles() {
		return applyTextStyles(this, _unitStyles);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A template type relabels the title field as the title rule and hides tags before the
		// base builds the layout.
		if (_dlgType != null) {
			mTitleIsRule = true;
			mShowTags = false;
			mTitleId = (_dlgType == DlgType.NoteTemplateCreate) ? R.string.Editor_NoteTemplate_Create : R.string.Editor_NoteTemplate_Setting;
		} else {
			mTitleId = R.string.DocumentSetting_Note_Setting;
			NtEditorWindowController window = NtEditorWindowController.getInstance();
			NtDocument doc = (window != null) ? window.getDocument() : null;
			// Tags are seeded from the open document only when none were set; no window or no
			// document leaves them null.
			if (doc != null && getTagIds() == null) {
				setTagIds(new ArrayList<Object>(doc.getDocumentTags()));
			}
		}
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		bindThumbnailRow(this, dlg);
		return dlg;
	}

	@Override
	public void onDone(View view) {
		super.onDone(view);
		// Template modes send no command.
		if (mAccepted && _dlgType == null) {
			CmContext context = new CmContext();
			context.setExtData(TAG, this);
			NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_DOCUMENT_SETTING2_DONE, context);
		}
	}

	/** サムネイルの行を見せ、押すとサムネイルの画面 (DocumentThumbnail) を開く */
	static void bindThumbnailRow(final DocumentSettingsBase owner, Dialog dlg) {
		View button = dlg.findViewById(R.id.docsettings_thumbnail_button);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looking up the tag first stops a second thumbnail dialog opening on a repeated
				// tap.
				if (owner.getFragmentManager().findFragmentByTag(DocumentThumbnail.TAG) == null) {
					DocumentThumbnail thumb = new DocumentThumbnail();
					thumb.setCurrent(owner.getThumbnailType(), owner.getThumbnailUsed());
					// The target lets DocumentThumbnail.onDone pass its choice back to this owner
					// through setThumbnailChoice.
					thumb.setTargetFragment(owner, 0);
					thumb.show(owner.getFragmentManager(), DocumentThumbnail.TAG);
				}
			}
		});
	}

	static UnitStyles applyTextStyles(DocumentSettingsBase dlg, UnitStyles styles) {
		// Only non-null chosen values replace fields: with fontSize 14 chosen and line height and
		// color null, only styles.fontSize changes. Styles stay untouched when setTextStyles was
		// never called.
		if (styles != null && dlg.hasTextStyles()) {
			if (dlg.getFontSize() != null) {
				styles.fontSize = dlg.getFontSize();
			}
			if (dlg.getLineHeight() != null) {
				styles.lineHeight = dlg.getLineHeight();
			}
			if (dlg.getCharColor() != null) {
				styles.charColor = dlg.getCharColor();
			}
		}
		return styles;
	}

	static Float toFloat(Object value) {
		// An Integer 14 gives 14.0f; null or any non-Number gives null.
		return (value instanceof Number) ? ((Number)value).floatValue() : null;
	}
}
