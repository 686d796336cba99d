/*
 * Lists the app features, each tagged with the purchase level it needs, and
 * NtFeatureManager.isAvailable reads that tag.
 */
package com.zenvitec.nt;

/**
 * 購入状態によって使える機能
 */
public enum NtFeature {
	// Gold サービス購入で使える
	Gold(Need.Gold),
	CreateSharedDrive(Need.Gold),
	CabinetExport(Need.Gold),
	// Gold かトライアル中
	AnyTrialOrGold(Need.GoldOrTrial),
	// 標準機能
	SelectCoverInsertFront(Need.None),
	Shape(Need.None),
	OneTapScroller(Need.None),
	PositionMap(Need.None),
	NewPageToLast(Need.None);

	enum Need { None, Gold, GoldOrTrial }

	final Need _need;

	NtFeature(Need need) {
		_need = need;
	}
}
