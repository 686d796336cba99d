package com.zenvitec.cs.dc.params;

/**
 * ドライブ削除 (executeDeleteDriveWithParam) のパラメーター
 */
public class CsDeleteDriveParam
{
	/**
	 * ID of the drive to delete, as in CsGetDriveListResponse.drives entries.
	 */
	public String driveId;
}
