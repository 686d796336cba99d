/*
 * Removes stored records of items that could not be read, kept under one NtUserDefaults key per
 * kind.
 */
package com.zenvitec.nt;

/**
 * 互換性キャッシュ (前のバージョンで読めなかったものの記録) の整理。
 * 記録はユーザー設定に種類ごとのキーで持つ。バージョンアップのときに消して、もう一度確かめさせる。
 */
public class NtCompatibilityUtil {
	public enum CompatibleType {
		/** ノート */
		Document("UncompatibleDocuments"),
		/** ライブラリの項目 (用紙・表紙・テンプレート) */
		Library("UncompatibleLibraryItems"),
		/** すべて */
		All(null);

		private final String _key;

		CompatibleType(String key) {
			_key = key;
		}
	}

	public static void clearUncompatibleCache(CompatibleType type) {
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		for (CompatibleType t : CompatibleType.values()) {
			// All has no key of its own; passing All removes both the Document and Library keys,
			// while either of those removes only its own.
			if (t._key != null && (type == CompatibleType.All || type == t)) {
				defaults.removeValue(t._key);
			}
		}
	}
}
