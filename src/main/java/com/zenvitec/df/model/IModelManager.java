package com.zenvitec.df.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * モデルの木を保持するストア（.state ファイル）。
 * <p>
 * 編集のまとまり: beginEdit() から endEdit() までにルートにつながったモデルへ行った変更
 * (setProperty/deleteProperty/子の挿入・削除) は、endEdit() が返すアンドゥモデル 1 つに記録される。
 * それを addUndo() に渡すとアンドゥ 1 段になる。beginEdit/endEdit は入れ子にでき、
 * 一番外の endEdit だけがアンドゥモデルを返す（変更が無ければ null）。
 * 編集の外で行った変更はアンドゥに残らない。
 */
public interface IModelManager {
	IModel getRootModel();

	/** このストアに属する、まだどこにも挿入されていないモデルを作る */
	IModel createModel(String kind);

	/** ID を指定して作る（文書の取り込み用。null なら新しい ID）。使用中の ID なら IllegalArgumentException */
	IModel createModel(String kind, String id);

	//------------------------------------------------------------------------
	// アンドゥ
	//------------------------------------------------------------------------
	void beginEdit();
	/**
	 * Pair every beginEdit with one endEdit, or the outermost level never closes and no undo model
	 * is returned.
	 */
	IModel endEdit();
	/**
	 * Takes the undo model from the outermost endEdit; endEdit gives null when nothing changed, so
	 * check before adding.
	 */
	void addUndo(IModel undo);
	boolean canUndo();
	boolean canRedo();
	void undo();
	void redo();
	void clearAllUndo();

	/** アンドゥ情報を書いたモジュールのバージョンが今と同じなら true */
	boolean checkUndoVersion();

	//------------------------------------------------------------------------
	// 保存
	//------------------------------------------------------------------------
	/** 変更を .state ファイルへ書き込む */
	void ensureSavedToStateData(ModelManagerSaveContext context);

	/** どのプロパティからも参照されない添付ファイルを捨てる */
	void cleanup(ModelManagerCleanupContext context);

	/** ストアを閉じる。保存していない変更は捨てられる */
	void close();

	//------------------------------------------------------------------------
	// 添付ファイル（モデルと一緒に保存されるファイル。プロパティからチケット文字列で参照する）
	//------------------------------------------------------------------------
	Set<String> getAttachmentTickets();

	/** ファイルを取り込み、新しいチケットを返す */
	String addAttachment(File file) throws IOException;

	/**
	 * Takes the ticket from the caller instead of issuing a new one, as addAttachment does.
	 */
	void putAttachment(String ticket, InputStream in) throws IOException;

	/** 無ければ null */
	InputStream openAttachment(String ticket);

	void removeAttachment(String ticket);
}
