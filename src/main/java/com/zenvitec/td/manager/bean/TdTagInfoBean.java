package com.zenvitec.td.manager.bean;

/**
 * タグ定義 (M_TAGDEF の1行)
 */
public class TdTagInfoBean {

	/** タグ名 (ローカルドライブではタグの ID を兼ねる) */
	public String tagName;
	/** タグの色番号 */
	public long color;

	/**
	 * No check on name or color; values are stored as given.
	 */
	public static TdTagInfoBean beanWithTagNameAndColor(String tagName, long color) {
		TdTagInfoBean bean = new TdTagInfoBean();
		bean.tagName = tagName;
		bean.color = color;
		return bean;
	}
}
