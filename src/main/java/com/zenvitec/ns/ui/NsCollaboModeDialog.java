/*
 * Horizontal phone variant of the mode panel; it keeps every base behavior and never fires width
 * changes.
 */
package com.zenvitec.ns.ui;

import android.widget.LinearLayout;

/*---------------------------------------------------------------------------
DESCRIPTION:
	電話のコラボモードダイアログ: 編集画面の上に横に並ぶパネル。
	表示・非表示はエディタがフラグメントで行い、幅は知らせない。
---------------------------------------------------------------------------*/
public class NsCollaboModeDialog extends NsCollaboModeViewBase
{
	@Override
	protected int orientation()
	{
		return LinearLayout.HORIZONTAL;
	}
}
