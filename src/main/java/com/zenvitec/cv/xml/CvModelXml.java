/*
 * Serializes a model tree to nested XML and rebuilds it into an IModelManager. writeModel emits
 * kind, id, each property through writeValue, then each child, recursively. writeValue tags every
 * value with a type so reading restores the same Java type. read walks the same shape with a pull
 * parser. readValue and readModelContent each return with the parser on their own end tag, which
 * lets the enclosing loops continue with nextTag. Child models and model-valued properties are
 * both created through the manager.
 */
package com.zenvitec.cv.xml;

import android.util.Base64;
import android.util.Xml;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * モデルの木と XML（model.xml）との変換。
 * <pre>
 * &lt;model kind="$page" id="..."&gt;
 *   &lt;property name="title" type="string"&gt;...&lt;/property&gt;
 *   &lt;property name="info" type="dict"&gt;&lt;item key="a" type="int"&gt;1&lt;/item&gt;&lt;/property&gt;
 *   &lt;model kind="$layer" id="..."&gt;...&lt;/model&gt;
 * &lt;/model&gt;
 * </pre>
 */
class CvModelXml {
	private static final String TAG_MODEL = "model";
	private static final String TAG_PROPERTY = "property";
	private static final String TAG_ITEM = "item";

	/** root 以下を書く。dropPrivateLayer ならプライベートレイヤ（layerType="system:private"）を除く */
	static void write(IModel root, OutputStream out, boolean dropPrivateLayer) throws IOException {
		// The stream is flushed but not closed, so the caller decides when the zip entry or
		// encryptor ends.
		XmlSerializer s = Xml.newSerializer();
		s.setOutput(out, "UTF-8");
		s.startDocument("UTF-8", true);
		writeModel(s, root, dropPrivateLayer);
		s.endDocument();
		s.flush();
	}

	/**
	 * Properties come before children in the output, though readModelContent accepts them in any
	 * order.
	 */
	private static void writeModel(XmlSerializer s, IModel m, boolean dropPrivateLayer) throws IOException {
		s.startTag(null, TAG_MODEL);
		s.attribute(null, "kind", m.getKind());
		s.attribute(null, "id", m.getId());
		for (String name : m.getPropertyNames()) {
			writeValue(s, TAG_PROPERTY, "name", name, m.getPropertyAsObject(name), dropPrivateLayer);
		}
		for (IModel child = m.getFirstChild(); child != null; child = child.getNextSibling()) {
			// The check runs at every depth because writeModel recurses, and a skipped layer drops
			// its whole subtree.
			if (dropPrivateLayer && "system:private".equals(child.getPropertyAsString("layerType"))) {
				continue;
			}
			writeModel(s, child, dropPrivateLayer);
		}
		s.endTag(null, TAG_MODEL);
	}

	/**
	 * Writes one value as an element named tag. key goes into keyAttr only when not null, so list
	 * items carry no key and dict items carry one. The type attribute picks the branch readValue
	 * takes: Integer 5 becomes <item type="int">5</item>. Any other value type, such as a Short or
	 * a Set, throws IOException and fails the whole write.
	 */
	private static void writeValue(XmlSerializer s, String tag, String keyAttr, String key, Object v, boolean dropPrivateLayer) throws IOException {
		s.startTag(null, tag);
		if (key != null) {
			s.attribute(null, keyAttr, key);
		}
		if (v == null) {
			s.attribute(null, "type", "null");
		} else if (v instanceof String) {
			s.attribute(null, "type", "string");
			String str = (String)v;
			// A string XML cannot hold verbatim is stored as base64 of its UTF-8 bytes, flagged by
			// encoding="base64", which readValue checks before decoding.
			if (isXmlSafe(str)) {
				s.text(str);
			} else {
				s.attribute(null, "encoding", "base64");
				s.text(Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			}
		} else if (v instanceof Boolean) {
			s.attribute(null, "type", "bool");
			s.text(v.toString());
		} else if (v instanceof Integer) {
			s.attribute(null, "type", "int");
			s.text(v.toString());
		} else if (v instanceof Long) {
			s.attribute(null, "type", "long");
			s.text(v.toString());
		} else if (v instanceof Float) {
			s.attribute(null, "type", "float");
			s.text(v.toString());
		} else if (v instanceof Double) {
			s.attribute(null, "type", "double");
			s.text(v.toString());
		} else if (v instanceof byte[]) {
			s.attribute(null, "type", "bytes");
			s.text(Base64.encodeToString((byte[])v, Base64.NO_WRAP));
		} else if (v instanceof float[]) {
			s.attribute(null, "type", "floats");
			// Values are joined by single spaces, so {1.0f, 2.5f} becomes "1.0 2.5", and an empty
			// array gives empty text.
			StringBuilder sb = new StringBuilder();
			for (float f : (float[])v) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(f);
			}
			s.text(sb.toString());
		} else if (v instanceof List) {
			s.attribute(null, "type", "list");
			for (Object o : (List<?>)v) {
				writeValue(s, TAG_ITEM, null, null, o, dropPrivateLayer);
			}
		} else if (v instanceof Map) {
			s.attribute(null, "type", "dict");
			for (Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet()) {
				// Dict keys must be Strings; any other key type fails the cast.
				writeValue(s, TAG_ITEM, "key", (String)e.getKey(), e.getValue(), dropPrivateLayer);
			}
		} else if (v instanceof IModel) {
			// The nested model element sits inside the property element, where readValue steps
			// into it.
			s.attribute(null, "type", "model");
			writeModel(s, (IModel)v, dropPrivateLayer);
		} else {
			throw new IOException("unsupported property value: " + v.getClass().getName());
		}
		s.endTag(null, tag);
	}

