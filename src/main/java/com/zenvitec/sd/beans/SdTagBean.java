/*
 * A tag name wrapper whose toString is the bare name.
 */
package com.zenvitec.sd.beans;

/**
 * 共有ドライブのフォルダ内のノートに付いたタグ
 */
public class SdTagBean
{
	public String tagName;

	public SdTagBean(String p_tagName)
	{
		tagName = p_tagName;
	}

	@Override
	public String toString()
	{
		return tagName;
	}
}
