/*
 * Drives a note's voice features: the record command toggles the shared VcRecorder, page indexes
 * taken while recording wait in _pendingIndexes and are attached when the recording is stopped and
 * stored, and playback goes through one VcPlayer. Recordings are always reached through the open
 * document's VcRecordingsManager. Recordings whose audio is on this device and that have no record
 * ID are uploaded to the media server in two steps. Most state changes end in changed(), which
 * fires onChanged for the player bar and playlist and refreshes the voice button. onIdle polls the
 * recorder status, so the button also follows status changes that did not pass through changed().
 */
package com.zenvitec.media.voice.controller;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*---------------------------------------------------------------------------
DESCRIPTION:
	ノート (NtNoteController) の音声機能: 録音の開始/停止、録音中のインデックス
	(録音の時刻 -> 見ていたページ)、録音の再生、メディアサーバーへのアップロード。
	NtNoteController が作り、CMD_VC_START_RECORDING / CMD_VC_ADD_INDEX を performCommand に渡す。
---------------------------------------------------------------------------*/
public class VcRecordingsController
{
	private final NtNoteController _note;
	private final VcPlayer _player = new VcPlayer();
	private VcRecording _playing = null;
	/**
	 * Each entry is { milliseconds since recording start, page index }. It is cleared at both
	 * start and stop, so it only holds indexes for the recording in progress.
	 */
	private final List<long[]> _pendingIndexes = new ArrayList<long[]>();	// 録音中のインデックス { 時刻, ページ }
	/**
	 * Last recorder status seen by onIdle, starting at STOPPED, so the voice button is updated
	 * only when the status differs.
	 */
	private VcRecorder.VC_RECORDING_STATUS _idleStatus = VcRecorder.VC_RECORDING_STATUS.STOPPED;

	/** 録音が増えた・減った、録音・再生の状態が変わった (プレーヤーバー, プレイリスト) */
	public final CmEventListener<VcRecordingsController> onChanged = new CmEventListener<VcRecordingsController>();

	public VcRecordingsController(NtNoteController p_note)
	{
		_note = p_note;
		// When playback completes, the play/pause state changes, so listeners are told. Only
		// onChanged fires here, not the voice button update that changed() also does.
		_player.setOnCompletion(new Runnable() {
			@Override
			public void run() {
				onChanged.fire(VcRecordingsController.this);
			}
		});
	}

	private VcRecordingsManager manager()
	{
		return _note.getDocument().getRecordingsManager();
	}

	/** 音声のコマンド。扱ったら true */
	public boolean performCommand(NtCommand p_command, CmContext p_options)
	{
		switch (p_command) {
		case CMD_VC_START_RECORDING:
			// One command both starts and stops: while the shared recorder is RECORDING it stops
			// and stores the recording, otherwise it starts a new one.
			if (VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
				stopRecording();
			} else {
				startRecording();
			}
			return true;
		case CMD_VC_ADD_INDEX:
			addIndex();
			return true;
		default:
			return false;
		}
	}

	//==================================================
	// 録音
	//==================================================

	public void startRecording()
	{
		// Without the permission nothing starts. hasRecordPermission has already asked for it or
		// shown a message, so the user must press record again.
		if (!hasRecordPermission()) {
			return;
		}
		_player.pause();
		// The current millis in the name keeps successive temporary files apart, giving names of
		// the form recording-<millis>.m4a.
		File file = new File(CmUtils.getTemporaryDataDirectory(), "recording-" + System.currentTimeMillis() + VcRecordingsDef.AUDIO_EXTENSION);
		try {
			VcRecorder.getSharedInstance().start(file);
		} catch (IOException | RuntimeException e) {
			CmLog.error(e, "VcRecordingsController.startRecording");
			CmUtils.confirmDialog(R.string.Voice_RecordError, R.string.app_name, null);
			return;
		}
		_pendingIndexes.clear();
		// 録音を始めたページにインデックスを付ける
		_pendingIndexes.add(new long[] { 0, _note.getCurrentPageIndex() });
		changed();
	}

