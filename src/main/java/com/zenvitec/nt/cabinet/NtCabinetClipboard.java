/*
 * A single in-process slot for a copy or cut of cabinet folders or notes; setting new data
 * replaces the old.
 */
package com.zenvitec.nt.cabinet;

import java.util.ArrayList;
import java.util.List;

/**
 * キャビネットのクリップボード (フォルダ・ノートのコピーと移動)。
 * プロセスの中だけで持つ (直列化はしない)。
 */
public class NtCabinetClipboard {
	/** クリップボードの中身 */
	public static class Data {
		/** 1 = フォルダ, 2 = ノート */
		public final int _type;
		/** 1 = コピー, 2 = 移動 */
		public final int _mode;
		/** 対象の ID (フォルダならタグ ID、ノートならドキュメント ID) */
		public final List<String> _objectIDs;
		/** 元のフォルダのパス */
		public final Object _absPath;
		/** 元のドライブ ID (ローカルなら null) */
		public final String _driveID;

		/**
		 * The ID list is stored as given, without a copy.
		 */
		Data(int type, int mode, List<String> objectIDs, Object absPath, String driveID) {
			_type = type;
			_mode = mode;
			_objectIDs = objectIDs;
			_absPath = absPath;
			_driveID = driveID;
		}
	}

	/**
	 * Only one entry is held; it stays until it is replaced or cleared.
	 */
	private static Data _data = null;

	public static synchronized void setData(int type, int mode, String objectID, Object absPath, String driveID) {
		// The list always holds exactly the one given ID.
		List<String> ids = new ArrayList<String>();
		ids.add(objectID);
		_data = new Data(type, mode, ids, absPath, driveID);
	}

	/** 無ければ null */
	public static synchronized Data getData() {
		return _data;
	}

	public static synchronized boolean hasData() {
		return _data != null;
	}

	public static synchronized void clearData() {
		_data = null;
	}
}
