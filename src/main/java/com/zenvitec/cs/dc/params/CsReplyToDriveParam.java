package com.zenvitec.cs.dc.params;

/**
 * ドライブへの招待に答える (executeReplyToDriveWithParams) パラメーター
 */
public class CsReplyToDriveParam
{
	/**
	 * ID from an entry of CsGetDriveListResponse.invitedDrives.
	 */
	public String driveId;
	/** true で参加、false で断る */
	public boolean isAccept;
}
