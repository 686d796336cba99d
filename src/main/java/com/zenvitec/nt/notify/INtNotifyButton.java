package com.zenvitec.nt.notify;

/**
 * お知らせボタン (NtAnytimeNotifyButton)。
 * NtSysInfoManager が sysinfo の取得・復元後にボタン画像を更新させる。
 */
public interface INtNotifyButton {
	void updateImage();
}