	/** 録音を止めて、インデックスとともにノートに保存する */
	public void stopRecording()
	{
		VcRecorder recorder = VcRecorder.getSharedInstance();
		File file = recorder.getFile();
		Date date = recorder.getStartDate();
		long duration = recorder.stop();
		// With no file there was nothing recording, so nothing is stored and listeners are not
		// told.
		if (file == null) {
			return;
		}
		// A recording with zero duration is not stored. Pending indexes are added in the order
		// they were taken, with the page narrowed back to int.
		if (duration > 0) {
			try {
				VcRecording recording = manager().addRecording(file, date, duration);
				for (long[] index : _pendingIndexes) {
					recording.addIndex(index[0], (int)index[1]);
				}
			} catch (IOException e) {
				CmLog.error(e, "VcRecordingsController.stopRecording: cannot keep the recording");
			}
		}
		// The temporary file is deleted in every case: after storing, after a failed add, and when
		// the duration was zero.
		file.delete();
		_pendingIndexes.clear();
		changed();
	}

	/**
	 * 今のページにインデックスを付ける: 録音中ならその録音の今の時刻、
	 * でなければ再生中 (最後に再生した) 録音の再生位置に
	 */
	public void addIndex()
	{
		VcRecorder recorder = VcRecorder.getSharedInstance();
		int page = _note.getCurrentPageIndex();
		if (recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
			// While recording, the index time is the recorder's elapsed time, and the index stays
			// pending until stopRecording attaches it.
			_pendingIndexes.add(new long[] { recorder.getRecordingTime(), page });
		} else if (_playing != null) {
			// Otherwise the index goes straight onto the last played recording at the player's
			// position, even when paused.
			_playing.addIndex(_player.getPosition(), page);
		} else {
			// When nothing is recording and no recording has been played, there is nothing to
			// index, so no change fires.
			return;
		}
		changed();
	}

	private boolean hasRecordPermission()
	{
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		if (CmUtils.getApplicationContext().checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid())
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// On API 23 or later, with a current activity, the system permission prompt is requested;
		// otherwise only a message is shown. Either way this call returns false.
		if (activity != null && Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
		} else {
			CmUtils.confirmDialog(R.string.Voice_NoPermission, R.string.app_name, null);
		}
		return false;
	}

	//==================================================
	// 再生
	//==================================================

	public List<VcRecording> getRecordings()
	{
		return manager().getRecordings();
	}

	public VcPlayer getPlayer()
	{
		return _player;
	}

	/** 再生中 (最後に再生した) の録音 */
	public VcRecording getPlaying()
	{
		return _playing;
	}

	/** p_recording を p_from ミリ秒目から再生する */
	public void play(VcRecording p_recording, long p_from)
	{
		// Playback is refused without any message while a recording is running.
		if (VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
			return;
		}
		try {
			File file = manager().getAudioFile(p_recording);
			// A null file means the recording's audio is not on this device.
			if (file == null) {
				CmUtils.confirmDialog(R.string.Voice_NotDownloaded, R.string.app_name, null);
				return;
			}
			// The player is reopened only for a different file, so replaying or seeking within the
			// same recording keeps the loaded file.
			if (!file.equals(_player.getFile())) {
				_player.open(file);
			}
			_playing = p_recording;
			_player.seekTo(p_from);
			_player.play();
		} catch (IOException e) {
			CmLog.error(e, "VcRecordingsController.play");
		}
		// changed() runs after an IOException as well, so listeners redraw whatever state the
		// player is in.
		changed();
	}

	/** 再生と一時停止を切り替える (何も開いていなければ最後の録音を頭から) */
	public void togglePlay()
	{
		if (_player.isPlaying()) {
			_player.pause();
			changed();
		} else if (_playing != null && _player.getFile() != null) {
			_player.play();
			changed();
		} else {
			// With nothing to resume, the last recording in the list plays from 0; for example,
			// with three recordings, the one at position 2 plays.
			List<VcRecording> recordings = getRecordings();
			if (recordings.isEmpty()) {
				CmUtils.confirmDialog(R.string.Voice_NoRecordings, R.string.app_name, null);
			} else {
				play(recordings.get(recordings.size() - 1), 0);
			}
		}
	}

