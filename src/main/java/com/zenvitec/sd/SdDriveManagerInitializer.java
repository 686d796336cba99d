/*
 * Startup hook that loads the saved joined-drive list into the SdDriveManager singleton.
 */
package com.zenvitec.sd;

/**
 * 起動時に共有ドライブの管理を用意する (NtStartup から)
 */
public class SdDriveManagerInitializer
{
	/** 保存したドライブの一覧を読み込む */
	public static void doInitialize()
	{
		SdDriveManager.getInstance().loadDriveList();
	}
}
