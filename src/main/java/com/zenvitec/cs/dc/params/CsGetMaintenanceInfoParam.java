package com.zenvitec.cs.dc.params;

/**
 * メンテナンス情報取得 (executeGetMaitenanceInfoWitParams) のパラメーター
 */
public class CsGetMaintenanceInfoParam
{
	/** true ならログイン中のセッションを付けて問い合わせる (起動時は false: ログイン前) */
	public boolean withSession;

	/**
	 * There is no default constructor: each caller decides whether a session is sent.
	 */
	public CsGetMaintenanceInfoParam(boolean p_withSession)
	{
		withSession = p_withSession;
	}
}
