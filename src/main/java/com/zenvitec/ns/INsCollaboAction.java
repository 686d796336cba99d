package com.zenvitec.ns;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コラボの処理が終わったあとに行うこと
---------------------------------------------------------------------------*/
public interface INsCollaboAction
{
	/**
	 * @param	p_isCancelled	処理が中断されたか
	 */
	void action(boolean p_isCancelled);
}
