/*
 * Keeps this device's lobby identity in NtUserDefaults under two keys: a device code made locally
 * as a random UUID the first time it is asked for, and a device ID that is stored only when a
 * caller passes one in. valid() depends on the device ID alone.
 */
package com.zenvitec.ns;

import com.zenvitec.nt.NtUserDefaults;

import java.util.UUID;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コラボロビーでこの端末を表す情報。
	デバイスコードは端末で作り、デバイスIDはロビーの CreateUniqueID で受け取る。
---------------------------------------------------------------------------*/
public class NsCollaboDeviceInfo
{
	private static final String KEY_DEVICE_ID = "NsCollaboDeviceID";
	private static final String KEY_DEVICE_CODE = "NsCollaboDeviceCode";

	private static final NsCollaboDeviceInfo _instance = new NsCollaboDeviceInfo();

	public static NsCollaboDeviceInfo getInstance()
	{
		return _instance;
	}

	private NsCollaboDeviceInfo()
	{
	}

	/** ロビーに登録済みか (デバイスIDがあるか; デバイスコードは常にある) */
	public boolean valid()
	{
		String deviceId = getDeviceId();
		return deviceId != null && deviceId.length() > 0;
	}

	/** ロビーから受け取ったデバイスID (未登録なら null) */
	public String getDeviceId()
	{
		return NtUserDefaults.getInstance().getStringValue(KEY_DEVICE_ID);
	}

	public void setDeviceId(String p_deviceId)
	{
		NtUserDefaults.getInstance().setValue(KEY_DEVICE_ID, p_deviceId);
	}

	/** この端末のデバイスコード (初回に作って保存する) */
	public synchronized String getDeviceCode()
	{
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		String code = defaults.getStringValue(KEY_DEVICE_CODE);
		// A missing code and an empty stored code both lead to a new UUID. The method is
		// synchronized so two first-time callers can't each make and save a different code.
		if (code == null || code.length() == 0) {
			code = UUID.randomUUID().toString();
			defaults.setValue(KEY_DEVICE_CODE, code);
		}
		return code;
	}
}
