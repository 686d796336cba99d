/*
 * Contract for passing on low-memory notices: listeners register and unregister here, and each is
 * told through didReceiveMemoryWarning.
 */
package com.zenvitec.cm;

/**
 * メモリ不足の通知を配る。
 */
public interface ICmAppLowMemory {
	public interface ILowMemoryListener {
		public void didReceiveMemoryWarning();
	}

	/** メモリ不足を登録済みのリスナーすべてに通知する */
	public void onApplicationLowMemory();
	public void addLowMemoryEventListener(ILowMemoryListener listener);
	public void removeLowMemoryEventListener(ILowMemoryListener listener);
}
