package com.zenvitec.noteanytime;

import com.zenvitec.cm.CmUtils;

/** モデルごとの条件切り替え情報を保持するクラス。
 */
public class ModelInfo {
	//エディションビルド用フラグ
	public static final boolean isBeta = false;			//正式版でfalse
	/**
	 * Build-edition switches; because they are compile-time constants, branches guarded by them
	 * are fixed for each build.
	 */
	public static final boolean isBeta2 = false;		//正式版でfalse
	public static final boolean isEvalEdition = false;	//評価版ビルドの場合はtrue
	public static final boolean isForBiz = false;		//業務用
	public static final boolean isForConsumer = false;	//コンシューマー
	public static final boolean isFree = false;		// フリービルド
	public static final boolean isKindle = false;		// Kindleビルド
	public static final boolean isShare = false;		// シェアビルド
	public static final boolean isPremium = false;		// プレミアムビルド
	public static final boolean isThirdDmEnabled = false;	/** !<  第3世代デジタルメモ */
	public static final boolean isVoiceEnabled = true;		/** !< 音声コメントのイネーブルフラグ */
	public static final boolean isVoicePlayOnly = false;		/** !< 音声コメントの再生のみ */
	
	public static final boolean isForKigyo = true;					// 企業用

	public static final boolean isPreOwl = false;		/** !< プレフライト判定用フラグ */
	
	/**
	 * バージョン番号を取得する
	 * @return バージョン番号
	 */
	public static String getProductVersion(){
		return CmUtils.getProductVersion();
	}
	/**
	 * バージョン番号を取得する
	 * 第2位まで
	 * @return バージョン番号
	 */
	public static String getProductVersionToMinor(){
		// Trims the version to major.minor: "2.3.1" becomes "2.3"; "2.3" or a string with no dot
		// is returned unchanged.
		String version = getProductVersion();
		int pos = version.indexOf(".");
		if(pos != -1){
			// 1つ目の . の次に 2つ目の . があるか
			// Without a second dot the version is already major.minor and is kept whole.
			pos = version.indexOf(".", pos+1);
		}
		if(pos != -1){
			version = version.substring(0, pos);
		}
		return version;
	}
	//ビルドオプションの文字列を定義する
	public class BuildOptions {
		public static final String DOWNLOAD_SERVER_URL_BASE = "http://download.vendor.example/";
		public static final String CDN_SERVER_URL_BASE = "http://cdn.vendor.example/";
		public static final String LICENSE_SERVER_BASE_PATH = "mmjeditor2";
		public static final String REST_BASE_PATH = "mmjeditor2/2.0";
		public static final String DIGITAL_CABINET_URL_ROOT = "";
		public static final String DIGITAL_CABINET_URL_BASE = "https://cabinet.customer.example/";
		public static final String AUTHORITY = "com.zenvitec.note_el.provider";
		public static final String MAINT_CHECK_PATH = "maintenance2_common.txt";
		public static final String APP_BUNDLE_ID = "com.zenvitec.noteanytime";
		public static final String BUILD_PRODUCT_NAME = "Android-Draw-G-Kigyo";
	}
}
