/*
 * Drives MPlayerController end to end through its native bridge, with listeners recording what the
 * player reports. Message and audio callbacks append to calls, and playing-state changes go into a
 * blocking queue that nextState drains one at a time, so each expected transition is asserted in
 * the order it arrives. Every run starts the player with callMPlayerMain and the shared command
 * line, sets a file name, then sends GUI events.
 */
package com.calladex.mplayerdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener.IMPlayerAndroidAudioListener;
import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener.IMPlayerAndroidMessageListener;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The MPlayer bridge against the stand-in library
@RunWith(RobolectricTestRunner.class)
public class MPlayerControllerTest {

	/**
	 * Twelve space-separated tokens; parseParams is expected to split on single spaces only.
	 */
	static final String PARAMS = "mplayer -gui android -ao android -vo android -hardframedrop -autosync 30 -lavdopts fast:skiploopfilter=all";

	/**
	 * Filled from the player's thread and read by nextState, so a blocking queue is used.
	 */
	final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
	final List<String> calls = new CopyOnWriteArrayList<>();

	final IMPlayerAndroidMessageListener messages = new IMPlayerAndroidMessageListener() {
		public int infoMessageFromMPlayer(String msg) { calls.add("message " + msg); return 0; }
		public int volumeChangedFromMPlayer(float vol) { return 0; }
		public int setPlayingState(int state) { states.add(state); return 0; }
	};

	final IMPlayerAndroidAudioListener audio = new IMPlayerAndroidAudioListener() {
		public int requestAudioEnvironment(int rate, int channels, int format, int size) { calls.add("audio " + rate); return 0; }
		public int newBufferAvailable(byte[] buffer) { calls.add("buffer"); return buffer.length; }
		public int pauseAudioEnvironment(int paused) { calls.add("pause " + paused); return 0; }
		public int endAudioEnvironment() { calls.add("end audio"); return 0; }
		public int getAudioDelay() { return 0; }
	};

	/**
	 * Waits up to five seconds for the next state and returns -1 on timeout, so the assertion
	 * fails with a value rather than an unboxing error.
	 */
	private int nextState() throws InterruptedException {
		Integer state = states.poll(5, TimeUnit.SECONDS);
		return state == null ? -1 : state;
	}

	@Test
	public void parseParamsSplitsTheCommandLineOnSpaces() {
		String[] params = Utils.parseParams(PARAMS);
		assertEquals(12, params.length);
		assertArrayEquals(new String[] {"mplayer", "-gui", "android"}, java.util.Arrays.copyOf(params, 3));
		// Index 11 is the last of the twelve tokens, kept whole even though it contains colons and
		// an equals sign.
		assertEquals("fast:skiploopfilter=all", params[11]);
	}

	@Test
	public void callsReachTheLibraryAndCallbacksReachTheListeners() throws Exception {
		MPlayerController controller = new MPlayerController();
		controller.setMPlayerListeners(null, audio, messages);
		controller.callMPlayerMain(Utils.parseParams(PARAMS));

		controller.mplSetFilename("http://streamhost.example/live.mp3");
		controller.guiSetEvent(IMPlayerAndroidInterface.evLoadPlay);
		// Loading first reports stopped and then playing, so the two states are taken in that
		// order.
		assertEquals(IMPlayerAndroidMessageListener.STATE_STOPED, nextState());
		assertEquals(IMPlayerAndroidMessageListener.STATE_PLAYING, nextState());
		assertTrue(controller.isPlaying());
		assertTrue(calls.contains("message Playing http://streamhost.example/live.mp3"));
		assertTrue(calls.contains("audio 44100"));
		// Gives the player time to push a decoded buffer to the audio listener.
		Thread.sleep(100);
		assertTrue(calls.contains("buffer"));

		controller.guiSetEvent(IMPlayerAndroidInterface.evPause);
		assertEquals(IMPlayerAndroidMessageListener.STATE_PAUSED, nextState());
		assertTrue(calls.contains("pause 1"));
		// A second evPause toggles back to playing.
		controller.guiSetEvent(IMPlayerAndroidInterface.evPause);
		assertEquals(IMPlayerAndroidMessageListener.STATE_PLAYING, nextState());

		controller.guiSetEvent(IMPlayerAndroidInterface.evStop);
		assertEquals(IMPlayerAndroidMessageListener.STATE_STOPED, nextState());
		assertFalse(controller.isPlaying());
		assertTrue(calls.contains("end audio"));
		// After stopping, the playback report ends with numeric cpu and rfps fields.
		assertTrue(controller.getPlaybackReport().matches(".*&cpu=\\d+&rfps=\\d+"));

		// An empty file name is expected to end in the stopped state with an error report starting
		// with the given prefix.
		controller.mplSetFilename("");
		controller.guiSetEvent(IMPlayerAndroidInterface.evLoadPlay);
		assertEquals(IMPlayerAndroidMessageListener.STATE_STOPED, nextState());
		assertTrue(controller.getErrorReport().startsWith("fileCHANNEQUALTOCHANNERRPARAMerrorCHANNEQUALTO"));
		// Ends the player so its thread does not outlive the test.
		controller.stopMPlayer();
	}

	@Test
	public void withoutListenersTheDefaultsKeepThePlayerFed() throws Exception {
		MPlayerController controller = new MPlayerController();
		// With all three listeners null, the controller's defaults must still take audio buffers,
		// which the report shows as a nonzero buffer count.
		controller.setMPlayerListeners(null, null, null);
		controller.callMPlayerMain(Utils.parseParams(PARAMS));
		controller.mplSetFilename("http://streamhost.example/live.mp3");
		controller.guiSetEvent(IMPlayerAndroidInterface.evLoadPlay);
		Thread.sleep(200);
		assertTrue(controller.isPlaying());
		assertFalse(controller.getPlaybackReport().contains("buffers=0&"));
		controller.stopMPlayer();
		assertFalse(controller.isPlaying());
	}
}
