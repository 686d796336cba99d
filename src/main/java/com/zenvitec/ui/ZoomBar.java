/*
 * Adds a bar of zoom-out button, percentage label and zoom-in button to its container, and drives
 * the first Viewport found among the bar's own siblings. Each button moves the zoom to the next or
 * previous entry of STEPS. The step keeps the point at the viewport's center in place, then
 * refreshes the label. The label is also reread on start and whenever the bar is shown again,
 * since the zoom can change by other means.
 */
package com.zenvitec.ui;

import android.app.Fragment;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;

/**
 * ズームバー: 「−」「倍率」「＋」。ボタンで決まった段階の倍率へ動かす (画面の中央を保つ)。
 * 倍率を変えるのは、同じ入れ物 (エディタの R.id.main) にある Viewport。
 */
public class ZoomBar extends Fragment {
	/** 倍率の段階 */
	static final float[] STEPS = { 0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f, 4.0f };
	/**
	 * Tolerance for comparing the zoom with a step, so a zoom equal to a step only up to float
	 * rounding counts as being on it. The next press then moves to a different step.
	 */
	private static final float EPSILON = 0.001f;

	private TextView _label;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout bar = new LinearLayout(inflater.getContext());
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundResource(R.drawable.editor_panel_bg);
		int pad = (int)CmUtils.dipToPx(4);
		bar.setPadding(pad, pad, pad, pad);

		Button out = makeButton(inflater, R.string.Editor_Zoom_Out);
		out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(false);
			}
		});
		bar.addView(out);

		_label = new TextView(inflater.getContext());
		_label.setTextColor(getResources().getColor(R.color.editor_bar_text, null));
		_label.setGravity(Gravity.CENTER);
		_label.setMinWidth((int)CmUtils.dipToPx(56));
		bar.addView(_label);

		Button in = makeButton(inflater, R.string.Editor_Zoom_In);
		in.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(true);
			}
		});
		bar.addView(in);

		// Pinned to the right edge and centered vertically only when the container is a
		// RelativeLayout. Other containers keep their default layout.
		if (container instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.rightMargin = (int)CmUtils.dipToPx(8);
			bar.setLayoutParams(lp);
		}
		return bar;
	}

	@Override
	public void onStart() {
		super.onStart();
		updateLabel();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only refreshed when becoming visible; a hidden bar is not updated.
		if (!hidden) {
			// ピンチで変わっているかもしれないので読み直す
			updateLabel();
		}
	}

	private Button makeButton(LayoutInflater inflater, int textId) {
		Button button = new Button(inflater.getContext());
		button.setText(textId);
		button.setAllCaps(false);
		button.setTextColor(getResources().getColor(R.color.editor_bar_text, null));
		button.setBackgroundResource(R.drawable.editor_btn_bg);
		int size = (int)CmUtils.dipToPx(40);
		button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		return button;
	}

	/** 倍率を変える Viewport (入れ物の中の最初のもの) */
	private Viewport findViewport() {
		// Looks among the siblings of the bar's root view, so the bar and the viewport must share
		// a parent. Returns null before the view exists or when no sibling is a Viewport.
		View view = getView();
		if (view == null || !(view.getParent() instanceof ViewGroup)) {
			return null;
		}
		ViewGroup parent = (ViewGroup)view.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof Viewport) {
				return (Viewport)parent.getChildAt(i);
			}
		}
		return null;
	}

	/** 今の倍率の次 (up) か前の段階へ */
	private void step(boolean up) {
		Viewport viewport = findViewport();
		if (viewport == null) {
			return;
		}
		// Going up picks the first step above zoom + EPSILON; going down picks the last step below
		// zoom - EPSILON. For zoom 1.1, up gives 1.25 and down gives 1.0. At 4.0 going up, or 0.25
		// going down, nothing qualifies and next stays equal to zoom, so only the label is
		// refreshed.
		float zoom = viewport.getZoom();
		float next = zoom;
		if (up) {
			for (float s : STEPS) {
				if (s > zoom + EPSILON) {
					next = s;
					break;
				}
			}
		} else {
			for (int i = STEPS.length - 1; i >= 0; i--) {
				if (STEPS[i] < zoom - EPSILON) {
					next = STEPS[i];
					break;
				}
			}
		}
		if (next != zoom) {
			// 画面の中央の点を中央に残す
			float cx = viewport.getWidth() / 2f;
			float cy = viewport.getHeight() / 2f;
			PointF offset = viewport.getContentOffset();
			PointF center = viewport.getStage().stageToSprite(new PointF(offset.x + cx, offset.y + cy));
			viewport.setZoom(next);
			viewport.setContentOffset(new PointF(center.x * next - cx, center.y * next - cy));
		}
		updateLabel();
	}

	private void updateLabel() {
		if (_label == null) {
			return;
		}
		Viewport viewport = findViewport();
		float zoom = (viewport != null) ? viewport.getZoom() : 1f;
		// Shown as a whole percentage, e.g. 0.75 becomes 75. Without a viewport the label shows
		// 100.
		_label.setText(getString(R.string.Editor_Zoom_Label, Math.round(zoom * 100)));
	}
}
