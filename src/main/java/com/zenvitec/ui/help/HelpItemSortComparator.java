/*
 * Orders hint items by their part view's position in the window: smaller y first, and for equal y,
 * smaller x first.
 */
package com.zenvitec.ui.help;

import java.util.Comparator;

/**
 * ヒントヘルプの並び順: 部品の画面上の位置で上から下、同じ高さなら左から右。
 * 先に並んだものから配置場所を取る。
 */
public class HelpItemSortComparator implements Comparator<HelpItem> {
	@Override
	public int compare(HelpItem a, HelpItem b) {
		int[] la = new int[2];
		int[] lb = new int[2];
		a.uiPartView.getLocationInWindow(la);
		b.uiPartView.getLocationInWindow(lb);
		if (la[1] != lb[1]) {
			return Integer.compare(la[1], lb[1]);
		}
		return Integer.compare(la[0], lb[0]);
	}
}
