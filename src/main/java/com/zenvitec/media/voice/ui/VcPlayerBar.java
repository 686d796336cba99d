/*
 * Player bar fragment built in code. The record and index buttons send commands through the
 * editor's command manager, while play, seek, playlist and resize act directly on the open note's
 * VcRecordingsController. A tick redraws the bar every 250 ms, but only while playing or
 * recording. The tick is restarted when the controller fires onChanged or a voice command's
 * selection changes. The fragment subscribes to onChanged in onStart, unsubscribes in onStop, and
 * does all redraws on the main looper. In wide mode, an extra row lists the current recording's
 * indexes.
 */
package com.zenvitec.media.voice.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecording;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;

import java.util.List;
import java.util.Locale;

/*---------------------------------------------------------------------------
DESCRIPTION:
	プレーヤーバー: 録音・インデックス・再生/一時停止・シーク・再生位置、
	プレイリストを開くボタン (トラック) と、インデックスを並べる広い表示 (リサイズ)。
---------------------------------------------------------------------------*/
public class VcPlayerBar extends Fragment
{
	/**
	 * Redraw interval in milliseconds. When the player is not playing and the recorder is not
	 * recording, the bar is drawn once and the loop ends.
	 */
	private static final int TICK_MSEC = 250;

	private ImageButton _recordButton = null;
	private Button _indexButton = null;
	private ImageButton _playButton = null;
	private SeekBar _seekBar = null;
	private TextView _time = null;
	private LinearLayout _indexRow = null;
	private boolean _wide = false;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	private final Runnable _tick = new Runnable() {
		@Override
		public void run() {
			refresh();
			VcRecordingsController rc = controller();
			if (rc != null && (rc.getPlayer().isPlaying()
					|| VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING)) {
				// The tick reschedules itself only while playing or recording; once both stop, it
				// waits until something calls it again.
				_handler.postDelayed(this, TICK_MSEC);
			}
		}
	};

