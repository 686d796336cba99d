/*
 * Holds the product ID strings for in-app purchases, each built from one shared prefix. The IDs
 * are grouped into unmodifiable lists that purchase code checks membership against. The 1-month
 * and 12-month gold-service IDs are in both the gold-service list and the subscription list, so a
 * check against either group matches them.
 */
package com.zenvitec.lb;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * アプリ内課金のプロダクトID
 * (EXTENTION の綴りは呼び出し側に合わせている)
 */
public class LbInAppPurchaseConstants {

	/**
	 * Each ID below is this prefix plus a suffix, so changing the prefix changes every ID at once.
	 */
	private static final String PREFIX = "com.zenvitec.noteanytime.";

	// 無料配布
	public static final String PRODUCTID_ANYTIMESERVICE_TRIAL = PREFIX + "anytimeservice.trial";

	// 月額 ALL (ライブラリコンテンツ)
	public static final String PRODUCTID_SUBSCRIPTION_ITEMALL = PREFIX + "subscription.itemall.1month";

	// Gold サービス
	public static final String PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH = PREFIX + "goldservicenrs.base1.1month";
	public static final String PRODUCTID_NRS_GOLDSERVICE_BASE1_12MONTH = PREFIX + "goldservicenrs.base1.12month";

	// シェアサービス増量
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE1_THISMONTH = PREFIX + "shareservicenrs.extention.type1.thismonth";
	/**
	 * Type 2 has one constant for each term from 1 to 12 months; only the number in the suffix
	 * differs.
	 */
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_1MONTH = PREFIX + "shareservicenrs.extention.type2.1month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_2MONTH = PREFIX + "shareservicenrs.extention.type2.2month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_3MONTH = PREFIX + "shareservicenrs.extention.type2.3month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_4MONTH = PREFIX + "shareservicenrs.extention.type2.4month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_5MONTH = PREFIX + "shareservicenrs.extention.type2.5month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_6MONTH = PREFIX + "shareservicenrs.extention.type2.6month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_7MONTH = PREFIX + "shareservicenrs.extention.type2.7month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_8MONTH = PREFIX + "shareservicenrs.extention.type2.8month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_9MONTH = PREFIX + "shareservicenrs.extention.type2.9month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_10MONTH = PREFIX + "shareservicenrs.extention.type2.10month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_11MONTH = PREFIX + "shareservicenrs.extention.type2.11month";
	public static final String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_12MONTH = PREFIX + "shareservicenrs.extention.type2.12month";

	// 機能追加
	public static final String PRODUCTID_MAZEC_ADDON_EN = PREFIX + "mazec2.addon.en";
	/**
	 * This ID is in none of the grouped lists below, so checks built on those lists do not cover
	 * it.
	 */
	public static final String PRODUCTID_PEN_KARIGURAFI_EX = PREFIX + "pen.karigurafi.ex";

	/**
	 * Array of function add-on IDs, currently holding one entry.
	 */
	public static final String[] FUNCTION_MAZEC2_PRODUCT_IDS = {
		PRODUCTID_MAZEC_ADDON_EN,
	};

	/**
	 * These are unmodifiable views over fixed arrays: add, remove and set all throw, so each group
	 * stays as defined at class load.
	 */
	public static final List<String> FREE_PRODUCT_IDS = Collections.unmodifiableList(Arrays.asList(
		PRODUCTID_ANYTIMESERVICE_TRIAL
	));

	/**
	 * Both gold-service terms; the same two IDs also appear in SUBSCRIPTION_PRODUCT_IDS.
	 */
	public static final List<String> NRS_GOLDSERVICE_PRODUCT_IDS = Collections.unmodifiableList(Arrays.asList(
		PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH,
		PRODUCTID_NRS_GOLDSERVICE_BASE1_12MONTH
	));

	/**
	 * Thirteen IDs: the this-month type 1, then type 2 for 1 to 12 months in ascending order.
	 */
	public static final List<String> NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS = Collections.unmodifiableList(Arrays.asList(
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE1_THISMONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_1MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_2MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_3MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_4MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_5MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_6MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_7MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_8MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_9MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_10MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_11MONTH,
		PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_12MONTH
	));

	// 定期購読
	public static final List<String> SUBSCRIPTION_PRODUCT_IDS = Collections.unmodifiableList(Arrays.asList(
		PRODUCTID_SUBSCRIPTION_ITEMALL,
		PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH,
		PRODUCTID_NRS_GOLDSERVICE_BASE1_12MONTH
	));
}
