/*
 * Keeps the server's drive and invitation lists as raw JSON arrays. A list absent from the
 * response stays an empty array, so neither field is null after readFrom.
 */
package com.zenvitec.cs.dc.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 参加しているドライブと招待されているドライブの一覧
 */
public class CsGetDriveListResponse extends CsResponseBaseAbstract
{
	/** driveId, name, owner, admin, status */
	public JSONArray drives = new JSONArray();
	/** driveId, name, inviter */
	public JSONArray invitedDrives = new JSONArray();

	@Override
	public void readFrom(JSONObject json) throws JSONException
	{
		super.readFrom(json);
		if (json.has("drives")) {
			// getJSONArray throws JSONException when the key holds anything but an array, JSON
			// null included.
			drives = json.getJSONArray("drives");
		}
		if (json.has("invitedDrives")) {
			invitedDrives = json.getJSONArray("invitedDrives");
		}
	}
}
