/*
 * Abstract callback for a successful drive operation. perform stores the result so call can read
 * it through getArgument, then runs call.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;

import java.util.concurrent.Callable;

/**
 * 共有ドライブ操作が成功したときに呼ぶ処理。結果は getArgument() で受け取る。
 */
public abstract class SdSuccessBlock implements Callable<Void>
{
	private Object _argument;

	public Object getArgument()
	{
		return _argument;
	}

	/** 結果を渡して呼ぶ (例外はログに残す) */
	public void perform(Object p_argument)
	{
		// The argument is whatever the operation hands over, such as the SdDriveBean from
		// updateDriveName or the drive id from clearDrive.
		_argument = p_argument;
		try {
			call();
		} catch (Exception e) {
			CmLog.error(e, "SdSuccessBlock");
		}
	}
}
