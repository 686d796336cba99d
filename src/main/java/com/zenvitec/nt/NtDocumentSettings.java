/*
 * Typed getters and setters over one settings model, stored as property MMJNtDocumentSettings of a
 * document's root model. forModelManager creates that model on first use and binds it; bindModel
 * must run before any accessor. Absent booleans read false except useSystemTextSettings, which
 * reads true. Absent alpha reads 1, and absent font size and line height read null.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.Blob;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

/**
 * ノートの設定 (表紙、サムネイル、ヘッダ・フッタ、テキストユニットの書式)。
 * ルートモデルのプロパティ MMJNtDocumentSettings のモデルに保存する。
 */
public class NtDocumentSettings implements ISettings {
	public static final String SETTINGS_NAME = "MMJNtDocumentSettings";

	private static final String FRONT_COVER = "frontCover";
	private static final String NO_FRONT_COVER_ON_PRINTING = "noFrontCoverOnPrinting";
	private static final String THUMBNAIL = "thumbnail";
	private static final String THUMBNAIL_TYPE = "thumbnailType";
	private static final String HEADER = "header";
	private static final String FOOTER = "footer";
	private static final String USE_SYSTEM_TEXT_SETTINGS = "useSystemTextSettings";
	private static final String TEXT_FONT_FAMILY = "textUnitFontFamily";
	private static final String TEXT_FONT_SIZE = "textUnitFontSize";
	private static final String TEXT_FONT_COLOR = "textUnitFontColor";
	private static final String TEXT_LINE_HEIGHT = "textUnitLineHeight";
	private static final String TEXT_RULED_LINE_STYLE = "textUnitRuledLineStyle";
	private static final String TEXT_BACKGROUND_COLOR = "textUnitBackgroundColor";
	private static final String TEXT_BACKGROUND_COLOR_ALPHA = "textUnitBackgroundColorAlpha";
	private static final String TEXT_BORDER_STYLE = "textUnitBorderStyle";

	/**
	 * Set only by bindModel; every accessor reads and writes through it.
	 */
	private IModel _model = null;

	public NtDocumentSettings() {
	}

	/** modelManager のノートの設定 (設定のモデルが無ければ作る) */
	public static NtDocumentSettings forModelManager(IModelManager modelManager) {
		IModel root = modelManager.getRootModel();
		// Created only when missing, so existing settings are kept.
		if (root.getPropertyAsModel(SETTINGS_NAME) == null) {
			root.setProperty(SETTINGS_NAME, modelManager.createModel(SETTINGS_NAME));
		}
		NtDocumentSettings settings = new NtDocumentSettings();
		// Read back from the root in both branches, so the bound model is always the stored one.
		settings.bindModel(root.getPropertyAsModel(SETTINGS_NAME));
		return settings;
	}

	@Override
	public void bindModel(IModel settingsModel) {
		_model = settingsModel;
	}

	public boolean hasFrontCover() {
		return _model.getPropertyAsBool(FRONT_COVER, false);
	}

	public void setFrontCover(boolean value) {
		_model.setProperty(FRONT_COVER, value);
	}

	public boolean getNoFrontCoverOnPrinting() {
		return _model.getPropertyAsBool(NO_FRONT_COVER_ON_PRINTING, false);
	}

	public void setNoFrontCoverOnPrinting(boolean value) {
		_model.setProperty(NO_FRONT_COVER_ON_PRINTING, value);
	}

	/** 無ければ null (最初の頁を使う) */
	public Blob getThumbnail() {
		Object value = _model.getPropertyAsObject(THUMBNAIL);
		// Stored as raw bytes; anything that is not a byte array, including absence, reads as
		// null, and each call wraps the bytes in a new Blob.
		return (value instanceof byte[]) ? new Blob((byte[])value) : null;
	}

	/** null で消す */
	public void setThumbnail(Blob value) {
		// Passing null stores null in place of the bytes.
		_model.setProperty(THUMBNAIL, (value != null) ? value.getBytes() : null);
	}

