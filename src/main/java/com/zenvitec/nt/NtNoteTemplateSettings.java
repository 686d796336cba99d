/*
 * Copies a note's template settings between its model and these public fields. applyFromModelMgr
 * reads the title rule from a sub-model on the root, reads the header, footer, cover and text-unit
 * styles through NtDocumentSettings, and reads the password hash and whether the root has
 * recordings. applyToModelMgr writes the same settings back, except hasRecordings, and creates the
 * sub-model if it is missing. Callers can therefore read, change fields, then apply.
 */
package com.zenvitec.nt;

import android.graphics.Color;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.UnitStyles;

/**
 * ノートテンプレートの設定 (表題の付け方、ヘッダ・フッタ、表紙、テキストの書式、パスワード)。
 * ノートのモデル (ノートの設定とルートのプロパティ) から読み、書き戻す。
 */
public class NtNoteTemplateSettings {
	private static final String TEMPLATE_SETTINGS = "MMJNtNoteTemplateSettings";
	private static final String TITLE_RULE = "titleRule";

	/** 新しいノートの表題 */
	public String titleRule = null;
	public String header = null;
	public String footer = null;
	public boolean hasFrontCover = false;
	public boolean noFrontCoverOnPrinting = false;
	/** テキストユニットにノートの書式を使うなら true */
	public boolean useNoteTextSettings = false;
	public UnitStyles textUnitStyles = null;
	/** 無ければ null */
	public String passwordHash = null;
	/** 音声の記録があれば true (テンプレートを作るときは、音声を入れるなら true) */
	public boolean hasRecordings = false;

	public NtNoteTemplateSettings() {
	}

	public void applyFromModelMgr(IModelManager modelManager) {
		IModel root = modelManager.getRootModel();
		IModel template = root.getPropertyAsModel(TEMPLATE_SETTINGS);
		// With no template sub-model on the root, the title rule is null.
		titleRule = (template != null) ? template.getPropertyAsString(TITLE_RULE) : null;

		NtDocumentSettings settings = NtDocumentSettings.forModelManager(modelManager);
		header = settings.getHeader();
		footer = settings.getFooter();
		hasFrontCover = settings.hasFrontCover();
		noFrontCoverOnPrinting = settings.getNoFrontCoverOnPrinting();
		// The model stores the opposite flag (use system text settings), so it is negated here and
		// again when written back.
		useNoteTextSettings = !settings.getUseSystemTextSettings();

		UnitStyles styles = new UnitStyles();
		styles.fontFamilyName = settings.getTextUnitFontFamily();
		styles.fontSize = settings.getTextUnitFontSize();
		styles.lineHeight = settings.getTextUnitLineHeight();
		styles.charColor = DataUtil.createUIColorWithCSSColorString(settings.getTextUnitFontColor());
		Integer bgColor = DataUtil.createUIColorWithCSSColorString(settings.getTextUnitBackgroundColor());
		// The alpha is applied only when the background colour string yields a colour; otherwise
		// bgColor is left as UnitStyles sets it.
		if (bgColor != null) {
			// The stored alpha is a 0 to 1 fraction; it is scaled to 0 to 255 and capped, e.g. 0.5
			// × 255 = 127.5, which rounds to 128.
			int alpha = Math.round(Math.min(settings.getTextUnitBackgroundColorAlpha() * 255f, 255f));
			styles.bgColor = ColorUtils.colorWithAlpha(bgColor, alpha);
		}
		styles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(settings.getTextUnitRuledLineStyle());
		styles.unitBorderStyle = DataUtil.createBorderStyleFromString(settings.getTextUnitBorderStyle());
		textUnitStyles = styles;

		passwordHash = NtDocument.getPasswordHash(modelManager);
		hasRecordings = VcRecordingsManager.hasRecordings(root);
	}

	public void applyToModelMgr(IModelManager modelManager) {
		IModel root = modelManager.getRootModel();
		IModel template = root.getPropertyAsModel(TEMPLATE_SETTINGS);
		if (template == null) {
			// The sub-model is created and attached to the root so later reads find the title rule
			// under the same key.
			template = modelManager.createModel(TEMPLATE_SETTINGS);
			root.setProperty(TEMPLATE_SETTINGS, template);
		}
		template.setProperty(TITLE_RULE, titleRule);

		NtDocumentSettings settings = NtDocumentSettings.forModelManager(modelManager);
		settings.setHeader(header);
		settings.setFooter(footer);
		settings.setFrontCover(hasFrontCover);
		settings.setNoFrontCoverOnPrinting(noFrontCoverOnPrinting);
		settings.setUseSystemTextSettings(!useNoteTextSettings);
		UnitStyles styles = textUnitStyles;
		// Each style field is written only when non-null, so unset fields keep the model's current
		// value instead of clearing it.
		if (styles != null) {
			if (styles.fontFamilyName != null) {
				settings.setTextUnitFontFamily(styles.fontFamilyName);
			}
			if (styles.fontSize != null) {
				settings.setTextUnitFontSize(styles.fontSize);
			}
			if (styles.lineHeight != null) {
				settings.setTextUnitLineHeight(styles.lineHeight);
			}
			if (styles.charColor != null) {
				settings.setTextUnitFontColor(DataUtil.createCSSColorStringFromUIColor(styles.charColor));
			}
			if (styles.bgColor != null) {
				int color = styles.bgColor;
				// Alpha is stored separately as a fraction (128 gives about 0.502) and the colour
				// string is written fully opaque, matching how applyFromModelMgr recombines them.
				settings.setTextUnitBackgroundColorAlpha(Color.alpha(color) / 255f);
				settings.setTextUnitBackgroundColor(DataUtil.createCSSColorStringFromUIColor(ColorUtils.colorWithAlpha(color, 0xff)));
			}
			if (styles.ruledLineStyle != null) {
				settings.setTextUnitRuledLineStyle(DataUtil.createRuledLineStyleString(styles.ruledLineStyle));
			}
			if (styles.unitBorderStyle != null) {
				settings.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(styles.unitBorderStyle));
			}
		}

		// An empty hash is treated like null and passed on as null.
		NtDocument.setPasswordHash((passwordHash != null && passwordHash.length() > 0) ? passwordHash : null, modelManager);
	}
}
