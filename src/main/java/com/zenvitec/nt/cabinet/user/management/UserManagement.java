/*
 * Checks user input for the cloud cabinet; here only the rough shape of an email address.
 */
package com.zenvitec.nt.cabinet.user.management;

import java.util.regex.Pattern;

/**
 * クラウドキャビネットのユーザー入力のチェック
 */
public class UserManagement
{
	/** local@domain.tld の形 (空白なし、@ は1つ、ドメインに "." がある) */
	private static final Pattern MAIL_ADDRESS = Pattern.compile("^[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)+$");

	public static boolean isMailaddress(String p_address)
	{
		return p_address != null && MAIL_ADDRESS.matcher(p_address).matches();
	}
}
