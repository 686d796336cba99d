package com.zenvitec.nt;

/**
 * テキスト検索の語が変わった (または表示を更新する) ことを頁の子孫に伝えるイベント。
 * DfController.broadcastEventToDescendent で送り、ユニットは onEvent で受けて検索語の強調を描き直す。
 */
public class NtSearchTextWordChangeEventContext {
	/**
	 * Carries no fields. The word is set through UnTextUnit.setSearchWord before the event is
	 * sent.
	 */
	public NtSearchTextWordChangeEventContext() {
	}
}
