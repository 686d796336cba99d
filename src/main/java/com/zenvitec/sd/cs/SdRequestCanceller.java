/*
 * Cancellation flag shared between the code that starts a drive request and the thread that runs
 * it.
 */
package com.zenvitec.sd.cs;

/**
 * 共有ドライブへの要求 (ノートの取得など) を途中でやめさせる
 */
public class SdRequestCanceller
{
	/**
	 * volatile, so a cancel on one thread is seen by the thread that checks the flag.
	 */
	private volatile boolean _cancelled;

	public void cancel()
	{
		_cancelled = true;
	}

	public boolean isCancelled()
	{
		return _cancelled;
	}
}