	// XML の文字としてそのまま書けるか（制御文字・CR・対にならないサロゲートを含まないか）
	private static boolean isXmlSafe(String str) {
		// Scans UTF-16 units. Control characters below 0x20 other than newline and tab, U+FFFE,
		// U+FFFF and unpaired surrogates make a string unsafe. CR counts as unsafe because XML
		// parsers normalize line ends, so "a\r\nb" written as text would lose its CR, while base64
		// keeps it.
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c < 0x20 && c != '\n' && c != '\t') || c == 0xFFFE || c == 0xFFFF) {
				return false;
			}
			if (Character.isHighSurrogate(c)) {
				if (i + 1 >= str.length() || !Character.isLowSurrogate(str.charAt(i + 1))) {
					return false;
				}
				// Skips the low half of a valid pair, so a character outside the BMP, which takes
				// two units, passes.
				i++;
			} else if (Character.isLowSurrogate(c)) {
				return false;
			}
		}
		return true;
	}

	/** XML を読み、manager のルートモデルへ（プロパティと子を）加える */
	static void read(InputStream in, IModelManager manager) throws IOException, XmlPullParserException {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(in, "UTF-8");
		// Moves past the declaration to the first element, which must be model. Its kind and id
		// are not read, since the content goes into the manager's existing root.
		p.nextTag();
		p.require(XmlPullParser.START_TAG, null, TAG_MODEL);
		readModelContent(p, manager, manager.getRootModel());
	}

	private static IModel newModel(XmlPullParser p, IModelManager manager) throws IOException, XmlPullParserException {
		p.require(XmlPullParser.START_TAG, null, TAG_MODEL);
		String kind = p.getAttributeValue(null, "kind");
		if (kind == null) {
			throw new XmlPullParserException("model without kind", p, null);
		}
		try {
			// Only IllegalArgumentException falls back to a fresh ID; any other failure from
			// createModel propagates.
			return manager.createModel(kind, p.getAttributeValue(null, "id"));
		} catch (IllegalArgumentException ex) {
			// ID が使われていれば新しい ID にする
			return manager.createModel(kind);
		}
	}

	private static void readModelContent(XmlPullParser p, IModelManager manager, IModel m) throws IOException, XmlPullParserException {
		// Loops until the element's end tag. Any element not named property is treated as a child
		// model, so an unexpected tag fails in newModel's require.
		while (p.nextTag() == XmlPullParser.START_TAG) {
			if (TAG_PROPERTY.equals(p.getName())) {
				String name = p.getAttributeValue(null, "name");
				if (name == null) {
					throw new XmlPullParserException("property without name", p, null);
				}
				m.setProperty(name, readValue(p, manager));
			} else {
				IModel child = newModel(p, manager);
				m.appendChild(child);
				// The child joins the tree before its content is read, so its properties are set
				// on a model already attached.
				readModelContent(p, manager, child);
			}
		}
	}

	/**
	 * Called with the parser on the value's start tag, and returns with it on the matching end
	 * tag.
	 */
	private static Object readValue(XmlPullParser p, IModelManager manager) throws IOException, XmlPullParserException {
		String type = p.getAttributeValue(null, "type");
		if ("list".equals(type)) {
			ArrayList<Object> list = new ArrayList<Object>();
			// Items are read by recursion, so nested lists and dicts work, and an empty list
			// element yields an empty ArrayList.
			while (p.nextTag() == XmlPullParser.START_TAG) {
				list.add(readValue(p, manager));
			}
			return list;
		}
		if ("dict".equals(type)) {
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			while (p.nextTag() == XmlPullParser.START_TAG) {
				String key = p.getAttributeValue(null, "key");
				// LinkedHashMap keeps the written order; an item without a key attribute is stored
				// under a null key.
				map.put(key, readValue(p, manager));
			}
			return map;
		}
		if ("model".equals(type)) {
			// The first nextTag moves from the property's start tag to the nested model's.
			// readModelContent ends on the model's end tag, and the second nextTag lands on the
			// property's end tag.
			p.nextTag();
			IModel m = newModel(p, manager);
			readModelContent(p, manager, m);
			p.nextTag();
			return m;
		}
		// The encoding attribute must be read before nextText moves the parser off the start tag.
		boolean base64 = "base64".equals(p.getAttributeValue(null, "encoding"));
		// nextText leaves the parser on the end tag; for type null the empty text is read and then
		// dropped.
		String text = p.nextText();
		try {
			if ("null".equals(type)) {
				return null;
			} else if ("string".equals(type)) {
				return base64 ? new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8) : text;
			} else if ("bool".equals(type)) {
				// Boolean.valueOf never fails: anything other than "true", in any case, gives
				// false.
				return Boolean.valueOf(text);
			} else if ("int".equals(type)) {
				return Integer.valueOf(text);
			} else if ("long".equals(type)) {
				return Long.valueOf(text);
			} else if ("float".equals(type)) {
				return Float.valueOf(text);
			} else if ("double".equals(type)) {
				return Double.valueOf(text);
			} else if ("bytes".equals(type)) {
				return Base64.decode(text, Base64.NO_WRAP);
			} else if ("floats".equals(type)) {
				// Blank text gives an empty array, and "1.0 2.5" gives {1.0f, 2.5f}.
				String[] items = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
				float[] a = new float[items.length];
				for (int i = 0; i < a.length; i++) {
					a[i] = Float.parseFloat(items[i]);
				}
				return a;
			}
		} catch (IllegalArgumentException ex) {
			// A NumberFormatException or a bad base64 text both become a parse error naming the
			// type, such as "bad int value: ...".
			throw new XmlPullParserException("bad " + type + " value: " + ex.getMessage(), p, ex);
		}
		// Reached for an unknown type, or for a missing type attribute, since type is then null.
		throw new XmlPullParserException("unknown value type " + type, p, null);
	}
}
