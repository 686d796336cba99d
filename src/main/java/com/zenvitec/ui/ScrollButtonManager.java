/*
 * Adds up and down buttons to the editor layout that move the bound note by 80% of the viewport
 * height. Visibility is worked out again on every bind, unbind and hide-condition change. The
 * buttons show after the configured delay only while a note is bound and no hide flag is set, and
 * hide at once otherwise. A settings listener places the buttons again when the side setting
 * changes, and destroy removes that listener and the buttons.
 */
package com.zenvitec.ui;

import android.graphics.PointF;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;

/**
 * ワンタップスクローラー: 編集画面の端の「▲」「▼」で、ノートを画面の高さの 8 割ずつ上下に送る。
 * 隠す条件 (エディタが決めるビット: 閲覧モード、バー表示中、一覧・詳細ウィンドウ表示中、テキストモードなど)
 * が一つも無いときだけ、設定の遅れ (OneTapScrollerDisplayDelay 秒) の後に出す。
 * 左右は設定 OneTapScrollerLocation (0: 右, 1: 左)。
 */
public class ScrollButtonManager {
	private static final float SCROLL_RATIO = 0.8f;

	private final RelativeLayout _main;
	private final Button _up;
	private final Button _down;
	private DfNoteController _sheet = null;
	/**
	 * A bit set of reasons to hide. Each flag is added or cleared on its own, so two callers can
	 * hide the buttons for different reasons without undoing each other.
	 */
	private int _hideConditions = 0;

	/**
	 * updateVisibility posts this with a delay. It first cancels any pending post, so a show that
	 * is still waiting can never override a later hide.
	 */
	private final Runnable _show = new Runnable() {
		@Override
		public void run() {
			_up.setVisibility(View.VISIBLE);
			_down.setVisibility(View.VISIBLE);
		}
	};

	private final ICmEventHandler<NtUserDefaults> _onLocationChanged = new ICmEventHandler<NtUserDefaults>() {
		@Override
		public void invoke(NtUserDefaults defaults) {
			// The buttons are not placed inside the callback itself; placing them is posted to the
			// layout's message queue.
			_main.post(new Runnable() {
				@Override
				public void run() {
					placeButtons();
				}
			});
		}
	};

	public ScrollButtonManager(RelativeLayout main) {
		_main = main;
		_up = makeButton(R.string.Editor_Scroll_Up, -1);
		_down = makeButton(R.string.Editor_Scroll_Down, 1);
		_main.addView(_up);
		_main.addView(_down);
		placeButtons();
		// This registration is paired with the removal in destroy.
		NtUserDefaults.getInstance().addOnChangeListener("OneTapScrollerLocation", _onLocationChanged);
		updateVisibility();
	}

	private Button makeButton(int textId, final int direction) {
		Button button = new Button(_main.getContext());
		button.setText(textId);
		button.setTextColor(0xFFFFFFFF);
		button.setBackgroundResource(R.drawable.editor_scroll_btn_bg);
		button.setVisibility(View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scroll(direction);
			}
		});
		return button;
	}

	/** 画面の縦の中央の上下に、設定の側へ置く */
	private void placeButtons() {
		// Any value other than 1, including a missing setting, puts the buttons on the right.
		boolean left = NtUserDefaults.getInstance().getIntValue("OneTapScrollerLocation", 0) == 1;
		int size = (int)CmUtils.dipToPx(48);
		int margin = (int)CmUtils.dipToPx(8);
		Button[] buttons = { _up, _down };
		for (int i = 0; i < buttons.length; i++) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
			lp.addRule(left ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			// Both side margins are set, so the 8 dp gap holds on whichever side is used.
			lp.leftMargin = margin;
			lp.rightMargin = margin;
			// 上のボタンは中央より上、下のボタンは下
			if (i == 0) {
				lp.bottomMargin = size + margin;
			} else {
				lp.topMargin = size + margin;
			}
			buttons[i].setLayoutParams(lp);
		}
	}

	/** スクロールするノート (null なら出さない) */
	public void bind(DfNoteController sheet) {
		_sheet = sheet;
		updateVisibility();
	}

	public void unbind() {
		_sheet = null;
		updateVisibility();
	}

	/** ボタンを外す (スクローラーを使わない設定にした) */
	public void destroy() {
		// unbind hides the buttons and cancels any pending show before the views are removed.
		unbind();
		NtUserDefaults.getInstance().removeOnChangeListener("OneTapScrollerLocation", _onLocationChanged);
		_main.removeView(_up);
		_main.removeView(_down);
	}

	/** 隠す条件 flags を付け (set) 外しする */
	public void setHideCondition(int flags, boolean set) {
		if (set) {
			_hideConditions |= flags;
		} else {
			_hideConditions &= ~flags;
		}
		updateVisibility();
	}

	private void updateVisibility() {
		_main.removeCallbacks(_show);
		if (_sheet != null && _hideConditions == 0) {
			// The delay setting is in seconds: 0.1 becomes a 100 ms post, and a negative value is
			// clamped to 0.
			float delay = NtUserDefaults.getInstance().getFloatValue("OneTapScrollerDisplayDelay", 0.1f);
			_main.postDelayed(_show, Math.max(0, Math.round(delay * 1000)));
		} else {
			_up.setVisibility(View.GONE);
			_down.setVisibility(View.GONE);
		}
	}

	/** direction -1 で上、1 で下へ画面の 8 割 */
	private void scroll(int direction) {
		Viewport viewport = (_sheet != null) ? _sheet.getViewport() : null;
		// Taps while no note is bound, or before the note has a viewport, do nothing.
		if (viewport == null) {
			return;
		}
		PointF offset = viewport.getContentOffset();
		// The vertical offset moves by direction times 80% of the viewport height. In a 1000 px
		// tall viewport, ▼ moves 800 px down and ▲ moves 800 px up. No limit is applied here.
		offset.y += direction * viewport.getHeight() * SCROLL_RATIO;
		viewport.setContentOffset(offset);
	}
}
