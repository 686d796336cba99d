/*
 * Maps a CsDCUserInfo to and from one map value in NtUserDefaults under a single key. The presence
 * of that map is what the cabinet code treats as being signed in. Each
 * getInstanceFromSystemSettings reads a fresh snapshot. Changes go back only through
 * updateUserInfoForSettings, so two instances can disagree until one is read again.
 */
package com.zenvitec.cs.dc.user;

import com.zenvitec.nt.NtUserDefaults;

import java.util.HashMap;
import java.util.Map;

/**
 * システム設定 (NtUserDefaults) に保存したサインイン中のユーザー情報
 */
public class CsDCUserInfoSettings
{
	private static final String KEY_USER_INFO = "CsDCUserInfo";

	private CsDCUserInfo _userInfo;

	private CsDCUserInfoSettings(CsDCUserInfo p_userInfo)
	{
		_userInfo = p_userInfo;
	}

	/** システム設定から読む */
	@SuppressWarnings("unchecked")
	public static CsDCUserInfoSettings getInstanceFromSystemSettings()
	{
		// No stored map gives an instance whose getUserInfo is null, meaning signed out.
		Map<String, Object> map = NtUserDefaults.getInstance().getMapValue(KEY_USER_INFO);
		if (map == null) {
			return new CsDCUserInfoSettings(null);
		}
		CsDCUserInfo info = new CsDCUserInfo();
		info.userId = (String)map.get("userId");
		info.email = (String)map.get("email");
		info.password = (String)map.get("password");
		info.loginedPassword = (String)map.get("loginedPassword");
		info.nickname = (String)map.get("nickname");
		Object userType = map.get("userType");
		// Any stored Number is narrowed to int, so a Long written back as 4 still reads as 4; a
		// missing or non-number value gives 0.
		info.userType = (userType instanceof Number) ? ((Number)userType).intValue() : 0;
		// Only a stored Boolean true turns sync on; a missing value or any other type gives false.
		info.useSync = Boolean.TRUE.equals(map.get("useSync"));
		return new CsDCUserInfoSettings(info);
	}

	/** サインイン中のユーザー (いなければ null) */
	public CsDCUserInfo getUserInfo()
	{
		return _userInfo;
	}

	/** ユーザー情報をシステム設定に保存する (null でサインアウト) */
	public void updateUserInfoForSettings(CsDCUserInfo p_userInfo)
	{
		// The cached record changes first, so this instance reflects the update even on the
		// removal path.
		_userInfo = p_userInfo;
		if (p_userInfo == null) {
			NtUserDefaults.getInstance().removeValue(KEY_USER_INFO);
			return;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userId", p_userInfo.userId);
		map.put("email", p_userInfo.email);
		map.put("password", p_userInfo.password);
		map.put("loginedPassword", p_userInfo.loginedPassword);
		map.put("nickname", p_userInfo.nickname);
		// Autoboxed to Integer and Boolean, which are the types the reader checks for.
		map.put("userType", p_userInfo.userType);
		map.put("useSync", p_userInfo.useSync);
		NtUserDefaults.getInstance().setValue(KEY_USER_INFO, map);
	}
}
