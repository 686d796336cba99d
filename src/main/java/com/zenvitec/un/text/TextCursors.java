/*
 * Shows, moves and hides the three cursor handles of the editor screen. Each new instance becomes
 * the one getCurrent returns, replacing any earlier instance. The views are public fields set by
 * the caller, and every method skips any that is null.
 */
package com.zenvitec.un.text;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * テキストのカーソルのつまみ (挿入位置と選択範囲の左右)。エディタ画面が作って画面に置き、
 * フォーカスのあるテキストユニットが位置を決めて出す。
 * 位置は、つまみを置いたレイアウトの座標で、カーソルの下端の点。
 */
public class TextCursors {
	private static TextCursors _current = null;

	public ImageView _ins;
	public ImageView _selL;
	public ImageView _selR;

	/** 作ったものが今のカーソルになる */
	public TextCursors() {
		synchronized (TextCursors.class) {
			_current = this;
		}
	}

	/** エディタ画面のカーソル。無ければ null */
	public static synchronized TextCursors getCurrent() {
		return _current;
	}

	/** 挿入位置のつまみを (x, y) に出し、選択のつまみを隠す */
	public void showInsertion(float x, float y) {
		place(_ins, x, y);
		setVisible(_selL, false);
		setVisible(_selR, false);
	}

	/** 選択範囲の左端 (x1, y1) と右端 (x2, y2) につまみを出す */
	public void showSelection(float x1, float y1, float x2, float y2) {
		setVisible(_ins, false);
		place(_selL, x1, y1);
		place(_selR, x2, y2);
	}

	public void hide() {
		setVisible(_ins, false);
		setVisible(_selL, false);
		setVisible(_selR, false);
	}

	private static void place(ImageView view, float x, float y) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams)lp).leftMargin = Math.round(x);
			((ViewGroup.MarginLayoutParams)lp).topMargin = Math.round(y);
			view.setLayoutParams(lp);
		}
		setVisible(view, true);
	}

	private static void setVisible(ImageView view, boolean visible) {
		if (view != null) {
			// INVISIBLE rather than GONE, so a hidden handle keeps its layout space.
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
