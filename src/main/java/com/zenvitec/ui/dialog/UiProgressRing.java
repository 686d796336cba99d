/*
 * An indeterminate large spinner, plus UiWaitingScreen, which shows it on a translucent clickable
 * overlay over the current activity's content so touches don't reach the screen below. show and
 * hide share the _cover field. show does nothing while a cover is on the same activity, and moves
 * the cover when the activity has changed.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.ui.UiCurrentActivityManager;

/**
 * 回り続ける進捗リング (終わりの見えない処理の表示)
 */
public class UiProgressRing extends ProgressBar {

	public UiProgressRing(Context context) {
		// The large progress bar style attribute gives the big spinner.
		super(context, null, android.R.attr.progressBarStyleLarge);
		setIndeterminate(true);
	}

	/**
	 * CmTaskManager の待ち画面。
	 * 現在の Activity の上に進捗リングを重ね、消すまで画面へのタッチを受け止める。
	 */
	public static class UiWaitingScreen implements CmTaskManager.IWaitScreen {
		/**
		 * Holds the overlay while it is shown; null means nothing is shown.
		 */
		private FrameLayout _cover = null;

		@Override
		public void show() {
			Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			if (_cover != null) {
				// A cover that belongs to another activity is removed before a new one is added to
				// the current activity.
				if (_cover.getContext() == activity) {
					return;		// 表示中
				}
				hide();
			}
			_cover = new FrameLayout(activity);
			// An alpha of 0x40 (64 of 255) dims the screen with about 25% black.
			_cover.setBackgroundColor(Color.argb(0x40, 0, 0, 0));
			// Being clickable makes the overlay consume touches, so the views underneath get none.
			_cover.setClickable(true);
			_cover.addView(new UiProgressRing(activity), new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			activity.addContentView(_cover, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		@Override
		public void hide() {
			if (_cover != null) {
				// The parent may be null when the view was never attached or has already been
				// removed; the field is cleared either way.
				ViewGroup parent = (ViewGroup)_cover.getParent();
				if (parent != null) {
					parent.removeView(_cover);
				}
				_cover = null;
			}
		}
	}
}
