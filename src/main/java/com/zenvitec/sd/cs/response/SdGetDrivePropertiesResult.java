/*
 * Parsed reply to a drive-properties request: the member count, the member list and a display
 * string of used over quota space. readFrom fills the fields after the base class reads the common
 * response fields.
 */
package com.zenvitec.sd.cs.response;

import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ドライブのプロパティ (メンバー、使用量)。エラーコードは 11007 (アクセスできない)、11011 (削除済み)、11008 (操作できない) など。
 */
public class SdGetDrivePropertiesResult extends CsResponseBaseAbstract
{
	public int memberCount;

	/** メンバーのメールアドレス */
	public List<String> members = new ArrayList<String>();

	/** 表示用の使用量 ("1.5 MB / 1.0 GB") */
	public String amountUsed;

	@Override
	public void readFrom(JSONObject json) throws JSONException
	{
		// The base class fields are read first.
		super.readFrom(json);
		memberCount = json.optInt("memberCount");
		JSONArray array = json.optJSONArray("members");
		// A missing members array leaves the list empty; the null check sits in the loop
		// condition.
		for (int i = 0; array != null && i < array.length(); i++) {
			members.add(array.getString(i));
		}
		// A missing byte count reads as 0 and shows as "0 B".
		amountUsed = formatSize(json.optLong("usedBytes")) + " / " + formatSize(json.optLong("quotaBytes"));
	}

	static String formatSize(long p_bytes)
	{
		// Divides by 1024 until the value is below 1024 or TB is reached. Example: 1536 gives 1.5
		// KB, 500 gives "500 B", and 1073741824 gives 1.0 GB; larger values stay in TB.
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double size = p_bytes;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// Below 1024 the byte count is shown as a whole number; above it, one decimal with a dot,
		// whatever the locale.
		return (unit == 0) ? p_bytes + " B" : String.format(Locale.US, "%.1f %s", size, units[unit]);
	}
}
