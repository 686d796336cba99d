package com.zenvitec.cs.dc.user;

/**
 * サインインしているデジタルキャビネットのユーザー
 */
public class CsDCUserInfo
{
	/** ユーザーID */
	public String userId;

	/** メールアドレス (ログイン名) */
	public String email;

	/** サーバーに渡すパスワード */
	public String password;

	/** ログイン時に入力したパスワード */
	public String loginedPassword;

	/** 表示名 */
	public String nickname;

	/** ユーザー種別 (4: クラウドを使える会員) */
	public int userType;

	/** 同期を使うか */
	public boolean useSync;
}
