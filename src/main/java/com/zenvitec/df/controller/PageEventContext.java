/*
 * Immutable pair of page indices handed to page-switch handlers, with -1 meaning no previous page.
 */
package com.zenvitec.df.controller;

/**
 * 頁の切り替えイベントの引数。
 */
public class PageEventContext {
	/** 新しい頁の番号 */
	public final int pageIndex;
	/** 前の頁の番号 (無ければ -1) */
	public final int previousPageIndex;

	public PageEventContext(int pageIndex, int previousPageIndex) {
		this.pageIndex = pageIndex;
		this.previousPageIndex = previousPageIndex;
	}
}