	public String getThumbnailType() {
		return _model.getPropertyAsString(THUMBNAIL_TYPE);
	}

	public void setThumbnailType(String value) {
		_model.setProperty(THUMBNAIL_TYPE, value);
	}

	public String getHeader() {
		return _model.getPropertyAsString(HEADER);
	}

	public void setHeader(String value) {
		_model.setProperty(HEADER, value);
	}

	public String getFooter() {
		return _model.getPropertyAsString(FOOTER);
	}

	public void setFooter(String value) {
		_model.setProperty(FOOTER, value);
	}

	/** テキストユニットにシステムの書式を使う (ノートの書式を使わない) なら true */
	public boolean getUseSystemTextSettings() {
		// Defaults to true; isExistUseSystemTextSettings tells an absent value from an explicit
		// true.
		return _model.getPropertyAsBool(USE_SYSTEM_TEXT_SETTINGS, true);
	}

	public void setUseSystemTextSettings(boolean value) {
		_model.setProperty(USE_SYSTEM_TEXT_SETTINGS, value);
	}

	/** useSystemTextSettings を一度でも設定していれば true */
	public boolean isExistUseSystemTextSettings() {
		return _model.hasProperty(USE_SYSTEM_TEXT_SETTINGS);
	}

	public String getTextUnitFontFamily() {
		return _model.getPropertyAsString(TEXT_FONT_FAMILY);
	}

	public void setTextUnitFontFamily(String value) {
		_model.setProperty(TEXT_FONT_FAMILY, value);
	}

	/** pt。無ければ null */
	public Float getTextUnitFontSize() {
		// hasProperty is checked first so absence gives null rather than the fallback 0, while a
		// stored 0 still returns 0.
		return _model.hasProperty(TEXT_FONT_SIZE) ? _model.getPropertyAsFloat(TEXT_FONT_SIZE, 0) : null;
	}

	public void setTextUnitFontSize(Float value) {
		_model.setProperty(TEXT_FONT_SIZE, value);
	}

	/** CSS の色 */
	public String getTextUnitFontColor() {
		return _model.getPropertyAsString(TEXT_FONT_COLOR);
	}

	public void setTextUnitFontColor(String value) {
		_model.setProperty(TEXT_FONT_COLOR, value);
	}

	/** 文字の大きさに対する倍率。無ければ null */
	public Float getTextUnitLineHeight() {
		return _model.hasProperty(TEXT_LINE_HEIGHT) ? _model.getPropertyAsFloat(TEXT_LINE_HEIGHT, 0) : null;
	}

	public void setTextUnitLineHeight(Float value) {
		_model.setProperty(TEXT_LINE_HEIGHT, value);
	}

	public String getTextUnitRuledLineStyle() {
		return _model.getPropertyAsString(TEXT_RULED_LINE_STYLE);
	}

	public void setTextUnitRuledLineStyle(String value) {
		_model.setProperty(TEXT_RULED_LINE_STYLE, value);
	}

	/** CSS の色 (不透明度は別) */
	public String getTextUnitBackgroundColor() {
		return _model.getPropertyAsString(TEXT_BACKGROUND_COLOR);
	}

	public void setTextUnitBackgroundColor(String value) {
		_model.setProperty(TEXT_BACKGROUND_COLOR, value);
	}

	/** 0 から 1 */
	public float getTextUnitBackgroundColorAlpha() {
		// An absent alpha reads as fully opaque.
		return _model.getPropertyAsFloat(TEXT_BACKGROUND_COLOR_ALPHA, 1);
	}

	public void setTextUnitBackgroundColorAlpha(float value) {
		_model.setProperty(TEXT_BACKGROUND_COLOR_ALPHA, value);
	}

	public String getTextUnitBorderStyle() {
		return _model.getPropertyAsString(TEXT_BORDER_STYLE);
	}

	public void setTextUnitBorderStyle(String value) {
		_model.setProperty(TEXT_BORDER_STYLE, value);
	}
}
