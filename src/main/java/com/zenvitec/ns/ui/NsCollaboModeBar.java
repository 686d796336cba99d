/*
 * Vertical mode panel docked to the end edge, with a fold toggle as its first child. Folding hides
 * the other children and shrinks the width from 96 dip to 32 dip. Width listeners hear the current
 * width on show, each fold change while shown, and 0 on hide.
 */
package com.zenvitec.ns.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmUtils;

/*---------------------------------------------------------------------------
DESCRIPTION:
	タブレットのコラボモードバー: 編集領域の右端に縦に並ぶ。
	閉じるボタンで細く畳み、開くボタンで戻す。幅が変わるたびに知らせる。
---------------------------------------------------------------------------*/
public class NsCollaboModeBar extends NsCollaboModeViewBase
{
	private static final float BAR_WIDTH_DIP = 96;
	private static final float FOLDED_WIDTH_DIP = 32;

	private Button _foldButton = null;
	private boolean _folded = false;
	/**
	 * Gates notifications from setFolded, so folding while hidden tells no listener.
	 */
	private boolean _shown = false;

	@Override
	protected int orientation()
	{
		return LinearLayout.VERTICAL;
	}

	@Override
	public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState)
	{
		View view = super.onCreateView(p_inflater, p_container, p_savedInstanceState);
		_foldButton = new Button(getActivity());
		_foldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFolded(!_folded);
			}
		});
		// Inserted at index 0 so setFolded can leave it visible by starting its loop at index 1.
		_buttons.addView(_foldButton, 0);
		// Width follows the current fold state; END gravity pins the panel to the trailing edge of
		// a FrameLayout parent.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width(), ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.END);
		view.setLayoutParams(lp);
		// Applies the fold state kept in the field to freshly created views, for example after the
		// view is rebuilt.
		setFolded(_folded);
		return view;
	}

	/** 今のバーの幅 (px) */
	private int width()
	{
		return (int)CmUtils.dipToPx(_folded ? FOLDED_WIDTH_DIP : BAR_WIDTH_DIP);
	}

	private void setFolded(boolean p_folded)
	{
		_folded = p_folded;
		// Before onCreateView there are no views, so only the flag is stored; onCreateView applies
		// it later.
		if (_buttons == null) {
			return;
		}
		_foldButton.setText(_folded ? "\u2039" : "\u203a");
		// Index 1 onward covers the three mode buttons and the status text, leaving the toggle
		// visible.
		for (int i = 1; i < _buttons.getChildCount(); i++) {
			_buttons.getChildAt(i).setVisibility(_folded ? View.GONE : View.VISIBLE);
		}
		// Updates the layout params set in onCreateView, so the parent lays the panel out at the
		// new width.
		ViewGroup.LayoutParams lp = _buttons.getLayoutParams();
		if (lp != null) {
			lp.width = width();
			_buttons.setLayoutParams(lp);
		}
		if (_shown) {
			fireWidthChanged(width());
		}
	}

	@Override
	public void show()
	{
		super.show();
		_shown = true;
		fireWidthChanged(width());
	}

	@Override
	public void hide()
	{
		// Reports width 0 so listeners can reclaim the space; the views themselves are not changed
		// here.
		_shown = false;
		fireWidthChanged(0);
	}
}
