/*
 * Holds one replaceable reference; get and set are single volatile accesses with no compound
 * update.
 */
package com.zenvitec.cm.mutable;

/**
 * 無名クラスから書き換えられる値の入れ物。
 * バックグラウンドとUIスレッドの間で受け渡すので volatile にする。
 */
public class Mutable<T> {
	private volatile T _value;

	public Mutable() {
		_value = null;
	}

	public Mutable(T value) {
		_value = value;
	}

	public T getValue() {
		return _value;
	}

	public void setValue(T value) {
		_value = value;
	}
}
