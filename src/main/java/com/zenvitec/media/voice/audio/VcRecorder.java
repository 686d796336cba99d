/*
 * Records microphone audio as AAC in an MPEG-4 file through one shared MediaRecorder, with
 * synchronized methods. start opens and truncates the file, then starts the recorder; a non-null
 * recorder means RECORDING. stop ends the recording, closes the file and returns the elapsed
 * milliseconds, deleting the file when no audio was captured.
 */
package com.zenvitec.media.voice.audio;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.zenvitec.cm.CmLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/*---------------------------------------------------------------------------
DESCRIPTION:
	マイクからの録音 (MediaRecorder, AAC/MPEG-4)。アプリで1つ。
	録音中のファイルは stop() で閉じ、長さ(ミリ秒)を返す。
---------------------------------------------------------------------------*/
public class VcRecorder
{
	public enum VC_RECORDING_STATUS {
		STOPPED,
		RECORDING,
	}

	private static VcRecorder _sharedInstance = null;

	private MediaRecorder _recorder = null;
	private RandomAccessFile _output = null;
	private File _file = null;
	private Date _startDate = null;
	private long _startTime = 0;

	public static synchronized VcRecorder getSharedInstance()
	{
		if (_sharedInstance == null) {
			_sharedInstance = new VcRecorder();
		}
		return _sharedInstance;
	}

	public synchronized VC_RECORDING_STATUS getRecordingStatus()
	{
		return (_recorder != null) ? VC_RECORDING_STATUS.RECORDING : VC_RECORDING_STATUS.STOPPED;
	}

	/**
	 * p_file に録音を始める
	 */
	@SuppressWarnings("deprecation")
	public synchronized void start(File p_file) throws IOException
	{
		// Only one recording is allowed at a time, and a second start throws before touching any
		// file.
		if (_recorder != null) {
			throw new IllegalStateException("VcRecorder: already recording " + _file);
		}
		RandomAccessFile output = new RandomAccessFile(p_file, "rw");
		MediaRecorder recorder = new MediaRecorder();
		try {
			// Opening in "rw" mode keeps existing content, so the file is truncated first.
			output.setLength(0);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(output.getFD());
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			// On any failure the recorder, the file handle and the partial file are discarded and
			// the fields stay unchanged.
			recorder.release();
			output.close();
			p_file.delete();
			throw (e instanceof IOException) ? (IOException)e : new IOException("VcRecorder: cannot record", e);
		}
		_recorder = recorder;
		_output = output;
		_file = p_file;
		_startDate = new Date();
		// elapsedRealtime is monotonic, so durations ignore wall-clock changes, while _startDate
		// keeps the wall-clock start.
		_startTime = SystemClock.elapsedRealtime();
		CmLog.info("VcRecorder.start: %s", p_file);
	}

	/** 録音を始めてからの時間(ミリ秒)。録音していなければ 0 */
	public synchronized long getRecordingTime()
	{
		return (_recorder != null) ? SystemClock.elapsedRealtime() - _startTime : 0;
	}

	/** 録音中のファイル (録音していなければ null) */
	public synchronized File getFile()
	{
		return _file;
	}

	/** 録音を始めた日時 (録音していなければ null) */
	public synchronized Date getStartDate()
	{
		return (_recorder != null) ? _startDate : null;
	}

	/**
	 * 録音を止めてファイルを閉じる
	 * @return	録音の長さ(ミリ秒)。録音していなかったとき、録音できていなかったときは -1
	 */
	public synchronized long stop()
	{
		if (_recorder == null) {
			return -1;
		}
		// For example, a start at 10,000 and a stop at 25,500 elapsed ms gives 15,500.
		long duration = SystemClock.elapsedRealtime() - _startTime;
		try {
			_recorder.stop();
		} catch (RuntimeException e) {
			// 音声を受け取る前に止めた
			CmLog.error(e, "VcRecorder.stop: no audio");
			duration = -1;
		}
		_recorder.release();
		_recorder = null;
		try {
			_output.close();
		} catch (IOException e) {
			CmLog.error(e, "VcRecorder.stop");
		}
		_output = null;
		// A failed stop leaves no usable audio, so the file is deleted and -1 is returned.
		if (duration < 0) {
			_file.delete();
		}
		CmLog.info("VcRecorder.stop: %s %d ms", _file, duration);
		_file = null;
		return duration;
	}
}
