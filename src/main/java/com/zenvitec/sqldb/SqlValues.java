/*
 * Checks and deep-copies property values into a fixed set of supported types, compares them by
 * content, and converts a string-keyed property map to and from a tagged binary form. copy brings
 * input into the shapes the encoder handles: CharSequence becomes String, Short and Byte become
 * Integer, and Object[] becomes a list. Maps are copied with string keys only. encode writes a
 * count followed by name/value pairs, each value starting with a one-byte tag, and decode reads
 * the same layout back into a LinkedHashMap in stream order. A model reference is stored only as
 * its id and is turned back into a SqlModel through the caller's Resolver.
 */
package com.zenvitec.sqldb;

import com.zenvitec.df.model.IModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * プロパティ値の検査・複製と、バイト列への変換。
 */
class SqlValues {
	/** モデル参照の解決 */
	interface Resolver {
		/**
		 * Called by read for each 'R' tag with the id that write stored; an IOException thrown
		 * here passes out of decode.
		 */
		SqlModel resolve(String id) throws IOException;
	}

	/**
	 * 値を検査して複製する（List/Map は深く複製）。使えない型なら IllegalArgumentException。
	 */
	static Object copy(Object value, boolean allowModel) {
		// Immutable scalars are kept by reference; null is allowed and is later encoded as tag
		// '0'.
		if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer
			|| value instanceof Long || value instanceof Float || value instanceof Double) {
			return value;
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		// Widening means a Short or Byte is stored under tag 'I' and decodes as an Integer, e.g.
		// (short)5 comes back as Integer 5.
		if (value instanceof Short || value instanceof Byte) {
			return ((Number)value).intValue();
		}
		// Arrays are cloned so later changes by the caller do not reach the stored value.
		if (value instanceof byte[]) {
			return ((byte[])value).clone();
		}
		if (value instanceof float[]) {
			return ((float[])value).clone();
		}
		// An object array becomes a list view here, and the List branch below copies it into an
		// ArrayList, so it decodes as a list, not an array.
		if (value instanceof Object[]) {
			value = Arrays.asList((Object[])value);
		}
		if (value instanceof List) {
			ArrayList<Object> list = new ArrayList<Object>(((List<?>)value).size());
			for (Object o : (List<?>)value) {
				// Nested values are copied with allowModel false, so a model is accepted only at
				// the top level; a model inside a list or map throws.
				list.add(copy(o, false));
			}
			return list;
		}
		if (value instanceof Map) {
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet()) {
				// Keys are checked here because write casts every map key to String.
				if (!(e.getKey() instanceof String)) {
					throw new IllegalArgumentException("dictionary keys must be strings: " + e.getKey());
				}
				map.put((String)e.getKey(), copy(e.getValue(), false));
			}
			return map;
		}
		if (allowModel && value instanceof IModel) {
			return value;
		}
		// value cannot be null here because null returned at the first check.
		throw new IllegalArgumentException("unsupported property value: " + value.getClass().getName());
	}

	/**
	 * Arrays are compared by content because array equals compares identity, and lists and maps
	 * are compared recursively so nested arrays also match by content.
	 */
	static boolean equal(Object a, Object b) {
		if (a instanceof byte[] && b instanceof byte[]) {
			return Arrays.equals((byte[])a, (byte[])b);
		}
		if (a instanceof float[] && b instanceof float[]) {
			return Arrays.equals((float[])a, (float[])b);
		}
		if (a instanceof List && b instanceof List) {
			List<?> la = (List<?>)a, lb = (List<?>)b;
			if (la.size() != lb.size()) {
				return false;
			}
			for (int i = 0; i < la.size(); i++) {
				if (!equal(la.get(i), lb.get(i))) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof Map && b instanceof Map) {
			Map<?, ?> ma = (Map<?, ?>)a, mb = (Map<?, ?>)b;
			// Key sets must match first, so a key missing on one side is not taken for a key
			// holding null.
			if (!ma.keySet().equals(mb.keySet())) {
				return false;
			}
			for (Object k : ma.keySet()) {
				if (!equal(ma.get(k), mb.get(k))) {
					return false;
				}
			}
			return true;
		}
		// Mixed or scalar values fall back to equals, so Integer 1 and Long 1 are not equal.
		return a == null ? b == null : a.equals(b);
	}

	//------------------------------------------------------------------------
	// バイト列
	//------------------------------------------------------------------------
	static byte[] encode(Map<String, Object> props) {
		// Layout: an int count, then for each entry a length-prefixed UTF-8 name and a tagged
		// value; an IOException, which write also raises for an unsupported type, is rethrown as
		// IllegalStateException.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(props.size());
			for (Map.Entry<String, Object> e : props.entrySet()) {
				writeString(out, e.getKey());
				write(out, e.getValue());
			}
			out.flush();
			return bytes.toByteArray();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Reads what encode wrote; data that ends early throws EOFException, and a repeated name keeps
	 * the last value.
	 */
	static LinkedHashMap<String, Object> decode(byte[] data, Resolver resolver) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int count = in.readInt();
		LinkedHashMap<String, Object> props = new LinkedHashMap<String, Object>();
		for (int i = 0; i < count; i++) {
			String name = readString(in);
			props.put(name, read(in, resolver));
		}
		return props;
	}

	/**
	 * Each value is one tag byte followed by its payload, and containers recurse, e.g. Integer 7
	 * becomes 'I' then 00 00 00 07, five bytes in all.
	 */
	private static void write(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.writeByte('0');
		} else if (v instanceof String) {
			out.writeByte('S');
			writeString(out, (String)v);
		} else if (v instanceof Boolean) {
			out.writeByte('Z');
			out.writeBoolean((Boolean)v);
		} else if (v instanceof Integer) {
			out.writeByte('I');
			out.writeInt((Integer)v);
		} else if (v instanceof Long) {
			out.writeByte('J');
			out.writeLong((Long)v);
		} else if (v instanceof Float) {
			out.writeByte('F');
			out.writeFloat((Float)v);
		} else if (v instanceof Double) {
			out.writeByte('D');
			out.writeDouble((Double)v);
		} else if (v instanceof byte[]) {
			out.writeByte('B');
			out.writeInt(((byte[])v).length);
			out.write((byte[])v);
		} else if (v instanceof float[]) {
			float[] a = (float[])v;
			out.writeByte('f');
			out.writeInt(a.length);
			for (float f : a) {
				out.writeFloat(f);
			}
		} else if (v instanceof List) {
			out.writeByte('L');
			out.writeInt(((List<?>)v).size());
			for (Object o : (List<?>)v) {
				write(out, o);
			}
		} else if (v instanceof Map) {
			out.writeByte('M');
			out.writeInt(((Map<?, ?>)v).size());
			for (Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet()) {
				// The cast holds for maps that came through copy, which rejects non-string keys.
				writeString(out, (String)e.getKey());
				write(out, e.getValue());
			}
		} else if (v instanceof SqlModel) {
			out.writeByte('R');
			writeString(out, ((SqlModel)v).getId());
		} else {
			throw new IOException("unsupported value " + v.getClass().getName());
		}
	}

	private static Object read(DataInputStream in, Resolver resolver) throws IOException {
		int tag = in.readByte();
		switch (tag) {
		case '0': return null;
		case 'S': return readString(in);
		case 'Z': return in.readBoolean();
		case 'I': return in.readInt();
		case 'J': return in.readLong();
		case 'F': return in.readFloat();
		case 'D': return in.readDouble();
		case 'B': {
			// The length comes from the stream; a damaged negative length throws
			// NegativeArraySizeException.
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		}
		case 'f': {
			float[] a = new float[in.readInt()];
			for (int i = 0; i < a.length; i++) {
				a[i] = in.readFloat();
			}
			return a;
		}
		case 'L': {
			int n = in.readInt();
			ArrayList<Object> list = new ArrayList<Object>(n);
			for (int i = 0; i < n; i++) {
				list.add(read(in, resolver));
			}
			return list;
		}
		case 'M': {
			int n = in.readInt();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			for (int i = 0; i < n; i++) {
				String k = readString(in);
				map.put(k, read(in, resolver));
			}
			return map;
		}
		case 'R': return resolver.resolve(readString(in));
		default:
			// Any byte outside the known tags stops decoding with an IOException.
			throw new IOException("damaged value tag " + tag);
		}
	}

	/**
	 * The prefix counts UTF-8 bytes, not characters, e.g. "é" is written with length 2.
	 */
	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
