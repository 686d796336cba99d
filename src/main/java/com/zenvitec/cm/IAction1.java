/*
 * Single-method callback that receives one value of type T.
 */
package com.zenvitec.cm;

/**
 * 引数1つの処理 (完了時のコールバックなど)
 */
public interface IAction1<T> {
	public void perform(T arg);
}
