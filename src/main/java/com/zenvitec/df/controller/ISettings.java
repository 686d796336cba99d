package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * ドキュメント設定。SettingsFactory に名前で登録したクラスを DfDocument が作る。
 */
public interface ISettings {
	/**
	 * 設定を保存するモデル (ルートモデルの設定名のプロパティ) を渡す。
	 * 設定の値はこのモデルのプロパティに読み書きする。
	 */
	void bindModel(IModel settingsModel);
}
