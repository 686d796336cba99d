/*
 * Wraps one MediaPlayer for the opened recording. open prepares the file synchronously and
 * replaces any previous player, and close releases it. Playback calls do nothing or return 0 when
 * no file is open. The completion callback is read from its field when playback ends, so it may be
 * set before or after open.
 */
package com.zenvitec.media.voice.audio;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/*---------------------------------------------------------------------------
DESCRIPTION:
	録音の再生 (MediaPlayer)。開いたファイルを再生・一時停止・シークする。
---------------------------------------------------------------------------*/
public class VcPlayer
{
	private MediaPlayer _player = null;
	private File _file = null;
	private Runnable _onCompletion = null;

	/** 再生が最後まで行ったときに呼ぶ (UIスレッド) */
	public void setOnCompletion(Runnable p_onCompletion)
	{
		_onCompletion = p_onCompletion;
	}

	/** p_file を開く (前に開いていたものは閉じる) */
	public void open(File p_file) throws IOException
	{
		close();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(p_file.getPath());
			player.prepare();
		} catch (IOException | RuntimeException e) {
			// Releases the half-built player on failure, and wraps runtime errors as IOException
			// so callers handle a single exception type.
			player.release();
			throw (e instanceof IOException) ? (IOException)e : new IOException("VcPlayer: cannot open " + p_file, e);
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (_onCompletion != null) {
					_onCompletion.run();
				}
			}
		});
		_player = player;
		_file = p_file;
	}

	/** 開いているファイル (なければ null) */
	public File getFile()
	{
		return _file;
	}

	public void play()
	{
		if (_player != null) {
			_player.start();
		}
	}

	public void pause()
	{
		if (_player != null && _player.isPlaying()) {
			_player.pause();
		}
	}

	public boolean isPlaying()
	{
		return _player != null && _player.isPlaying();
	}

	/** p_msec ミリ秒の位置へ */
	public void seekTo(long p_msec)
	{
		if (_player != null) {
			// Clamps to 0..duration before narrowing to int; for example, -500 becomes 0 and a
			// value past the end becomes the duration.
			_player.seekTo((int)Math.max(0, Math.min(p_msec, _player.getDuration())));
		}
	}

	public long getPosition()
	{
		return (_player != null) ? _player.getCurrentPosition() : 0;
	}

	public long getDuration()
	{
		return (_player != null) ? _player.getDuration() : 0;
	}

	public void close()
	{
		if (_player != null) {
			_player.release();
			_player = null;
			_file = null;
		}
	}
}
