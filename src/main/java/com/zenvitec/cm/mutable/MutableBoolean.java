/*
 * Boolean counterpart of Mutable: one volatile field with plain get and set.
 */
package com.zenvitec.cm.mutable;

/**
 * 無名クラスから書き換えられる boolean。
 */
public class MutableBoolean {
	private volatile boolean _value;

	public MutableBoolean(boolean value) {
		_value = value;
	}

	public boolean getValue() {
		return _value;
	}

	public void setValue(boolean value) {
		_value = value;
	}
}
