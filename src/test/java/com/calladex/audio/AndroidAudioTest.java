/*
 * Exercises AndroidAudio under Robolectric, with a ShadowAudioTrack listener recording the first
 * byte of every write. Each queued buffer carries its own number in byte 0, so the recorded list
 * shows which buffers reached the track and in what order. Playback runs on its own thread, so the
 * tests poll with await rather than asserting at once.
 */
package com.calladex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

// Audio output as the player feeds it
@RunWith(RobolectricTestRunner.class)
public class AndroidAudioTest {

	private final AndroidAudio audio = new AndroidAudio();
	/**
	 * Written from the playback thread and read from the test thread, hence the copy-on-write
	 * list.
	 */
	private final List<Byte> played = new CopyOnWriteArrayList<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> played.add(data[0]);

	/**
	 * Polls up to 200 times at 10 ms, about two seconds, then asserts the condition once more so a
	 * timeout fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@After
	public void end() {
		// ShadowAudioTrack listeners are static, so the recorder is removed to keep it from
		// hearing later tests.
		ShadowAudioTrack.removeAudioDataListener(recorder);
		audio.endAudioEnvironment();
	}

	@Test
	public void playsQueuedPcmInOrderPausesResumesEndsAndSetsTheVolume() throws Exception {
		ShadowAudioTrack.addAudioDataListener(recorder);
		// Asks for 22050 Hz, one channel, format code 2 and size 1000; the asserts below expect
		// 16-bit PCM for code 2.
		audio.requestAudioEnvironment(22050, 1, 2, 1000);
		await(() -> audio.mainTrack != null && audio.mainTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		assertEquals(1, audio.mainTrack.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, audio.mainTrack.getAudioFormat());
		assertEquals(22050, audio.mainTrack.getSampleRate());

		audio.pauseAudioEnvironment(1);
		await(() -> audio.mainTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
		// Twelve buffers of 100 bytes are queued while paused, so nothing should be written to the
		// track yet.
		for (byte i = 1; i <= 12; i++) {
			byte[] pcm = new byte[100];
			pcm[0] = i;
			assertEquals(100, audio.newBufferAvailable(pcm));
		}
		assertEquals(1000, audio.getAudioDelay());
		assertTrue(played.isEmpty());

		audio.pauseAudioEnvironment(0);
		// Only buffers 1 to 10 are expected, 10 × 100 = 1000 bytes, matching the size requested;
		// buffers 11 and 12 never reach the track.
		await(() -> played.size() == 10);
		assertEquals(List.of((byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10), played);
		assertEquals(0, audio.getAudioDelay());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, audio.mainTrack.getPlayState());

		assertEquals(50, audio.setVolume(50));
		audio.endAudioEnvironment();
		assertNull(audio.playbackThread);
		assertNull(audio.mainTrack);
		// setVolume still returns the value after the environment has ended and the track is gone.
		assertEquals(50, audio.setVolume(50));
	}

	@Test
	public void withoutATrackPausingAndResumingLeaveTheThreadToEnd() throws Exception {
		AndroidAudio noTrack = new AndroidAudio();
		// A rate of 1 Hz is expected to leave no track, so pause and resume run with mainTrack
		// null.
		noTrack.requestAudioEnvironment(1, 1, 2, 1000);
		Thread.sleep(200);
		noTrack.pauseAudioEnvironment(1);
		Thread.sleep(400);
		noTrack.pauseAudioEnvironment(0);
		Thread.sleep(400);
		// Ending runs on a daemon thread joined for at most two seconds, so a hang fails the
		// assertion below instead of blocking the test run.
		Thread ending = new Thread(noTrack::endAudioEnvironment);
		ending.setDaemon(true);
		ending.start();
		ending.join(2000);
		assertNull(noTrack.mainTrack);
		assertFalse(ending.isAlive());
	}

	@Test
	public void stereoEightBitAsksAtLeastTheSmallestBufferOfTheTrack() {
		// Requests 16 bytes, less than the track's minimum, so buffersize is raised to
		// getMinBufferSize; bps is 44100 × 2 channels × 1 byte = 88200.
		audio.requestAudioEnvironment(44100, 2, 3, 16);
		assertEquals(AudioFormat.CHANNEL_CONFIGURATION_STEREO, audio.chconfig);
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, audio.aformat);
		assertEquals(AudioTrack.getMinBufferSize(44100, audio.chconfig, audio.aformat), audio.buffersize);
		assertEquals(44100 * 2, audio.bps);
	}
}
