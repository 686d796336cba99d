package com.zenvitec.ns;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コラボ関連のユーティリティ
---------------------------------------------------------------------------*/
public class NsCollaboUtils
{
	/**
	 * 出席者(プレゼンター/スピーカー/ビジター)の配列を、
	 * JSON配列の中身 ({...},{...}) の文字列にする
	 */
	public static String createRoleParamString(List<Map<String, Object>> p_members)
	{
		StringBuilder sb = new StringBuilder();
		if (p_members != null) {
			for (Map<String, Object> member : p_members) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(new JSONObject(member).toString());
			}
		}
		return sb.toString();
	}
}
