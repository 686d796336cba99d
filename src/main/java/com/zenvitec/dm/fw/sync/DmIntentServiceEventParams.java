package com.zenvitec.dm.fw.sync;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 同期処理からキャビネットへ知らせるイベント ("ProcessStart", "ANoteEnd", "Sd_OneDriveStart" など) と、その付帯情報。
 * 付帯情報の例: "action" (upload / download / delete), "entityId", "entityIds", "driveId", "driveName", "single"。
 */
public class DmIntentServiceEventParams implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _eventName;
	/**
	 * ConcurrentHashMap does not allow null keys or values.
	 */
	private final ConcurrentHashMap<String, Serializable> _exParams = new ConcurrentHashMap<String, Serializable>();

	public DmIntentServiceEventParams(String p_eventName)
	{
		_eventName = p_eventName;
	}

	public String getEventName()
	{
		return _eventName;
	}

	/**
	 * Returns the live map, so changes made by callers show up in this object.
	 */
	public ConcurrentHashMap<String, Serializable> getExParams()
	{
		return _exParams;
	}

	/** 付帯情報を加える (null は入れない) */
	public DmIntentServiceEventParams put(String p_key, Serializable p_value)
	{
		// A null value is skipped instead of throwing, but a null key still throws
		// NullPointerException.
		if (p_value != null) {
			_exParams.put(p_key, p_value);
		}
		return this;
	}
}
