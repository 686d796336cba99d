/*
 * Names the drive by driveId and gives its new name in driveName.
 */
package com.zenvitec.cs.dc.params;

/**
 * ドライブ名変更 (executeRenameDriveWithParam) のパラメーター
 */
public class CsRenameDriveParam
{
	public String driveId;
	public String driveName;
}
