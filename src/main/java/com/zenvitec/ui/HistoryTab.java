/*
 * Builds a horizontal row of a small icon, a one-line title cut with an ellipsis, and a close
 * mark, and reports taps to one handler. A tap on the row calls selectMe and a tap on the close
 * mark calls deleteMe, each passing the tab itself. The close mark has its own click listener, so
 * a tap on it reaches only deleteMe. The tab also holds any client object that callers attach and
 * read back, to know which entry the tab stands for.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

/**
 * 履歴バーのタブ: 種類のアイコン、ノートの題名、閉じるボタン。
 * タップで selectMe、閉じるボタンで deleteMe を IHistoryTabEventHandler に渡す。
 */
public class HistoryTab extends LinearLayout {

	/** タブの操作の受け手 */
	public interface IHistoryTabEventHandler {
		void selectMe(Object itsme);
		void deleteMe(Object itsme);
	}

	private final ImageView _icon;
	private final TextView _title;
	private final TextView _close;
	private Object _clientData = null;
	/**
	 * Null until setHistoryTabEventListener is called, and taps before that are dropped.
	 */
	private IHistoryTabEventHandler _handler = null;

	public HistoryTab(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		int pad = (int)CmUtils.dipToPx(4);

		_icon = new ImageView(context);
		int iconSize = (int)CmUtils.dipToPx(14);
		LayoutParams iconLp = new LayoutParams(iconSize, iconSize);
		iconLp.leftMargin = pad;
		addView(_icon, iconLp);

		_title = new TextView(context);
		_title.setSingleLine(true);
		_title.setEllipsize(TextUtils.TruncateAt.END);
		_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		_title.setPadding(pad, 0, pad, 0);
		// Width 0 with weight 1 gives the title all the space the icon and close mark leave, so a
		// long title is ellipsized instead of pushing the close mark off the row.
		addView(_title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		_close = new TextView(context);
		_close.setText("×");
		// The close mark is only a glyph, so the content description gives it a spoken label for
		// accessibility services.
		_close.setContentDescription(context.getString(R.string.Editor_History_Delete));
		_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		_close.setPadding(pad, 0, pad, 0);
		addView(_close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_handler != null) {
					_handler.selectMe(HistoryTab.this);
				}
			}
		});
		_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_handler != null) {
					_handler.deleteMe(HistoryTab.this);
				}
			}
		});
	}

	public void setHistoryTabEventListener(IHistoryTabEventHandler handler) {
		_handler = handler;
	}

	public Object getClientData() {
		return _clientData;
	}

	public void setClientData(Object data) {
		_clientData = data;
	}

	public void setText(String text) {
		_title.setText(text);
	}

	/** 文字色、背景、アイコン (選択・押下・通常の状態つき) */
	public void setDrawables(ColorStateList textColor, StateListDrawable background, StateListDrawable icon) {
		// The title and the close mark share one color list, so both change together with the
		// background's pressed or selected state.
		_title.setTextColor(textColor);
		_close.setTextColor(textColor);
		setBackground(background);
		_icon.setImageDrawable(icon);
	}
}
