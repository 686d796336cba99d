/*
 * A singleton that decides from a feature's tag whether it can be used: Gold needs any Gold
 * product to be purchased, GoldOrTrial also accepts trial mode, and every other feature is always
 * on. It also keeps the listeners that fireFeatureChanged notifies.
 */
package com.zenvitec.nt;

import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.lb.LbInAppPurchaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 機能の使用可否 (購入状態・トライアルから決める)
 */
public class NtFeatureManager {

	public interface FeatureChangedEventHandler {
		void invoke(NtFeatureManager manager);
	}

	private static final NtFeatureManager _instance = new NtFeatureManager();

	private final List<FeatureChangedEventHandler> _handlers = new ArrayList<FeatureChangedEventHandler>();

	private NtFeatureManager() {
	}

	public static NtFeatureManager getInstance() {
		return _instance;
	}

	public boolean isAvailable(NtFeature feature) {
		switch (feature._need) {
		case Gold:
			return isGold();
		case GoldOrTrial:
			return isGold() || NtTrialManager.getInstance().isTrialMode();
		default:
			return true;
		}
	}

	private boolean isGold() {
		// The check is true if any one of the listed product IDs is purchased, and it is done
		// again on every call.
		for (String id : LbInAppPurchaseConstants.NRS_GOLDSERVICE_PRODUCT_IDS) {
			if (LbInAppPurchaseUtils.isPurchaseProduct(id)) {
				return true;
			}
		}
		return false;
	}

	public void addFeatureChangedEventListener(FeatureChangedEventHandler handler) {
		synchronized (_handlers) {
			_handlers.add(handler);
		}
	}

	public void removeFeatureChangedEventListener(FeatureChangedEventHandler handler) {
		synchronized (_handlers) {
			_handlers.remove(handler);
		}
	}

	// 購入状態やトライアルが変わったときに呼ぶ
	public void fireFeatureChanged() {
		List<FeatureChangedEventHandler> list;
		synchronized (_handlers) {
			// Handlers run on a copy taken under the lock, so a handler can add or remove
			// listeners without disturbing the loop.
			list = new ArrayList<FeatureChangedEventHandler>(_handlers);
		}
		for (FeatureChangedEventHandler h : list) {
			h.invoke(this);
		}
	}
}