	private final ICmEventHandler<VcRecordingsController> _onChanged = new ICmEventHandler<VcRecordingsController>() {
		@Override
		public void invoke(VcRecordingsController p_controller) {
			// The work is posted to the main looper, so views are only touched there, whatever
			// thread fired the event.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					refreshIndexes();
					// The pending tick is removed before running it, so only one self-rescheduling
					// loop exists.
					_handler.removeCallbacks(_tick);
					_tick.run();
				}
			});
		}
	};

	/** 開いているノートの音声機能 (ノートが無ければ null) */
	static VcRecordingsController controller()
	{
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		NtDocument doc = (window != null) ? window.getDocument() : null;
		// Returns null when there is no editor window, no document or no main sheet. Callers here
		// and in VcPlaylist check for null.
		return (doc != null && doc.getMainSheet() != null) ? doc.getMainSheet().getRecordingsController() : null;
	}

	private static void execCommand(NtCommand p_command)
	{
		NtEditorWindowController.getInstance().getCommandManager().execCommand(p_command, null);
	}

	@Override
	public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState)
	{
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(getActivity());
		root.addView(bar);

		_recordButton = new ImageButton(getActivity());
		_recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same command stops a recording that is already running.
				execCommand(NtCommand.CMD_VC_START_RECORDING);
			}
		});
		bar.addView(_recordButton);

		_indexButton = new Button(getActivity());
		_indexButton.setText("+");
		_indexButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				execCommand(NtCommand.CMD_VC_ADD_INDEX);
			}
		});
		bar.addView(_indexButton);

		_playButton = new ImageButton(getActivity());
		_playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePlayButtonTouchUp();
			}
		});
		bar.addView(_playButton);

		_seekBar = new SeekBar(getActivity());
		_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				VcRecordingsController rc = controller();
				// Only user drags seek. setProgress calls from refresh() arrive with fromUser
				// false and are ignored.
				if (fromUser && rc != null) {
					rc.getPlayer().seekTo(progress);
					refresh();
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Zero width with weight 1 lets the seek bar take the space the buttons leave.
		bar.addView(_seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		_time = new TextView(getActivity());
		bar.addView(_time);

		Button track = new Button(getActivity());
		track.setText("\u2630");
		track.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleTrackButtonTouchUp();
			}
		});
		bar.addView(track);

		Button resize = new Button(getActivity());
		resize.setText("\u21d5");
		resize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleResizeButtonTouchUp();
			}
		});
		bar.addView(resize);

		_indexRow = new LinearLayout(getActivity());
		// The index row starts hidden; refreshIndexes shows it only in wide mode when a recording
		// is current.
		_indexRow.setVisibility(View.GONE);
		root.addView(_indexRow);
		return root;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		VcRecordingsController rc = controller();
		if (rc != null) {
			rc.onChanged.add(_onChanged);
		}
		refreshIndexes();
		// First draw, which also starts the tick loop if something is already playing or
		// recording.
		_tick.run();
	}

	@Override
	public void onStop()
	{
		VcRecordingsController rc = controller();
		if (rc != null) {
			rc.onChanged.remove(_onChanged);
		}
		// The redraw loop stops while the fragment is stopped.
		_handler.removeCallbacks(_tick);
		super.onStop();
	}

	/** 再生/一時停止 */
	public void handlePlayButtonTouchUp()
	{
		VcRecordingsController rc = controller();
		if (rc != null) {
			rc.togglePlay();
		}
	}

	/** プレイリストを開く/閉じる (電話は一覧ダイアログ) */
	public void handleTrackButtonTouchUp()
	{
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		final VcRecordingsController rc = controller();
		if (rc == null) {
			return;
		}
		// Tablets toggle the playlist pane. Phones get a dialog of recordings, and picking one
		// plays it from 0.
		if (CmUtils.isTabletSize()) {
			if (window.isShowPlaylist()) {
				window.hidePlaylist();
			} else {
				window.showPlaylist();
			}
			return;
		}
		// The list is read once, so a picked position indexes the same list the dialog items were
		// built from.
		final List<VcRecording> recordings = rc.getRecordings();
		String[] items = new String[recordings.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = recordings.get(i).getTitle() + "  " + formatTime(recordings.get(i).getDuration());
		}
		new AlertDialog.Builder(getActivity())
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rc.play(recordings.get(which), 0);
				}
			})
			.show();
	}

	/** 広い表示: 再生中の録音のインデックス (ページと時刻) を並べ、押すとそこから再生 */
	public void handleResizeButtonTouchUp()
	{
		_wide = !_wide;
		refreshIndexes();
	}

	/** コマンドの有効/無効をボタンに出す */
	public void processEnableCommand(NtCommand p_command, boolean p_enabled)
	{
		// The views exist only after onCreateView, so commands arriving earlier are ignored.
		if (_recordButton == null) {
			return;
		}
		if (p_command == NtCommand.CMD_VC_START_RECORDING) {
			_recordButton.setEnabled(p_enabled);
		} else if (p_command == NtCommand.CMD_VC_ADD_INDEX) {
			_indexButton.setEnabled(p_enabled);
		}
	}

	/** 音声ボタンの状態が変わった (録音の開始・停止) */
	public void processSelectCommand(NtCommand p_command, int p_result)
	{
		// These commands change the recording state, so the tick is restarted at once to start or
		// end the redraw loop.
		if (p_command == NtCommand.CMD_VC_NAVIGATION || p_command == NtCommand.CMD_VC_START_RECORDING) {
			_handler.removeCallbacks(_tick);
			_tick.run();
		}
	}

	private void refresh()
	{
		VcRecordingsController rc = controller();
		if (_recordButton == null || rc == null) {
			return;
		}
		VcRecorder recorder = VcRecorder.getSharedInstance();
		boolean recording = recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING;
		VcPlayer player = rc.getPlayer();
		_recordButton.setImageResource(recording ? android.R.drawable.ic_media_pause : android.R.drawable.ic_btn_speak_now);
		_playButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		// Play is disabled while recording, in line with play(), which refuses to start then.
		_playButton.setEnabled(!recording);
		if (recording) {
			// While recording, the seek bar is emptied (max 1, progress 0) and only the elapsed
			// recording time is shown.
			_seekBar.setMax(1);
			_seekBar.setProgress(0);
			_time.setText(formatTime(recorder.getRecordingTime()));
		} else {
			// Duration and position are narrowed to int for the seek bar. For example, a position
			// of 65000 ms and a duration of 180000 ms read 1:05 / 3:00.
			_seekBar.setMax((int)player.getDuration());
			_seekBar.setProgress((int)player.getPosition());
			_time.setText(formatTime(player.getPosition()) + " / " + formatTime(player.getDuration()));
		}
	}

	private void refreshIndexes()
	{
		final VcRecordingsController rc = controller();
		if (_indexRow == null) {
			return;
		}
		_indexRow.removeAllViews();
		final VcRecording playing = (rc != null) ? rc.getPlaying() : null;
		// The row is rebuilt from nothing each time and is visible only in wide mode with a
		// current recording.
		_indexRow.setVisibility((_wide && playing != null) ? View.VISIBLE : View.GONE);
		if (!_wide || playing == null) {
			return;
		}
		for (final VcRecording.Index index : playing.getIndexes()) {
			Button button = new Button(getActivity());
			// Pages are shown one-based, so an index.page of 0 reads p.1.
			button.setText(String.format(Locale.ROOT, "p.%d %s", index.page + 1, formatTime(index.time)));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rc.play(playing, index.time);
				}
			});
			_indexRow.addView(button);
		}
	}

	/** ミリ秒を m:ss に */
	static String formatTime(long p_msec)
	{
		// Negative input clamps to 0, and minutes are not split into hours: 3725000 ms gives 3725
		// s, which reads 62:05.
		long sec = Math.max(0, p_msec) / 1000;
		return String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
	}
}
