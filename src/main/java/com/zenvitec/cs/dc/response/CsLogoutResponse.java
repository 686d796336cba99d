package com.zenvitec.cs.dc.response;

/**
 * ログアウトの応答
 */
public class CsLogoutResponse extends CsResponseBaseAbstract
{
}
