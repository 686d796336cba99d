/*
 * Reads the new drive's ID after the shared fields; a response without driveId leaves it null.
 */
package com.zenvitec.cs.dc.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ドライブ作成の応答
 */
public class CsCreateDriveResponse extends CsResponseBaseAbstract
{
	public String driveId;

	@Override
	public void readFrom(JSONObject json) throws JSONException
	{
		super.readFrom(json);
		driveId = json.optString("driveId", null);
	}
}
