package com.zenvitec.sd;

import java.util.ArrayList;
import java.util.List;

/**
 * 共有ドライブのフォルダパス ("/a/b/") とタグの並び ([a, b]) の変換
 */
public class SdUtils
{
	private static final String PATH_SEPARATOR = "/";

	/** [a, b] なら "/a/b/"、null や空ならルート "/" */
	public static String pathFromTags(List<String> p_tags)
	{
		StringBuilder sb = new StringBuilder(PATH_SEPARATOR);
		if (p_tags != null) {
			for (String tag : p_tags) {
				sb.append(tag).append(PATH_SEPARATOR);
			}
		}
		return sb.toString();
	}

	/** "/a/b/" なら [a, b]、ルートや null なら空 */
	public static List<String> tagsFromPath(Object p_absPath)
	{
		List<String> tags = new ArrayList<String>();
		if (p_absPath != null) {
			for (String tag : p_absPath.toString().split(PATH_SEPARATOR)) {
				if (!tag.isEmpty()) {
					tags.add(tag);
				}
			}
		}
		return tags;
	}
}
