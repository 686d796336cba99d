/*
 * Holds one immutable purchase record (sku, order id, time and token) and converts it to and from
 * a JSON string for storage. The sku is written under the key productId, and parse reads the same
 * keys back.
 */
package com.zenvitec.lb.iab;

import com.zenvitec.cm.CmLog;

import org.json.JSONObject;

/**
 * ストアから返る購入情報 1 件。保存には JSON 文字列を使う。
 */
public class LbPurchaseInfo {

	private final String _sku;
	private final String _orderId;
	private final long _purchaseTime;
	private final String _purchaseToken;

	public LbPurchaseInfo(String sku, String orderId, long purchaseTime, String purchaseToken) {
		_sku = sku;
		_orderId = orderId;
		_purchaseTime = purchaseTime;
		_purchaseToken = purchaseToken;
	}

	public String getSku() {
		return _sku;
	}

	public long getPurchaseTime() {
		return _purchaseTime;
	}

	// 保存用 JSON 文字列
	public String getKindleJsonString() {
		// Any exception is logged and turned into null, so callers must treat null as "could not
		// serialize".
		try {
			JSONObject json = new JSONObject();
			json.put("productId", _sku);
			json.put("orderId", _orderId);
			json.put("purchaseTime", _purchaseTime);
			json.put("purchaseToken", _purchaseToken);
			return json.toString();
		} catch (Exception e) {
			CmLog.error(e, "[LbPurchaseInfo] getKindleJsonString");
			return null;
		}
	}

	// getKindleJsonString の逆。読めなければ null
	public static LbPurchaseInfo parse(String jsonStr) {
		if (jsonStr == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(jsonStr);
			// productId is required because getString throws, so a missing one makes parse return
			// null. The other keys default to null or 0; for example {"productId":"a"} gives
			// orderId null and purchaseTime 0.
			return new LbPurchaseInfo(json.getString("productId"), json.optString("orderId", null),
					json.optLong("purchaseTime", 0), json.optString("purchaseToken", null));
		} catch (Exception e) {
			CmLog.error(e, "[LbPurchaseInfo] parse");
			return null;
		}
	}
}
