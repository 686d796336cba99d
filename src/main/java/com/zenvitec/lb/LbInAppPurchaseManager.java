/*
 * Keeps a lazily created singleton that answers purchase questions from an owned-purchase list.
 * Accepted purchases are written into the device's recorded purchase state through
 * LbInAppPurchaseUtils. The owned list starts empty and nothing here adds to it. As a result,
 * isActiveProduct is false for every ID, a restore records nothing, and purchase requests end in
 * the failed message. Restore runs on its own thread, passes the owned list to
 * removeCanceledProducts, and notifies NtFeatureManager.
 */
package com.zenvitec.lb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.iab.LbPurchaseInfo;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the app store's billing service (Google Play in-app billing).
 * This build has no store to talk to: the stand-in store owns no purchase, so no product is
 * active, a restore finds nothing and every purchase request comes back "not purchased".
 * The purchase checks of LbInAppPurchaseUtils stay in force on top of it.
 *
 * アプリ内課金の管理 (購入結果の処理, リストア)
 */
public class LbInAppPurchaseManager {

	/**
	 * Key in NtUserDefaults; an unset value reads as true.
	 */
	private static final String KEY_AUTO_RESTORE = "InAppPurchaseAutoRestore";

	/**
	 * Guarded by the class lock in getInstance and disposeIfExists; after disposal, the next
	 * getInstance call builds a fresh instance.
	 */
	private static LbInAppPurchaseManager _instance = null;

	// ストアから返った購入済み一覧 (スタンドインなので常に空)
	private final List<LbPurchaseInfo> _ownedPurchases = new ArrayList<LbPurchaseInfo>();
	/**
	 * Set only by disposeIfExists; when it is set, restoreProducts on this instance returns at
	 * once.
	 */
	private boolean _disposed = false;

	private LbInAppPurchaseManager() {
	}

	public static synchronized LbInAppPurchaseManager getInstance() {
		if (_instance == null) {
			_instance = new LbInAppPurchaseManager();
		}
		return _instance;
	}

	// ストア接続の破棄 (Activity 終了時)
	public static synchronized void disposeIfExists() {
		if (_instance != null) {
			_instance._disposed = true;
			_instance = null;
		}
	}

	// 起動時に自動リストアするか
	public static boolean getAutoRestoreSetting() {
		return NtUserDefaults.getInstance().getBoolValue(KEY_AUTO_RESTORE, true);
	}

	// ストア上で有効な (課金中の) プロダクトか
	public boolean isActiveProduct(String productId) {
		// Queries the owned list on every call instead of caching it, and compares SKUs exactly.
		for (LbPurchaseInfo p : queryPurchases()) {
			if (p.getSku().equals(productId)) {
				return true;
			}
		}
		return false;
	}

	// ストアへの問い合わせ: 購入済み一覧
	private synchronized List<LbPurchaseInfo> queryPurchases() {
		// Returns a copy taken under the instance lock, so callers iterate without holding the
		// lock and cannot change the owned list.
		return new ArrayList<LbPurchaseInfo>(_ownedPurchases);
	}

