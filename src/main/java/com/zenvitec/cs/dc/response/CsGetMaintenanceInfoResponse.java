package com.zenvitec.cs.dc.response;

/**
 * メンテナンス情報の応答 (isUnderMaintenance と maintMessage は共通部分)
 */
public class CsGetMaintenanceInfoResponse extends CsResponseBaseAbstract
{
}
