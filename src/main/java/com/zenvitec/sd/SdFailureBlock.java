/*
 * Abstract callback for a failed drive operation. perform stores the error so call can read it
 * through getArgument, then runs call.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;

import java.util.concurrent.Callable;

/**
 * 共有ドライブ操作が失敗したときに呼ぶ処理。エラーは getArgument() で受け取る。
 */
public abstract class SdFailureBlock implements Callable<Void>
{
	private SdError _argument;

	public SdError getArgument()
	{
		return _argument;
	}

	/** エラーを渡して呼ぶ (例外はログに残す) */
	public void perform(SdError p_error)
	{
		_argument = p_error;
		try {
			call();
		} catch (Exception e) {
			// Anything call throws is logged and not passed back to the caller of perform.
			CmLog.error(e, "SdFailureBlock");
		}
	}
}
