/*
 * Holds an optional tap point and a keyboard flag, both fixed at construction, for a unit that is
 * receiving focus.
 */
package com.zenvitec.nt;

import android.graphics.PointF;

/**
 * ユニットにフォーカスを移すときの指定 (タップした位置と、ソフトキーボードを出すか)。
 */
public class NtFocusOption {
	/** タップした位置 (頁の座標)。無ければ null */
	public final PointF location;
	/** フォーカスを受けたユニットがソフトキーボードを出すなら true */
	public final boolean showSoftInput;

	public NtFocusOption(PointF location, boolean showSoftInput) {
		this.location = location;
		this.showSoftInput = showSoftInput;
	}
}