	/** 録音をノートから消す */
	public void removeRecording(VcRecording p_recording)
	{
		// Removing the current recording closes the player and forgets it first, so togglePlay
		// cannot resume it.
		if (p_recording.equals(_playing)) {
			_player.close();
			_playing = null;
		}
		p_recording.remove();
		changed();
	}

	//==================================================
	// ノートから
	//==================================================

	/** ノートを閉じる: 録音中なら止めて保存し、再生をやめる */
	public void handleCloseDocument()
	{
		// A running recording is stored with its pending indexes before the note closes.
		if (VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
			stopRecording();
		}
		_player.close();
		_playing = null;
	}

	/** アイドル時: 録音の状態が変わっていたら音声ボタンを直す */
	public void onIdle(NtDocument p_document)
	{
		VcRecorder.VC_RECORDING_STATUS status = VcRecorder.getSharedInstance().getRecordingStatus();
		if (status != _idleStatus) {
			_idleStatus = status;
			p_document.updateVoiceNavigationButton();
		}
	}

	/**
	 * この端末に音声があってまだ上げていない録音をメディアサーバーに上げ、レコードIDを覚える
	 * (サインインしていなければ上げない)
	 * @param	p_wait	true: このスレッドで上げ終わるまで待つ / false: 別スレッドで上げる
	 */
	public void uploadRecordings(final NtDocument p_document, boolean p_wait)
	{
		// When not signed in, nothing is uploaded and no thread is started.
		if (CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo() == null) {
			CmLog.info("VcRecordingsController.uploadRecordings: not signed in");
			return;
		}
		Runnable upload = new Runnable() {
			@Override
			public void run() {
				for (VcRecording recording : p_document.getRecordingsManager().getRecordings()) {
					// Only recordings with no record ID and local audio are sent. A successful
					// upload sets the ID, so later passes skip that recording.
					if (recording.getRecordId() == null && recording.isDownloaded()) {
						uploadRecording(p_document, recording);
					}
				}
			}
		};
		// With p_wait, the uploads run one after another on the caller's thread and block it.
		// Otherwise a single thread named VcUpload runs them all.
		if (p_wait) {
			upload.run();
		} else {
			new Thread(upload, "VcUpload").start();
		}
	}

	private static void uploadRecording(NtDocument p_document, VcRecording p_recording)
	{
		try {
			File file = p_document.getRecordingsManager().getAudioFile(p_recording);
			// Registering first gets a recordId from the server, then the file is uploaded under
			// it. The ID is kept only when both steps succeed, so after a failure the recording is
			// sent again on the next pass.
			MediaBgTask regist = MediaBgTask.tentativeRegist(file.getPath(), p_recording.getTitle(), p_recording.getDate(),
					null, NsCollaboManager.getInstance().roomId(), p_document.getDriveID());
			if (!regist.run() || !regist.isSucceeded()) {
				CmLog.warn("VcRecordingsController.upload: not registered (%s)", regist.getError());
				return;
			}
			String recordId = regist.getResponse().optString("recordId");
			MediaBgTask upload = MediaBgTask.upload(file.getPath(), recordId);
			if (upload.run() && upload.isSucceeded()) {
				p_recording.setRecordId(recordId);
			} else {
				CmLog.warn("VcRecordingsController.upload: not uploaded (%s)", upload.getError());
			}
		} catch (IOException e) {
			CmLog.error(e, "VcRecordingsController.upload");
		}
	}

	/**
	 * Listeners are notified first, then the document's voice button is updated.
	 */
	private void changed()
	{
		onChanged.fire(this);
		_note.getDocument().updateVoiceNavigationButton();
	}
}
