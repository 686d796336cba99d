/*
 * Records with VcRecorder while ShadowSystemClock advances five seconds in total, taking a page
 * index at the three-second mark. It stores both in a new note model, saves it, reopens it from
 * the state file, then extracts the audio and plays it from the indexed time with VcPlayer.
 * Robolectric's ShadowMediaPlayer needs media info registered for a data source before that source
 * can be played, so the extracted file gets a 5000 ms entry first.
 */
package com.zenvitec.media.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecording;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** E38: マイクから録音し (Robolectric の MediaRecorder)、ページのインデックスとともにノートに保存、一覧して再生する */
@RunWith(RobolectricTestRunner.class)
public class VcVoiceTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void recordingKeptWithPageIndexListedAndPlayedBack() throws Exception {
		// The state and audio files live in the TemporaryFolder, which the rule deletes after the
		// test.
		File state = new File(_tmp.getRoot(), "note.state");
		IModelManager mm = ModelManagerFactory.newModelManager(state, "$freenote");
		VcRecorder recorder = VcRecorder.getSharedInstance();
		File audio = new File(_tmp.getRoot(), "rec.m4a");
		recorder.start(audio);
		assertEquals(VcRecorder.VC_RECORDING_STATUS.RECORDING, recorder.getRecordingStatus());
		Date started = recorder.getStartDate();
		// Recording time follows the shadowed system clock. Three seconds here give the index
		// time; two more make stop return 3000 + 2000 = 5000 ms.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		long indexTime = recorder.getRecordingTime();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		long duration = recorder.stop();
		assertEquals(VcRecorder.VC_RECORDING_STATUS.STOPPED, recorder.getRecordingStatus());
		assertEquals(5000, duration);

		// addIndex(indexTime, 1) ties page 1 to 3000 ms, which getTimeOfPage(1) reads back after
		// the reopen.
		VcRecording.add(mm.getRootModel(), audio, started, duration).addIndex(indexTime, 1);
		// The model is written to its state data before closing, because the reopen reads only the
		// state file.
		mm.ensureSavedToStateData(new ModelManagerSaveContext());
		mm.close();

		IModelManager reopened = ModelManagerFactory.restoreModelManager(state);
		List<VcRecording> list = VcRecording.list(reopened.getRootModel());
		assertEquals(1, list.size());
		VcRecording recording = list.get(0);
		assertEquals(5000, recording.getDuration());
		assertEquals(3000, recording.getTimeOfPage(1));

		File file = recording.extract(_tmp.getRoot());
		// MediaInfo(5000, 0) gives the source a 5000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		VcPlayer player = new VcPlayer();
		player.open(file);
		player.seekTo(recording.getTimeOfPage(1));
		player.play();
		// Idling runs the player work posted to the main looper, so isPlaying and the position can
		// be checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
		// The clock does not advance after play, so the position stays at the 3000 ms seek target.
		assertEquals(3000, player.getPosition());
		player.close();
	}
}
