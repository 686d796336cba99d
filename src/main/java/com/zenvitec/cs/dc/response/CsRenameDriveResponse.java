package com.zenvitec.cs.dc.response;

/**
 * ドライブ名変更の応答
 */
public class CsRenameDriveResponse extends CsResponseBaseAbstract
{
}
