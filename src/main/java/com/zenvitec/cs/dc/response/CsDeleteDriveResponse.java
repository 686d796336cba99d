package com.zenvitec.cs.dc.response;

/**
 * ドライブ削除の応答
 */
public class CsDeleteDriveResponse extends CsResponseBaseAbstract
{
}