	/**
	 * ストアの購入済み一覧で端末の購入状態を置き換える。showMessage なら結果を表示する。
	 */
	public void restoreProductsAsync(final DialogInterface.OnClickListener afterAction, final boolean showMessage) {
		// The offline check applies only when a message will be shown; a silent restore goes ahead
		// without network.
		if (showMessage && !LbInAppPurchaseUtils.isNetworkAvailable()) {
			LbInAppPurchaseUtils.showOfflineMessage();
			return;
		}
		// The restore runs on a named background thread, so this method returns before it
		// finishes.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				restoreProducts(afterAction, showMessage);
			}
		}, "LbInAppPurchaseRestore");
		th.start();
	}

	void restoreProducts(DialogInterface.OnClickListener afterAction, boolean showMessage) {
		if (_disposed) {
			return;
		}
		List<LbPurchaseInfo> purchases = queryPurchases();
		CmLog.debug("[LbInAppPurchaseManager] restore : %d", purchases.size());
		for (LbPurchaseInfo p : purchases) {
			registerPurchase(p);
		}
		// Runs after every owned purchase is registered and receives the full owned list.
		LbInAppPurchaseUtils.removeCanceledProducts(purchases);
		// Fired even when nothing changed, so listeners re-read the purchase state after every
		// restore.
		NtFeatureManager.getInstance().fireFeatureChanged();

		if (showMessage) {
			// An empty store answer shows the nothing-to-restore message instead of the restored
			// one.
			if (purchases.isEmpty()) {
				LbInAppPurchaseUtils.showNoRestoreProductsMessage(afterAction);
			} else {
				LbInAppPurchaseUtils.showRestoredMessage(afterAction);
			}
		}
	}

	// ストアが購入済みと答えたプロダクトを端末に記録する
	private void registerPurchase(LbPurchaseInfo p) {
		String sku = p.getSku();
		LbInAppPurchaseUtils.purchasedProduct(sku);
		// The purchase date is saved only for subscription IDs; gold-service and share-service IDs
		// also keep the whole purchase record.
		if (LbInAppPurchaseUtils.isSubscriptionProduct(sku)) {
			LbInAppPurchaseUtils.savePurchaseDate(sku, p.getPurchaseTime());
		}
		if (LbInAppPurchaseUtils.isGoldServiceProductId(sku) || LbInAppPurchaseUtils.isShareServiceExtentionProductId(sku)) {
			LbInAppPurchaseUtils.savePurchaseInfo(sku, p);
		}
	}

	/**
	 * 購入画面の結果。購入データはストアの購入済み一覧で確かめてから記録する。
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled purchase screen, or one that returns no data, ends silently without any
		// message.
		if (resultCode != Activity.RESULT_OK || data == null) {
			CmLog.debug("[LbInAppPurchaseManager] purchase canceled : %d", resultCode);
			return;
		}
		LbPurchaseInfo p = LbPurchaseInfo.parse(data.getStringExtra("INAPP_PURCHASE_DATA"));
		// The returned data is recorded only when the owned list holds its SKU; a null parse
		// result or an unknown SKU shows the failure message.
		if (p != null && isActiveProduct(p.getSku())) {
			registerPurchase(p);
			NtFeatureManager.getInstance().fireFeatureChanged();
			LbInAppPurchaseUtils.showPurchasedMessage();
		} else {
			LbInAppPurchaseUtils.showPurchaseFailedMessage();
		}
	}

	// 購入要求 (ストアが購入済みと答えない限り購入にはならない)
	private static void requestPurchase(String productId, String productName) {
		CmLog.info("[LbInAppPurchaseManager] purchase request : " + productId + " " + productName);
		LbInAppPurchaseManager mgr = getInstance();
		// An owned ID gets the already-purchased message and every other ID the failed message; no
		// purchase flow is started.
		if (mgr.isActiveProduct(productId)) {
			LbInAppPurchaseUtils.showAlreadyPurchasedMessage();
		} else {
			LbInAppPurchaseUtils.showPurchaseFailedMessage();
		}
	}

	// ---- デバッグメニューから呼ばれる購入テスト ----

	public static void handleDummyPurchaseProduct(String productId, int nameResId) {
		requestPurchase(productId, loadString(nameResId));
	}

	public static void handleDummyPurchaseGoldServiceProduct(String productId, int nameResId) {
		requestPurchase(productId, loadString(nameResId));
	}

	// 旧サービス (名前は文字列で渡される)
	public static void handleDummyPurchaseOldServiceProduct(String productId, String productName) {
		requestPurchase(productId, productName);
	}

	public static void handleDummyPurchaseMonthlySubscription() {
		requestPurchase(LbInAppPurchaseUtils.getMonthlySubsItemId(), "monthly subscription");
	}

	// 端末に記録した購入状態をすべて消す
	public static void handleDummyNotPurchaseProduct() {
		// Passes an empty list to removeCanceledProducts, then clears all saved purchase info,
		// before listeners are told.
		LbInAppPurchaseUtils.removeCanceledProducts(new ArrayList<LbPurchaseInfo>());
		LbInAppPurchaseUtils.clearAllPurchaseInfo();
		NtFeatureManager.getInstance().fireFeatureChanged();
	}

	public static void handleDummyChangeAutoRestoreSetting() {
		// Flips the stored flag; on the first call the default true becomes false.
		NtUserDefaults.getInstance().setValue(KEY_AUTO_RESTORE, !getAutoRestoreSetting());
	}

	private static String loadString(int resId) {
		// Uses the application context, so resources load without an activity.
		return CmUtils.getApplicationContext().getString(resId);
	}
}
