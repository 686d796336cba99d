/*
 * Decides which in-app products the app may use, and keeps the purchase state behind that decision
 * in NtUserDefaults under three key prefixes: "PurchaseProduct:" flags, "SubsPurchaseDate:"
 * yyyyMMdd integers and "RestoreProduct:" JSON snapshots. isPurchaseProduct checks a product in
 * order against the free ids, the stored flag plus LbInAppPurchaseManager's active state, and
 * NtTrialManager trials; the subscription and contents-privilege checks build on the same flag.
 * removeCanceledProducts and the RestoreProduct helpers prune that state against a list of
 * LbPurchaseInfo or read it back. The class also assembles store server URLs with an encoded
 * device and locale query string, and shows purchase outcome dialogs on the UI thread.
 */
package com.zenvitec.lb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Display;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.iab.LbPurchaseInfo;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

//////////////////////////////////////////////////////////////////////////////////////////////////

public class LbInAppPurchaseUtils
{
	//	ネットワーク接続チェック.
	public static boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)CmUtils.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when no network is active, and that case is mapped to
	    // false instead of being dereferenced.
	    return (networkInfo != null) ? networkInfo.isConnected() : false;
	}
	
	//	コンテンツをダウンロード可能か.
	public static boolean isPurchaseContentsPrivilege()
	{
		// 月額ALL が生きているか？
		return isSubscriptionItemAllAvailable();
	}

	/**
	 * True only when getSubscriptionItemAllStatus returns 1, meaning the monthly ALL product is
	 * flagged and active; the 0 and -1 cases both give false.
	 */
	public static boolean isSubscriptionItemAllAvailable()
	{
		int status = getSubscriptionItemAllStatus();
		return(status > 0);
	}
	
	/**
	 * Returns 1 when the id from getMonthlySubsItemId passes isPurchaseProductActually. Otherwise
	 * it returns 0 if no SubsPurchaseDate was ever saved for that id (read default -1), and -1 for
	 * a recorded purchase that is no longer active. The stored date is only tested for being
	 * negative.
	 */
	public static int getSubscriptionItemAllStatus()
	{
		int result = -1;
		String ProductId = getMonthlySubsItemId();
		if (isPurchaseProductActually(ProductId)) {
			result = 1;	// activeである
		} else {
			NtUserDefaults ud = NtUserDefaults.getInstance();
			int purchasedate = ud.getIntValue("SubsPurchaseDate:" + ProductId, -1);
			if ( purchasedate < 0 ) {
				result = 0;	// このitemALLに関し、購入歴がない
			} else {
				result = -1; // このitemALLに関し、購入歴はあるが課金はされていない
			}
		}
		return result;
	}
	
	/**
	 * Stores the purchase day as a yyyyMMdd integer under "SubsPurchaseDate:" plus the id; this is
	 * what lets getSubscriptionItemAllStatus tell -1 from 0, and it is the value that
	 * getPurchaseDate formats.
	 */
	public static void savePurchaseDate(String Productid,long purchaseTime)
	{
		NtUserDefaults ud = NtUserDefaults.getInstance();
		ud.setValue("SubsPurchaseDate:" + Productid, getPurchaseTimeForSave(purchaseTime));		
	}
	
	/**
	 * One formatter is shared by all callers, and it uses the default time zone, so the saved
	 * value is the local calendar day of the millisecond timestamp.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Formats epoch milliseconds as eight-digit yyyyMMdd text and parses that as an int; a parse
	 * failure yields 0, which getPurchaseDate then rejects because "0" is not eight characters
	 * long.
	 */
	public static int getPurchaseTimeForSave(long timeval)
	{
		int ret = 0;
		Date date = new Date(timeval);
        String str = sdf.format(date);
        try {
        	ret = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        	ret = 0;
		}
        return ret;
	}
	
	/**
	 * Returns an empty string when no date is stored (-1 default) or the stored number is not
	 * eight digits long; otherwise it splits the digits 4/2/2, so 12345678 becomes "1234/56/78"
	 * while 1234567 gives an empty string.
	 */
	public static String getPurchaseDate(String Productid)
	{
		String result = "";
		
		NtUserDefaults ud = NtUserDefaults.getInstance();
		int duedate = ud.getIntValue("SubsPurchaseDate:" + Productid, -1);
		if ( duedate < 0 ) {
			result = "";
		} else {
			String datestr = Integer.toString(duedate);
			if ( datestr.length() != "yyyyMMdd".length() ) {
				result = "";
			} else {
				result = String.format("%s/%s/%s", datestr.substring(0,4), datestr.substring(4,6), datestr.substring(6,8));
			}
		}
		
		return result;
	}

	
	// 	いずれかの MAZEC シリーズが購入済みか.
	public static boolean isPurchasedAnyMazec()
	{
		// Goes through isPurchaseProduct, so a MAZEC id that is free, flagged and active, or on
		// trial all count; it returns at the first such id in FUNCTION_MAZEC2_PRODUCT_IDS.
		for(int i=0; i<LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS.length; i++) {
			if(isPurchaseProduct(LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS[i])) return true;
		}
		return false;
	}
	
	//	指定製品が使用可能か.
	public static boolean isPurchaseProduct(String ProductId)
	{
		// Starts as true so that each earlier branch that matches just leaves it unchanged. The
		// checks run in order: null, free list, stored flag with active state, sync, and finally
		// the trial manager, whose answer is returned as is.
		boolean result = true;
		
		if(ProductId == null) {
			result = false;
		}
		else if(isFreeProduct(ProductId)) {
			// 使用可能
		}
		else if(isPurchaseProductActually(ProductId) == true) {
			// 使用可能
		}
		else if( isPurchaseProductBySync(ProductId) == true ) {
			// 使用可能
		} else {
			result = NtTrialManager.getInstance().isTryingProduct(ProductId);
		}

		return result;
	}

	/**
	 * Needs the "PurchaseProduct:" flag set by purchasedProduct. For a free id the flag alone is
	 * enough; for any other id LbInAppPurchaseManager must also report it active. A null id or a
	 * missing flag gives false without asking the manager.
	 */
	public static boolean isPurchaseProductActually(String ProductId)
	{
		boolean result = false;
		
		if(ProductId != null) {
			NtUserDefaults ud = NtUserDefaults.getInstance();
			if(ud.getBoolValue("PurchaseProduct:" + ProductId, false)) {
				if(isFreeProduct(ProductId)) {
					result = true;
				}
				else {
					result = LbInAppPurchaseManager.getInstance().isActiveProduct(ProductId);
				}
			}
		}
		
		return result;
	}

	//	同期済み製品か.
	public static boolean isPurchaseProductBySync(String ProductId)
	{
		// Returns false for any id, so in isPurchaseProduct this branch never grants use and
		// control goes on to the trial check.
		return false;
	}
	
	//	MAZEC プロダクトか.
	public static boolean isMazecProduct(String ProductId)
	{
		// This is a plain membership test against FUNCTION_MAZEC2_PRODUCT_IDS using equals; unlike
		// isPurchasedAnyMazec, it says nothing about ownership.
		if(ProductId == null) {
			return false;
		}
		for(String id : LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS) {
			if(id.equals(ProductId)) {
				return true;
			}
		}
		return false;
	}
	
	// 無料(Free)配布プロダクトか.
	public static boolean isFreeProduct(String ProductId)
	{
		// Exact, case-sensitive match against FREE_PRODUCT_IDS; a null id returns false at once.
		if(ProductId == null) {
			return false;
		}
		for(String id : LbInAppPurchaseConstants.FREE_PRODUCT_IDS) {
			if(id.equals(ProductId)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isGoldServiceProductId(String ProductId)
	{
		// Same exact-match test against NRS_GOLDSERVICE_PRODUCT_IDS; getSavedPurchaseInfo uses it
		// to choose which restore snapshots to return.
		if(ProductId == null) {
			return false;
		}
		for (String id : LbInAppPurchaseConstants.NRS_GOLDSERVICE_PRODUCT_IDS) {
			if(id.equals(ProductId)) return true;
		}
		return false;
	}
	
	public static boolean isShareServiceExtentionProductId(String ProductId)
	{
		// Exact match against NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS, and the second of the two
		// filters used in getSavedPurchaseInfo.
		if(ProductId == null) {
			return false;
		}
		for (String id : LbInAppPurchaseConstants.NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS) {
			if(id.equals(ProductId)) return true;
		}
		return false;
	}
	

	// 残り月数に対応する延長プロダクトID(12か月以上は12か月分)
	public static String canPurchaseShareExtentionTermProductId(int remain)
	{
		// Months below 1 give null, 1 to 11 pick the matching TYPE2 id, and anything from 12 up
		// falls to the default 12-month id, so remain 15 yields the 12MONTH product.
		if( remain < 1 ) return null;
		
		String productID;
		switch( remain ) {
		case 1:  productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_1MONTH;  break; 
		case 2:  productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_2MONTH;  break; 
		case 3:  productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_3MONTH;  break; 
		case 4:  productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_4MONTH;  break;
		case 5:  productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_5MONTH;  break; 
		case 6:  productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_6MONTH;  break; 
		case 7:  productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_7MONTH;  break; 
		case 8:  productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_8MONTH;  break; 
		case 9:  productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_9MONTH;  break; 
		case 10: productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_10MONTH; break;
		case 11: productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_11MONTH; break;
		default: productID = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_12MONTH;
		}
		return productID;
	}
	
	
	//	定期購読プロダクトか.
	public static boolean isSubscriptionProduct(String ProductId)
	{
		// Exact match against SUBSCRIPTION_PRODUCT_IDS; a null id gives false.
		if(ProductId == null) {
			return false;
		}
		for(String id : LbInAppPurchaseConstants.SUBSCRIPTION_PRODUCT_IDS) {
			if(id.equals(ProductId)) {
				return true;
			}
		}
		return false;
	}

	// 無料(Free)配布プロダクトを購入済に.
	public static void useFreeProduct(String ProductId)
	{
		// Only ids in FREE_PRODUCT_IDS get the flag and all others are ignored, so this call
		// cannot mark a paid product as owned.
		if(isFreeProduct(ProductId)) {
			purchasedProduct(ProductId);
		}
	}
	
	//	購入済セットを設定.
	public static void purchasedProduct(String ProductId)
	{
		// Sets only the stored flag; for a paid id that flag counts in isPurchaseProductActually
		// only while LbInAppPurchaseManager also reports the id as active.
		NtUserDefaults ud = NtUserDefaults.getInstance();
		ud.setValue("PurchaseProduct:" + ProductId, true);
	}

	private static boolean containsProduct(List<LbPurchaseInfo> purchases, String sku)
	{
		// Linear scan comparing each purchase's sku with equals, stopping at the first hit.
		boolean result = false;
		for(LbPurchaseInfo p : purchases){
			if(p.getSku().equals(sku)){
				result = true;
				break;
			}
		}
		return result;
	}

	// 購入処理がキャンセルされた／アクティブでなくなった項目について対応付けを解除する
	public static void removeCanceledProducts(List<LbPurchaseInfo> purchases)
	{
		// The list passed in is treated as the full set of ids to keep: every "PurchaseProduct:"
		// key whose id is missing from it is removed, free ids included. The Gold base one-month
		// id is the one exception.
		int prefix_length = "PurchaseProduct:".length();
		
		NtUserDefaults ud = NtUserDefaults.getInstance();
		SharedPreferences storage = ud.getStorage();
		Map<String,?> map = storage.getAll();
		
		for(Map.Entry<String,?> entry : map.entrySet()){
			String key = entry.getKey();
			if(key.startsWith("PurchaseProduct:")){
				String prodId = key.substring(prefix_length);
				if(containsProduct(purchases, prodId) == false){
					// Gold サービスは、コンテンツ特権が無効な場合のみ解除する
					if (prodId.equals(LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH)) {
						// The Gold base one-month flag is kept while isPurchaseContentsPrivilege
						// (the active monthly ALL subscription) is true, and removed otherwise.
						if( LbInAppPurchaseUtils.isPurchaseContentsPrivilege() == false ) {
							CmLog.debug("canceled %s", prodId);
							ud.removeValue(key);
						}
					} else {
						CmLog.debug("canceled %s", prodId);
						ud.removeValue(key);
					}
				}
			}
		}
	}
	
	// コンテンツが無制限にアクセス可能である
	public static boolean isContentsUnlimited()
	{
		// True if any one source grants access: the AnyTrialOrGold feature from NtFeatureManager,
		// the active monthly ALL subscription, or the flag set by
		// setupIsPurchasedNA1NoteSheetItem.
		boolean isLimited   = NtFeatureManager.getInstance().isAvailable(NtFeature.AnyTrialOrGold) ||
				LbInAppPurchaseUtils.isPurchaseContentsPrivilege() ||
				LbInAppPurchaseUtils.isPurchasedNA1NoteSheetItem(NtUserDefaults.getInstance());
		return isLimited;
	}
	
	// Note Anytime1からの購入済みアイテムがあるか
	public static boolean isPurchasedNA1NoteSheetItem(NtUserDefaults ud)
	{
		// A null argument falls back to the shared NtUserDefaults instance; the flag reads false
		// until setupIsPurchasedNA1NoteSheetItem sets it.
		if(ud == null) ud = NtUserDefaults.getInstance();
		return ud.getBoolValue("ContentsDownloadAllowedByNA1PurcasedInfo", false);
	}
	
	// Note Anytime1からの購入済みアイテムがあるか確認する
	public static void setupIsPurchasedNA1NoteSheetItem(NtUserDefaults ud)
	{
		if(ud == null) ud = NtUserDefaults.getInstance();
		List<String> ids = new ArrayList<String>();
		ids.add("note.product001.presentation.modern");
		ids.add("note.product002.presentation.casual");
		ids.add("sheet.product004.cover.pattern");
		ids.add("sheet.product005.cover.leather");
		ids.add("sheet.product015.planner2013.monday");
		ids.add("sheet.product016.planner2013.monday");
		ids.add("sheet.product018.planner2013.sunday");
		ids.add("sheet.product019.planner2013.sunday");
		ids.add("item.product006.calligraphy.odawara");
		ids.add("item.product007.alphabet.hyodo");
		ids.add("item.product008.child.hyodo");
		ids.add("item.product009.businessman.hyodo");
		ids.add("item.product014.happyholidays.xdesign");
		ids.add("item.product020.2013calendarjhmon.zenvitec");
		ids.add("item.product021.2013plannerjhmon.zenvitec");
		ids.add("item.product022.2013calendarjrmon.zenvitec");
		ids.add("item.product023.2013plannerjrmon.zenvitec");
		ids.add("item.product024.2013calendar.hyodo");
		ids.add("item.product025.2013calendarjh.hyodo");
		ids.add("item.product029.2013calendarjhsun.zenvitec");
		ids.add("item.product030.2013plannerjhsun.zenvitec");
		ids.add("item.product031.2013calendarjrsun.zenvitec");
		ids.add("item.product032.2013plannerjrsun.zenvitec");
		ids.add("item.product033.2013calendarahmon.zenvitec");
		ids.add("item.product034.2013plannerahmon.zenvitec");
		ids.add("item.product035.2013calendarahsun.zenvitec");
		ids.add("item.product036.2013plannerahsun.zenvitec");
		ids.add("item.product037.clock.hyodo");
		// Each id is checked with the "com.zenvitec.noteanytime." prefix through
		// isPurchaseProduct, so free and trial products also count. The first match sets the flag
		// and stops. The flag is never cleared here, so once it is true it stays true.
		for (String prodId : ids){
			String p_id = "com.zenvitec.noteanytime." + prodId;
			if(isPurchaseProduct(p_id)) {
				ud.setValue("ContentsDownloadAllowedByNA1PurcasedInfo", true);
				break;
			}
		}
		
	}
	
	// システムのデフォルトLocale言語項目
	public static String systemPreferredLanguageString()
	{
		// Language code from the JVM default locale, such as "ja"; systemCurrentLocaleString reads
		// the context's resource configuration instead.
		String lang = Locale.getDefault().getLanguage();
		return lang;
	}
	
	// システム設定されているLocale言語項目
	public static String systemCurrentLocaleString(Context context)
	{
		// Reads the locale field of the given context's resource configuration; postParameter
		// passes the current activity here.
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		return lang;	}
	
	// システムのtimezone
	public static String systemTimeZone()
	{
		// Time zone id of the JVM default, such as "Asia/Tokyo", which is sent as the timezone
		// parameter.
		String timezoneString = TimeZone.getDefault().getID();
		return timezoneString;
	}
	
	// Cabinetサーバーベースurl
	public static String baseURL()
	{
		// A single base address ending in a slash; every URL helper below starts from it.
		final String url_prod     = "https://store.example/";
		String url = url_prod;
		return url;
	}
	
	// Cabinetサーバーurl
	public static String baseURL(String pathname)
	{
		// Plain concatenation with no separator logic, so pathname must supply its own slashes
		// where needed; appendPath is the helper that inserts one.
		return LbInAppPurchaseUtils.baseURL() + pathname;
	}
	
	// Cabinetサーバーurl(store 配下)
	public static String storeURL(String pathname)
	{
		// The result is the base, then "store", then pathname; loginURL passes "/Login", which
		// gives the base followed by "store/Login".
		return LbInAppPurchaseUtils.baseURL("store") + pathname;	
	}
	
	// Cabinetログインパス
	public static String loginURL()
	{
		// Login
		String loginURL = storeURL("/Login")
				+ "?id=" + "guest" 
				+ "&pass=" + LbInAppPurchaseUtils.encodeURIComponent("")
				+ postParameter();
		
		// The query opens with "?" here because the string from postParameter begins with "&" and
		// must follow at least one existing parameter.
		return loginURL;
	}
	
	// Cabinet購入パス
	public static String purchaseURL(String pathname)
	{
		// Joins the base, "/mmjeditor2" and pathname by plain concatenation.
		return LbInAppPurchaseUtils.baseURL("/mmjeditor2") + pathname;
	}
	
	// Cabinetサーバーポスト情報
	public static String postParameter()
	{
		// The current activity is dereferenced with no null check, so this must run while
		// UiCurrentActivityManager has one; it supplies both the display size and the context for
		// osLocale2.
		Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
		Display display = act.getWindowManager().getDefaultDisplay();
		Point out = new Point();
		// getSize fills out with the display's width and height in pixels, which are sent as
		// resolution "x*y", for example 1080*1920.
		display.getSize(out);
		
		// Builds eleven name=value pairs in a fixed order, and each value is passed through
		// encodeURIComponent before it is inserted.
		@SuppressWarnings("deprecation")
		final String postParameterString = String.format("&product=%s&version=%s&clientLocale=%s&osLocale1=%s&osLocale2=%s&timezone=%s&os=%s&osVersion=%s&device=%s&network=%s&resolution=%s",
                // android固有
                LbInAppPurchaseUtils.encodeURIComponent("Android-Draw-G-Kigyo"),
                LbInAppPurchaseUtils.encodeURIComponent(ModelInfo.getProductVersion()),
                LbInAppPurchaseUtils.encodeURIComponent(NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale())),
                // old android locale
                LbInAppPurchaseUtils.encodeURIComponent(LbInAppPurchaseUtils.systemPreferredLanguageString()),
                LbInAppPurchaseUtils.encodeURIComponent(LbInAppPurchaseUtils.systemCurrentLocaleString(act)),
                LbInAppPurchaseUtils.encodeURIComponent(LbInAppPurchaseUtils.systemTimeZone()),
                //
                LbInAppPurchaseUtils.encodeURIComponent("Android"),
                LbInAppPurchaseUtils.encodeURIComponent(Integer.toString(Build.VERSION.SDK_INT)), // SDK ver
                LbInAppPurchaseUtils.encodeURIComponent(String.format("%s %s", Build.BRAND, Build.PRODUCT)),
                LbInAppPurchaseUtils.encodeURIComponent("wifi"), // NetworkStatus
                LbInAppPurchaseUtils.encodeURIComponent(String.format("%d*%d", out.x,out.y))
                );
		
		return postParameterString;
	}
	
	public static String encodeURIComponent(String str)
	{
		// Uri.encode percent-encodes every character except letters, digits and "_-!.~'()*", so
		// spaces, "&", "=" and "/" inside a value cannot split the query.
		return Uri.encode(str);
	}
	
	public static String appendPath(String base, String path)
	{
		// Adds one "/" only when base lacks a trailing slash: appendPath("a", "b") and
		// appendPath("a/", "b") both give "a/b". A leading slash on path is kept as is.
		return base + (base.endsWith("/") ? "" : "/") + path;
	}
	
	public static void showOfflineMessage()
	{
		// Like the other show methods, this loads its texts from the application context's
		// resources and displays them through showDialog, so the caller needs no activity.
		Context ctx = CmUtils.getApplicationContext();
		String title = ctx.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message = ctx.getResources().getString(R.string.InAppPurchase_Msg_Offline);
		LbInAppPurchaseUtils.showDialog(message, title, null);
	}

	public static void showPurchasedMessage()
	{
		// Delegates with a null listener, which is passed on unchanged to CmUtils.confirmDialog.
		LbInAppPurchaseUtils.showPurchasedMessage(null);
	}
	
	public static void showPurchasedMessage(DialogInterface.OnClickListener listener)
    {
		Context act = CmUtils.getApplicationContext();
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message =  act.getResources().getString(R.string.InAppPurchase_Msg_Purchased_Product);
		LbInAppPurchaseUtils.showDialog(message, title, listener);        	
    }
	
	public static void showAlreadyPurchasedMessage()
    {
		Context act = CmUtils.getApplicationContext();
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message = act.getResources().getString(R.string.InAppPurchase_Msg_AlreadyPurchased_Product);
		LbInAppPurchaseUtils.showDialog(message, title, null);        	
    }

	public static void showRestoredMessage(DialogInterface.OnClickListener listener)
	{
		Context act = CmUtils.getApplicationContext();
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message = act.getResources().getString(R.string.InAppPurchase_Msg_Restored);
		LbInAppPurchaseUtils.showDialog(message, title, listener);
	}
	
	public static void showNoRestoreProductsMessage(DialogInterface.OnClickListener listener)
	{
		Context act = CmUtils.getApplicationContext();
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message = act.getResources().getString(R.string.Inapppurchase_Msg_No_Restred);
		LbInAppPurchaseUtils.showDialog(message, title, listener);
	}
	
	public static void showSuspendedPurchaseRestoredMessage(DialogInterface.OnClickListener listener)
	{
		Context act = CmUtils.getApplicationContext();
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message = act.getResources().getString(R.string.InAppPurchase_Msg_Restored_Suspended_Purchase);
		LbInAppPurchaseUtils.showDialog(message, title, listener);
	}
	
	public static void showInvalidAccountMessage()
    {
		Context act = CmUtils.getApplicationContext();
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message = act.getResources().getString(R.string.InAppPurchase_Msg_Invalid_Device_Account);
		LbInAppPurchaseUtils.showDialog(message, title, null);        	
	}
	
	public static void showInvalidAccountMessageForRestore()
	{
		Context act = CmUtils.getApplicationContext();
		// Uses the restore title rather than the purchase title that the other messages use.
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Restore);
		String message = act.getResources().getString(R.string.InAppPurchase_Msg_Invalid_Device_Account_For_Restore);
		LbInAppPurchaseUtils.showDialog(message, title, null);        	
	}
	
	public static void showPurchaseFailedMessage()
	{
		Context act = CmUtils.getApplicationContext();
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		// A failed purchase is reported with the invalid-product message text.
		String message = act.getResources().getString(R.string.InAppPurchase_Msg_Invalid_Product);
		LbInAppPurchaseUtils.showDialog(message, title, null);        	
	}
	
	//月額サービス無効
	public static void showSubscriptionNotAvailableMessage()
	{
		Context act = CmUtils.getApplicationContext();
		String title   = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message = act.getResources().getString(R.string.InAppPurchase_Subscription_Not_Available_Msg);
		LbInAppPurchaseUtils.showDialog(message, title, null);
	}
	
	//	購入後のサーバ通信に失敗
	public static void showPostPurchaseFailedMessage()
	{
		Context act = CmUtils.getApplicationContext();
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message = act.getResources().getString(R.string.InAppPurchase_Msg_PostPurchase_Failed);
		LbInAppPurchaseUtils.showDialog(message, title, null);
	}
	
	//	復元後のサーバ通信が完了
	public static void showPostPurchaseRestoredMessage()
	{
		Context act = CmUtils.getApplicationContext();
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message = act.getResources().getString(R.string.InAppPurchase_Msg_Restore_Success);
		LbInAppPurchaseUtils.showDialog(message, title, null);
	}
	
	//	復元後のサーバ通信に失敗
	public static void showPostPurchaseRestoreFailedMessage()
	{
		Context act = CmUtils.getApplicationContext();
		String title = act.getResources().getString(R.string.InAppPurchase_Title_Purchase);
		String message = act.getResources().getString(R.string.InAppPurchase_Msg_Restore_Failed);
		LbInAppPurchaseUtils.showDialog(message, title, null);
	}
	
	// keyが暗号化されている場合の復号
	public static String decodeKey(String src, final int OFFSET)
	{
		// After U+FFE5 is turned into a backslash, each character is shifted down by OFFSET. With
		// OFFSET 3, "d" (100) becomes "a" (97) and U+FFE5 becomes char 89, "Y"; results below zero
		// wrap modulo 65536 through the char cast.
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<src.length(); i++) {
			char ch = src.charAt(i);
			if(ch == '\uffe5') ch = '\\';
			buf.append((char)(ch - OFFSET));
		}
		return buf.toString();
	}
	
	public static String getMonthlySubsItemId()
	{
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// A stored "MonthlySubsItemId" overrides PRODUCTID_SUBSCRIPTION_ITEMALL, and the resulting
		// id drives the subscription status and contents-privilege checks.
		return ud.getStringValue("MonthlySubsItemId", LbInAppPurchaseConstants.PRODUCTID_SUBSCRIPTION_ITEMALL);
	}
	
	public static void showDialog(final String message, final String title, final DialogInterface.OnClickListener listener)
    {
		// The dialog is posted through CmTaskManager.safeRunOnUIThread, and any exception from
		// confirmDialog is logged together with the message text instead of reaching the caller.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
    			try {
					CmUtils.confirmDialog(message, title, listener);
    			} catch(Exception e) {
    				CmLog.error(e, String.format("IAP message : %s", message));
    			}
			}
		});
	}

	// 購入情報保存
	public static void savePurchaseInfo(String ProductId ,LbPurchaseInfo purchaseinfo)
	{
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// Stores the purchase's JSON under "RestoreProduct:" plus the given id.
		// getSavedPurchaseInfo parses it back with LbPurchaseInfo.parse, but only for Gold and
		// share-extension ids.
		String jsonstr =  purchaseinfo.getKindleJsonString();
		ud.setValue("RestoreProduct:" + ProductId, jsonstr);
	}	
	
	public static void clearPurchaseInfo(String ProductId)
	{
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// Removes only this id's snapshot; the purchase flags and dates stay in place.
		ud.removeValue("RestoreProduct:" + ProductId);
	}
	
	public static void clearAllPurchaseInfo()
	{
		NtUserDefaults ud = NtUserDefaults.getInstance();
		SharedPreferences storage = ud.getStorage();
		// Deletes every "RestoreProduct:" key and leaves all other keys untouched.
		Map<String,?> map = storage.getAll();
		
		for(Map.Entry<String,?> entry : map.entrySet()){
			String key = entry.getKey();
			if(key.startsWith("RestoreProduct:")){
				ud.removeValue(key);
			}
		}
	}
	
	//	保存内容(JSON文字列）をLbPurchaseInfoに戻す
	public static List<LbPurchaseInfo> getSavedPurchaseInfo()
	{
		List<LbPurchaseInfo> ret = new ArrayList<LbPurchaseInfo>();
		NtUserDefaults ud = NtUserDefaults.getInstance();
		SharedPreferences storage = ud.getStorage();
		int prefix_length = "RestoreProduct:".length();
		
		// Scans all stored keys and casts matching values to String. Snapshots for ids that are
		// neither Gold nor share-extension are skipped, and entries that LbPurchaseInfo.parse
		// turns into null are dropped.
		Map<String,?> map = storage.getAll();
		for(Map.Entry<String,?> entry : map.entrySet()){
			String key = entry.getKey();
			if(key.startsWith("RestoreProduct:")){
				String productId = key.substring(prefix_length);
				CmLog.debug("[LbInAppPurchaseUtils]getSavedPurchaseInfo:%s", entry.getValue());
				if(isGoldServiceProductId(productId) || isShareServiceExtentionProductId(productId)) {
					 String jsonstr = (String)entry.getValue();
					 LbPurchaseInfo p = LbPurchaseInfo.parse(jsonstr);
					 if(p != null){
						 ret.add(p);
					 }
				}
			}
		}
		return ret;
	}
	
	// 指定した商品がリストアの対象となっているか
	public static boolean needsToBeRestored(String prodId)
	{
		// Re-reads and re-parses all saved snapshots on every call, then matches the sku with
		// equals; only Gold and share-extension ids can give true, since getSavedPurchaseInfo
		// returns no others.
		List<LbPurchaseInfo> plist = getSavedPurchaseInfo();
		for( LbPurchaseInfo pInfo : plist ) {
			if( pInfo.getSku().equals(prodId) ) return true;
		}
		return false;
	}

}

//////////////////////////////////////////////////////////////////////////////////////////////////
