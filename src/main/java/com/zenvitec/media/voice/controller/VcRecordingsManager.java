/*
 * Manages one note's recordings. The list lives in the note's root model and is read through
 * VcRecording on each call. Audio for playback is extracted into a per-note temporary directory
 * that create() makes and destroy() deletes. create() also drops media record IDs in notes made
 * from another note. After destroy(), any call that needs the root throws IllegalStateException.
 */
package com.zenvitec.media.voice.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtEditorWindowController;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/*---------------------------------------------------------------------------
DESCRIPTION:
	ノート1冊の録音の管理: 録音の追加・一覧、再生用の音声ファイル、
	メディアサーバーに上げただけでこの端末に無い録音の確認。
---------------------------------------------------------------------------*/
public class VcRecordingsManager
{
	public static final int VC_DOWNLOAD_SUCCESS = 0;
	public static final int VC_DOWNLOAD_FAILED = 1;

	/** downloadAllRecordingsIfNeeded の結果を受け取る */
	public static class VC_DOWNLOAD_STATUS {
		/**
		 * Out-parameter filled by downloadAllRecordingsIfNeeded with VC_DOWNLOAD_SUCCESS or
		 * VC_DOWNLOAD_FAILED.
		 */
		public int _status;

		public VC_DOWNLOAD_STATUS(int p_status) {
			_status = p_status;
		}
	}

	private IModel _root;
	private final File _audioDir;

	private VcRecordingsManager(IModel p_root, File p_audioDir)
	{
		_root = p_root;
		_audioDir = p_audioDir;
	}

	/**
	 * ノートを開くときに作る。
	 * 別のノートから作ったノート (複製, テンプレート, 新規) では、この端末に音声がある録音の
	 * メディアサーバーのレコードを外す (元のノートのレコードを共有しないよう、上げ直させる)。
	 */
	public static VcRecordingsManager create(IModel p_root, NtEditorWindowController.EditOperation p_operation)
	{
		// For Copy, Template and New only: the record ID is dropped on recordings whose audio is
		// local, so the upload pass registers them again. Recordings without local audio keep
		// their ID.
		if (p_operation == NtEditorWindowController.EditOperation.Copy
				|| p_operation == NtEditorWindowController.EditOperation.Template
				|| p_operation == NtEditorWindowController.EditOperation.New) {
			for (VcRecording recording : VcRecording.list(p_root)) {
				if (recording.getRecordId() != null && recording.isDownloaded()) {
					recording.setRecordId(null);
				}
			}
		}
		// The directory is named from the root model's id, and mkdirs leaves an existing directory
		// in place.
		File dir = new File(CmUtils.getTemporaryDataDirectory(), "voice-" + p_root.getId());
		dir.mkdirs();
		return new VcRecordingsManager(p_root, dir);
	}

	/** ノートに録音があるか */
	public static boolean hasRecordings(IModel p_root)
	{
		return !VcRecording.list(p_root).isEmpty();
	}

	/** 録音した音声を持っているか (再生や、インデックスを付ける相手があるか) */
	public boolean hasTicket()
	{
		for (VcRecording recording : getRecordings()) {
			if (recording.getTicket() != null) {
				return true;
			}
		}
		return false;
	}

	public List<VcRecording> getRecordings()
	{
		return VcRecording.list(root());
	}

	/** 録音ファイルをノートに取り込む */
	public VcRecording addRecording(File p_audio, Date p_date, long p_duration) throws IOException
	{
		return VcRecording.add(root(), p_audio, p_date, p_duration);
	}

	/** 再生用の音声ファイル (この端末に無ければ null) */
	public File getAudioFile(VcRecording p_recording) throws IOException
	{
		// The ticket is used as the file name in the audio directory. An existing file is reused;
		// otherwise the recording extracts its audio there, which gives null when the audio is not
		// on this device.
		File file = new File(_audioDir, p_recording.getTicket());
		return file.exists() ? file : p_recording.extract(_audioDir);
	}

	/** すべての録音の音声がこの端末にあるか */
	public boolean isAllRecordingsDownloaded()
	{
		for (VcRecording recording : getRecordings()) {
			if (!recording.isDownloaded()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * この端末に音声が無い録音を揃える。
	 * メディアサービスには取得の要求が無いので、上げただけの録音は揃えられず失敗になる
	 * (確かめるだけなので、待つか・進捗を出すかの指定は使わない)。
	 * @param	p_status		結果 (VC_DOWNLOAD_SUCCESS / VC_DOWNLOAD_FAILED)
	 */
	public void downloadAllRecordingsIfNeeded(boolean p_wait, boolean p_showProgress, VC_DOWNLOAD_STATUS p_status)
	{
		int missing = 0;
		for (VcRecording recording : getRecordings()) {
			if (!recording.isDownloaded()) {
				CmLog.warn("VcRecordingsManager: recording %s (media %s) is not on this device", recording.getTicket(), recording.getRecordId());
				missing++;
			}
		}
		// A single missing recording makes the result FAILED. An empty list counts as SUCCESS.
		p_status._status = (missing == 0) ? VC_DOWNLOAD_SUCCESS : VC_DOWNLOAD_FAILED;
	}

	/** ノートを閉じた */
	public void destroy()
	{
		CmUtils.deleteDirOrFile(_audioDir);
		// With the root cleared, later calls fail in root() with IllegalStateException instead of
		// reading the closed note.
		_root = null;
	}

	private IModel root()
	{
		if (_root == null) {
			throw new IllegalStateException("VcRecordingsManager is destroyed");
		}
		return _root;
	}
}
