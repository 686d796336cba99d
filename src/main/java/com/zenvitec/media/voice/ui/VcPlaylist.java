/*
 * Playlist fragment that rebuilds a scrolling list of the open note's recordings, each followed by
 * its indexes. The list is rebuilt on start, when shown again and whenever VcRecordingsController
 * fires onChanged. Tapping a recording plays it from 0, tapping an index plays from its time, and
 * a long press asks before removing the recording. The subscription lasts from onStart to onStop,
 * and the top padding may be set before or after the view exists.
 */
package com.zenvitec.media.voice.ui;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.media.voice.controller.VcRecording;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.noteanytime.R;

import java.util.Locale;

/*---------------------------------------------------------------------------
DESCRIPTION:
	プレイリスト (タブレット): ノートの録音と、そのインデックス (ページと時刻) の一覧。
	録音を押すと頭から、インデックスを押すとそこから再生する。長押しで録音を消す。
---------------------------------------------------------------------------*/
public class VcPlaylist extends Fragment
{
	private LinearLayout _list = null;
	private ScrollView _scroll = null;
	/**
	 * Kept so that padding set before onCreateView is applied when the view is made.
	 */
	private int _topPadding = 0;

	private final ICmEventHandler<VcRecordingsController> _onChanged = new ICmEventHandler<VcRecordingsController>() {
		@Override
		public void invoke(VcRecordingsController p_controller) {
			if (_list != null) {
				// Posted through the list view, so refresh runs on the UI thread. Before the view
				// exists, the event is ignored.
				_list.post(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState)
	{
		_scroll = new ScrollView(getActivity());
		_list = new LinearLayout(getActivity());
		_list.setOrientation(LinearLayout.VERTICAL);
		_scroll.addView(_list);
		_scroll.setPadding(0, _topPadding, 0, 0);
		return _scroll;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		VcRecordingsController rc = VcPlayerBar.controller();
		if (rc != null) {
			rc.onChanged.add(_onChanged);
		}
		refresh();
	}

	@Override
	public void onStop()
	{
		VcRecordingsController rc = VcPlayerBar.controller();
		if (rc != null) {
			rc.onChanged.remove(_onChanged);
		}
		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean p_hidden)
	{
		super.onHiddenChanged(p_hidden);
		// Becoming visible again forces a rebuild from the controller.
		if (!p_hidden) {
			refresh();
		}
	}

	/** 上のバーの高さだけ下げる */
	public void setTopPadding(int p_padding)
	{
		_topPadding = p_padding;
		if (_scroll != null) {
			_scroll.setPadding(0, p_padding, 0, 0);
		}
	}

	private void refresh()
	{
		final VcRecordingsController rc = VcPlayerBar.controller();
		if (_list == null) {
			return;
		}
		_list.removeAllViews();
		// No open note and a note without recordings show the same message.
		if (rc == null || rc.getRecordings().isEmpty()) {
			TextView empty = new TextView(getActivity());
			empty.setText(R.string.Voice_NoRecordings);
			_list.addView(empty);
			return;
		}
		for (final VcRecording recording : rc.getRecordings()) {
			TextView row = new TextView(getActivity());
			row.setText(recording.getTitle() + "  " + VcPlayerBar.formatTime(recording.getDuration()));
			// The row of the current recording, matched by equals, is marked selected.
			row.setSelected(recording.equals(rc.getPlaying()));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rc.play(recording, 0);
				}
			});
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Removal runs only on the yes answer. removeRecording then fires onChanged,
					// which rebuilds this list.
					CmUtils.yesNoDialog(getString(R.string.media_delete) + ": " + recording.getTitle(), null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							rc.removeRecording(recording);
						}
					}, false);
					// Returning true consumes the long press, so the row's click does not also
					// start playback.
					return true;
				}
			});
			_list.addView(row);
			for (final VcRecording.Index index : recording.getIndexes()) {
				TextView indexRow = new TextView(getActivity());
				// Index rows are indented and pages are one-based; for example, page 2 at 90000 ms
				// reads p.3  1:30.
				indexRow.setText(String.format(Locale.ROOT, "    p.%d  %s", index.page + 1, VcPlayerBar.formatTime(index.time)));
				indexRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rc.play(recording, index.time);
					}
				});
				_list.addView(indexRow);
			}
		}
	}
}
