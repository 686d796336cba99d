package com.zenvitec.cm;

import android.content.Context;

/**
 * cm パッケージがアプリケーションに求めるもの。
 */
public interface ICmApplication {
	public ICmAppLowMemory getLowMemoryManager();
	public ICmUIProvider getUIProvider();
	public boolean isDebug();
	/** タブレットの画面サイズか (context が null なら現在の Activity かアプリで判定する) */
	public boolean isTabletSize(Context context);
}
