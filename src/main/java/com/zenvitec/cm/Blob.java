/*
 * Wraps a byte array; getBytes() returns the same array the constructor received.
 */
package com.zenvitec.cm;

/**
 * バイナリデータ (画像ファイルの中身など)
 */
public class Blob {
	private final byte[] _data;

	public Blob(byte[] data) {
		_data = data;
	}

	public byte[] getBytes() {
		return _data;
	}
}
