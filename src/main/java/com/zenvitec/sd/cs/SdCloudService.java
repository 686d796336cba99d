/*
 * Calls about one shared drive: each request posts the current session id and this drive's id to a
 * path under sd/1.0/. executeWithAutoLoginFor lets CsCloudService invoke one of this object's
 * execute methods by name, with automatic login.
 */
package com.zenvitec.sd.cs;

import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.sd.cs.params.SdGetDrivePropertiesParams;
import com.zenvitec.sd.cs.response.SdGetDrivePropertiesResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 1つの共有ドライブに対する呼び出し (sd/1.0/<call>)。セッションは CsCloudService のもの。
 */
public class SdCloudService
{
	private static final String BASE_PATH = "sd/1.0/";

	private final String _driveId;

	public SdCloudService(String p_driveId)
	{
		_driveId = p_driveId;
	}

	public String getDriveId()
	{
		return _driveId;
	}

	/** p_name(p_param) を自動ログイン付きで呼ぶ */
	public Object executeWithAutoLoginFor(String p_name, Object p_param)
	{
		// p_name must name a method of this class.
		return CsCloudService.invokeWithAutoLogin(this, p_name, p_param);
	}

	public SdGetDrivePropertiesResult executeGetDrivePropertiesWithParams(SdGetDrivePropertiesParams p_param)
	{
		return CsCloudService.postTo(BASE_PATH + "getDriveProperties", driveFields(), new SdGetDrivePropertiesResult());
	}

	private Map<String, String> driveFields()
	{
		// LinkedHashMap keeps sessionId ahead of driveId. The session id is read on every call, so
		// a refreshed login is picked up.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("sessionId", CsCloudService.getSessionId());
		fields.put("driveId", _driveId);
		return fields;
	}
}
