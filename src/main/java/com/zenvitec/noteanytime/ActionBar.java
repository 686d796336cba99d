/*
 * Editor bar fragment whose layout is chosen by its container id: the bottom bar layout for
 * R.id.bottombar, the action bar layout otherwise. It reports its height through
 * onStatusChangedListener. The height is taken from layout changes while visible and is 0 when
 * hidden. An event fires only when the value differs from the last one reported.
 */
package com.zenvitec.noteanytime;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmEventListener;

/**
 * エディタのバー (上のアクションバー R.id.actionbar と下のボトムバー R.id.bottombar)。
 * 置かれた id でレイアウトを選ぶ。バーの高さが変わる (履歴バーの表示切り替え、回転) か表示を切り替えると
 * onStatusChangedListener で知らせる。
 */
public class ActionBar extends Fragment implements View.OnLayoutChangeListener {

	/** バーの状態の変化 */
	public static class StatusChangedEventArg {
		private final int _height;

		public StatusChangedEventArg(int height) {
			_height = height;
		}

		/** バーの高さ (隠れていれば 0) */
		public int getHeight() {
			return _height;
		}
	}

	public final CmEventListener<StatusChangedEventArg> onStatusChangedListener = new CmEventListener<StatusChangedEventArg>();

	/**
	 * -1 never equals a real height, so the first layout or hide always fires.
	 */
	private int _lastHeight = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = (getId() == R.id.bottombar) ? R.layout.editor_bottombar : R.layout.editor_actionbar;
		View view = inflater.inflate(layout, container, false);
		view.addOnLayoutChangeListener(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		View view = getView();
		if (view != null) {
			view.removeOnLayoutChangeListener(this);
		}
		super.onDestroyView();
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Layout passes while hidden are ignored, so the reported 0 stays until the bar is shown.
		if (!isHidden()) {
			fireIfChanged(bottom - top);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		View view = getView();
		// When shown again, the view's current height is reported; with no view, 0 is reported.
		fireIfChanged((hidden || view == null) ? 0 : view.getHeight());
	}

	private void fireIfChanged(int height) {
		if (height != _lastHeight) {
			_lastHeight = height;
			onStatusChangedListener.fire(new StatusChangedEventArg(height));
		}
	}
}
