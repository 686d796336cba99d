package com.zenvitec.cs.dc.params;

/**
 * ドライブ作成 (executeCreateDriveWithParam) のパラメーター
 */
public class CsCreateDriveParam
{
	/**
	 * The ID of the created drive comes back in CsCreateDriveResponse.driveId.
	 */
	public String driveName;
}
