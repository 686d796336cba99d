/*
 * An invitation to a shared drive that has not been joined yet, built from one entry of the
 * server's invitation list.
 */
package com.zenvitec.sd.beans;

import org.json.JSONObject;

/**
 * 招待されている (まだ参加していない) 共有ドライブ
 */
public class SdInvitedDriveBean
{
	private final String _driveId;
	private final String _name;
	private final String _inviter;

	public SdInvitedDriveBean(String p_driveId, String p_name, String p_inviter)
	{
		_driveId = p_driveId;
		_name = p_name;
		_inviter = p_inviter;
	}

	/** 招待一覧の1件 (driveId, name, inviter) から */
	public static SdInvitedDriveBean fromJson(JSONObject p_json)
	{
		// Missing keys become "".
		return new SdInvitedDriveBean(p_json.optString("driveId"), p_json.optString("name"), p_json.optString("inviter"));
	}

	public String getDriveId()
	{
		return _driveId;
	}

	public String getName()
	{
		return _name;
	}

	/** 招待した人 */
	public String getInviter()
	{
		return _inviter;
	}
}
