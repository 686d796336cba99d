/*
 * Reads and writes a library's page layout as XML of pages holding ordered parts keyed by
 * entityId. parse returns a list of page maps, each holding the given page type and a list of part
 * maps. save writes the same maps back, so a parsed list saves unchanged except that the page type
 * is not written.
 */
package com.zenvitec.lb;

import android.util.Xml;

import com.zenvitec.lb.LbConstants.LbPageType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ライブラリのページ並び (index.xml) の読み書き。
 * <library><page><part entityId="..."/>...</page>...</library>
 */
public class LbLibraryIndexParser {

	// ページ ({"type", "partsArray"}) の一覧。part は {"entityId"} のみ
	public static List<Object> parse(LbPageType type, File file) throws Exception {
		List<Object> pages = new ArrayList<Object>();
		InputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			List<Object> parts = null;
			// Only start tags are examined and nesting is inferred from order: a part joins the
			// most recent page, and parts before any page are dropped.
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev != XmlPullParser.START_TAG) {
					continue;
				}
				if ("page".equals(parser.getName())) {
					Map<String, Object> page = new HashMap<String, Object>();
					parts = new ArrayList<Object>();
					page.put("type", type);
					page.put("partsArray", parts);
					pages.add(page);
				} else if ("part".equals(parser.getName()) && parts != null) {
					String entityId = parser.getAttributeValue(null, "entityId");
					// A part without an entityId is skipped.
					if (entityId != null) {
						Map<String, Object> part = new HashMap<String, Object>();
						part.put("entityId", entityId);
						parts.add(part);
					}
				}
			}
		} finally {
			in.close();
		}
		return pages;
	}

	@SuppressWarnings("unchecked")
	public static void save(List<Object> pages, File file) throws Exception {
		// FileOutputStream truncates an existing index before the new one is written.
		OutputStream out = new FileOutputStream(file);
		try {
			XmlSerializer xs = Xml.newSerializer();
			xs.setOutput(out, "UTF-8");
			// The XML declaration is written with standalone set to true.
			xs.startDocument("UTF-8", true);
			xs.startTag(null, "library");
			for (Object ob : pages) {
				List<Object> parts = (List<Object>)((Map<String, Object>)ob).get("partsArray");
				xs.startTag(null, "page");
				for (Object p : parts) {
					xs.startTag(null, "part");
					// Only entityId is written, so any other keys in the part maps are lost on
					// save.
					xs.attribute(null, "entityId", (String)((Map<String, Object>)p).get("entityId"));
					xs.endTag(null, "part");
				}
				xs.endTag(null, "page");
			}
			xs.endTag(null, "library");
			xs.endDocument();
		} finally {
			out.close();
		}
	}
}
