/*
 * Generic one-argument handler; invoke receives the event value of type T.
 */
package com.zenvitec.cm;

/**
 * イベントハンドラ
 */
public interface ICmEventHandler<T> {
	public void invoke(T arg);
}
