/*
 * Answers whether the PmNoBrowsingMushroom setting is on, reading PmCentre's saved value under
 * CODE through CmUtils.toBool on each call.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.cm.CmUtils;

/*---------------------------------------------------------------------------
DESCRIPTION:
	Webページの読み込みを止めるきのこ。値が真 ("1"/"true"/"yes") のとき効く。
---------------------------------------------------------------------------*/
public class PmNoBrowsingMushroom
{
	public static final String CODE = "PmNoBrowsingMushroom";

	/** このきのこを食べていて、効いているか */
	public static boolean isMushroomEnabled()
	{
		return CmUtils.toBool(PmCentre.getValue(CODE));
	}
}
