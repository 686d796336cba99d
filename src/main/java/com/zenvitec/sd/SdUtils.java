package com.zenvitec.sd;

import com.zenvitec.td.TdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 共有ドライブのフォルダパス ("/a/b/") とタグの並び ([a, b]) の変換 (TdUtils の文字列の並び版)
 */
public class SdUtils
{
	/** [a, b] なら "/a/b/"、null や空ならルート "/" */
	public static String pathFromTags(List<String> p_tags)
	{
		// Copied into an object list for TdUtils. Null passes through and gives the root.
		return TdUtils.createAbsPath((p_tags != null) ? new ArrayList<Object>(p_tags) : null);
	}

	/** "/a/b/" なら [a, b]、ルートや null なら空 */
	public static List<String> tagsFromPath(Object p_absPath)
	{
		List<String> tags = new ArrayList<String>();
		for (Object tag : TdUtils.getTagNameList(p_absPath)) {
			// Assumes that every tag name from TdUtils is a String.
			tags.add((String)tag);
		}
		return tags;
	}
}
