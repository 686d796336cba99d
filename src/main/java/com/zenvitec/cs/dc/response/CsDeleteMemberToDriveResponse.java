package com.zenvitec.cs.dc.response;

/**
 * ドライブから抜ける (メンバーから外す) 応答
 */
public class CsDeleteMemberToDriveResponse extends CsResponseBaseAbstract
{
}
