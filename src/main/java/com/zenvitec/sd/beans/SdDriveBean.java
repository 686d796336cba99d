/*
 * A joined shared drive as listed by the server and as saved in the local drive list. fromJson and
 * toJson convert it both ways, so a bean survives a save and reload. Only the name can change
 * after construction.
 */
package com.zenvitec.sd.beans;

import org.json.JSONObject;

/**
 * 参加している共有ドライブ
 */
public class SdDriveBean
{
	/** 状態のビット: 期限切れ */
	public static final int STATUS_EXPIRED = 1;
	/** 状態のビット: 容量超過 */
	public static final int STATUS_OUT_OF_SPACE = 2;

	private final String _driveId;
	private String _name;
	private final boolean _owner;
	private final boolean _admin;
	/**
	 * null means the source had no status key.
	 */
	private final Integer _status;

	public SdDriveBean(String p_driveId, String p_name, boolean p_owner, boolean p_admin, Integer p_status)
	{
		_driveId = p_driveId;
		_name = p_name;
		_owner = p_owner;
		_admin = p_admin;
		_status = p_status;
	}

	/** ドライブ一覧の1件 (driveId, name, owner, admin, status) から */
	public static SdDriveBean fromJson(JSONObject p_json)
	{
		// Missing string keys become "" and missing booleans become false. status is read only
		// when the key exists, so a missing status stays null rather than 0.
		return new SdDriveBean(p_json.optString("driveId"), p_json.optString("name"),
				p_json.optBoolean("owner"), p_json.optBoolean("admin"),
				p_json.has("status") ? Integer.valueOf(p_json.optInt("status")) : null);
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("driveId", _driveId).put("name", _name).put("owner", _owner).put("admin", _admin);
			// Leaving out a null status keeps it null after fromJson reads the JSON back.
			if (_status != null) {
				json.put("status", _status.intValue());
			}
		} catch (org.json.JSONException e) {
			// Wrapped so callers need not handle a checked exception.
			throw new IllegalStateException(e);
		}
		return json;
	}

	public String getDriveId()
	{
		return _driveId;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String p_name)
	{
		// The only mutable field; updateDriveName sets it before saving the list.
		_name = p_name;
	}

	/** 自分が持ち主か */
	public boolean getOwner()
	{
		return _owner;
	}

	/** 自分が管理者か */
	public boolean isAdmin()
	{
		return _admin;
	}

	/** STATUS_* のビット (不明なら null) */
	public Integer getStatus()
	{
		return _status;
	}
}
