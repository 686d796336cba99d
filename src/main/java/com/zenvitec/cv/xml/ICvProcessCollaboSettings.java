package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModel;

/**
 * 共同編集ノートを取り込むとき、その共同編集設定を調べる。
 * CmException を投げると取り込みは中止され、そのコードが options の "converterErrorCode" に入る。
 */
public interface ICvProcessCollaboSettings {
	/**
	 * Called with the settings model; throwing CmException aborts the import.
	 */
	void processCollaboSettings(IModel collaboSettingsModel);
}
