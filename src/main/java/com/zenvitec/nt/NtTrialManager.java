/*
 * Tracks the one store product being tried, if any, in memory and also under a user-defaults key.
 * Starting or ending a trial notifies the feature manager, and ending it also removes the trial
 * library items. At startup, cleanTrialModeGarbage uses the stored key to find a trial that a
 * crash left unfinished and removes its items. Hiding the trial bar is a separate step,
 * endTrialModeUI.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.app.Fragment;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.ui.UiCurrentActivityManager;

/**
 * トライアルモード (ストアのプロダクトをお試し中) の管理。
 * お試し中のプロダクトは NtUserDefaults にも残し、異常終了後の起動時に後始末する。
 */
public class NtTrialManager {

	private static final String KEY_TRIAL_PRODUCT = "TrialModeProductId";
	private static final String TAG_TRIALMODEBAR = "TrialModeBar";

	/**
	 * The instance is created eagerly, so getInstance never returns null.
	 */
	private static final NtTrialManager _instance = new NtTrialManager();

	private String _trialProductId = null;

	private NtTrialManager() {
	}

	public static NtTrialManager getInstance() {
		return _instance;
	}

	// プロダクトのお試しを始める
	public synchronized void startTrialMode(String productId) {
		_trialProductId = productId;
		// The stored copy is what cleanTrialModeGarbage finds if the process dies before
		// endTrialMode.
		NtUserDefaults.getInstance().setValue(KEY_TRIAL_PRODUCT, productId);
		NtFeatureManager.getInstance().fireFeatureChanged();
	}

	public synchronized boolean isTrialMode() {
		return _trialProductId != null;
	}

	public synchronized boolean isTryingProduct(String productId) {
		return _trialProductId != null && _trialProductId.equals(productId);
	}

	// お試しを終え、お試し用に入れたライブラリアイテムを消す
	public void endTrialMode() {
		// Only the field change holds the lock; the cleanup and notification after it run outside
		// it.
		synchronized (this) {
			_trialProductId = null;
		}
		NtUserDefaults.getInstance().removeValue(KEY_TRIAL_PRODUCT);
		LbLibraryItemManager.getInstance().cleanupTrialItem();
		NtFeatureManager.getInstance().fireFeatureChanged();
	}

	// トライアルモードバーを隠す
	public void endTrialModeUI() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
				// If there is no current activity or it is finishing, there is no bar to hide.
				if (act == null || act.isFinishing()) {
					return;
				}
				Fragment bar = act.getFragmentManager().findFragmentByTag(TAG_TRIALMODEBAR);
				if (bar != null && !bar.isHidden()) {
					// commitAllowingStateLoss lets the hide go through even after the activity has
					// saved its state.
					act.getFragmentManager().beginTransaction().hide(bar).commitAllowingStateLoss();
				}
			}
		});
	}

	// 起動時: 前回終わらなかったお試しの後始末
	public void cleanTrialModeGarbage() {
		// While a trial is running in this process, its stored key is current rather than left
		// over, so its items are kept.
		if (isTrialMode()) {
			return;
		}
		String leftover = NtUserDefaults.getInstance().getStringValue(KEY_TRIAL_PRODUCT, null);
		if (leftover != null) {
			CmLog.info("[NtTrialManager] clean trial garbage : " + leftover);
			NtUserDefaults.getInstance().removeValue(KEY_TRIAL_PRODUCT);
			LbLibraryItemManager.getInstance().cleanupTrialItem();
		}
	}
}
