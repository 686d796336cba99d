/*
 * Holds the email and password given to the login call; the constructor stores both exactly as
 * passed.
 */
package com.zenvitec.cs.dc.params;

/**
 * ログイン (executeLoginWithParams) のパラメーター
 */
public class CsLoginParam
{
	public String email;
	public String password;

	public CsLoginParam(String p_email, String p_password)
	{
		email = p_email;
		password = p_password;
	}
}
