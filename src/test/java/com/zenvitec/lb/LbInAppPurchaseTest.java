/*
 * Checks what decides whether a product is usable. A purchase flag set on the device alone does
 * not make GOLD available. A started trial does make it available, and ending the trial takes it
 * away again. A restore that finds nothing clears the local flag.
 */
package com.zenvitec.lb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LbInAppPurchaseTest {

	private static final String GOLD = LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH;

	@Test
	public void freeAndTrialProductsAreAvailableAndPaidOneIsNotWhileBillingAnswersUnpaid() {
		// The first free product id counts as purchased without any flag or trial.
		assertTrue(LbInAppPurchaseUtils.isPurchaseProduct(LbInAppPurchaseConstants.FREE_PRODUCT_IDS.get(0)));

		// 端末のフラグだけでは使えない (ストアが有効と答えない)
		LbInAppPurchaseUtils.purchasedProduct(GOLD);
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(GOLD));
		assertFalse(NtFeatureManager.getInstance().isAvailable(NtFeature.Gold));

		NtTrialManager.getInstance().startTrialMode(GOLD);
		assertTrue(LbInAppPurchaseUtils.isPurchaseProduct(GOLD));
		assertTrue(NtFeatureManager.getInstance().isAvailable(NtFeature.AnyTrialOrGold));

		NtTrialManager.getInstance().endTrialMode();
		// Once the trial has ended, the local flag set earlier in this test still does not make
		// the product available.
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(GOLD));
	}

	@Test
	public void restoreFindsNothingAndClearsLocalPurchaseFlags() {
		LbInAppPurchaseUtils.purchasedProduct(GOLD);
		LbInAppPurchaseManager.getInstance().restoreProducts(null, false);
		// The flag is stored under "PurchaseProduct:" plus the product id and read with false as
		// the default, so false means the restore removed the flag or set it to false.
		assertFalse(NtUserDefaults.getInstance().getBoolValue("PurchaseProduct:" + GOLD, false));
	}
}
