/*
 * Issues string IDs for entities created on the device by joining a type prefix and a random UUID;
 * one shared instance is reached through getInstance().
 */
package com.zenvitec.cm;

import java.util.UUID;

/**
 * 端末内で作るエンティティのID を発行する。
 */
public class CmLocalIdManager {
	private static final CmLocalIdManager _instance = new CmLocalIdManager();

	public static CmLocalIdManager getInstance() {
		return _instance;
	}

	/**
	 * 種別ごとのルートID を作る (例 "library_item-0f8fad5b-d9cb-469f-a165-70867728950e")。
	 * UUID なので端末やクラウドをまたいでも重ならない。
	 */
	public String generateRootId(String type) {
		return type + "-" + UUID.randomUUID().toString();
	}
}
