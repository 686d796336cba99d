package com.zenvitec.cs.dc.response;

/**
 * ドライブへの招待に答えた応答
 */
public class CsReplyToDriveResponse extends CsResponseBaseAbstract
{
}
