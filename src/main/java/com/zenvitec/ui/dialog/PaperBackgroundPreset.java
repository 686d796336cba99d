/*
 * Shows the bundled background images in a grid and reports which one the user taps. Each cell is
 * a fixed-size square image, and a tap passes a 1-based preset number to the listener, then closes
 * the dialog. The done button is hidden, so tapping an image is the only way to finish with a
 * choice.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenvitec.noteanytime.R;

/**
 * 用紙の背景に使う同梱画像 (プリセット) の一覧。プリセット番号は 1 から (imgid[番号-1] の画像)。
 * 選ぶと OnPresetSelectedListener に番号を渡して閉じる。
 */
public class PaperBackgroundPreset extends UiDialog {

	/** プリセット画像 (ビットマップとして読むので PNG) */
	public static int[] imgid = {
		R.drawable.paper_bg_preset_01,
		R.drawable.paper_bg_preset_02,
		R.drawable.paper_bg_preset_03,
		R.drawable.paper_bg_preset_04,
		R.drawable.paper_bg_preset_05,
		R.drawable.paper_bg_preset_06,
	};

	public interface OnPresetSelectedListener {
		void onPresetSelected(int presetNo);
	}

	/**
	 * Optional; with none set, a tap only closes the dialog.
	 */
	private OnPresetSelectedListener _listener;

	public void setOnPresetSelectedListener(OnPresetSelectedListener listener) {
		_listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_paper_bg_preset;
		mTitleId = R.string.PaperBackground_Preset;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// Hidden because a tap on an image both chooses and closes.
		dlg.findViewById(R.id.ui_dialog_done).setVisibility(View.INVISIBLE);
		GridView grid = (GridView)dlg.findViewById(R.id.paper_bg_preset_grid);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return imgid.length;
			}

			@Override
			public Object getItem(int position) {
				return imgid[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell is reused only when it is an ImageView; otherwise a new one is
				// made.
				ImageView v = (convertView instanceof ImageView) ? (ImageView)convertView : new ImageView(parent.getContext());
				// 64 density-independent pixels in device pixels: at density 2.0 each cell is 128
				// by 128.
				int size = (int)(64 * parent.getResources().getDisplayMetrics().density);
				v.setLayoutParams(new GridView.LayoutParams(size, size));
				v.setScaleType(ImageView.ScaleType.CENTER_CROP);
				v.setImageResource(imgid[position]);
				return v;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (_listener != null) {
					// Position 0 is preset 1, matching the 1-based numbers PaperBackground
					// expects, where 0 means no preset.
					_listener.onPresetSelected(position + 1);
				}
				onDone(view);
			}
		});
		return dlg;
	}
}
