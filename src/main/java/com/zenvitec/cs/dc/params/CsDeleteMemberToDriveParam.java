/*
 * Carries the ID of the drive to leave as the call's parameter object.
 */
package com.zenvitec.cs.dc.params;

/**
 * ドライブから抜ける (executeUnreferenceDriveWithParam) のパラメーター
 */
public class CsDeleteMemberToDriveParam
{
	public String driveId;
}
