/*
 * Bridges the frontend and the native player library. The frontend's calls are forwarded to native
 * methods, and the private static fromjni methods route the library's callbacks to whichever
 * video, audio and message listeners were set last. The player's main routine runs on its own
 * thread, started by callMPlayerMain. stopMPlayer sends the exit event and then waits for that
 * thread, so the two must be called in that order.
 */
package com.calladex.mplayerdroid;

import android.util.Log;

import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener.IMPlayerAndroidAudioListener;
import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener.IMPlayerAndroidMessageListener;
import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener.IMPlayerAndroidVideoListener;

public class MPlayerController implements IMPlayerAndroidInterface {
	private Thread mplayerThread;

	// We'll use this library to call MPlayer GUI functions
	static {
		// Loaded once, when the class is first initialized, before any native method here can be
		// used.
		System.loadLibrary("MPlayerDroid");
	}

	// These will be the Listeners that allow MPlayer to interface with the
	// Frontend
	static IMPlayerAndroidVideoListener videoListener = null;
	/**
	 * Static, so listeners set through any instance apply to every instance and to all callbacks.
	 */
	static IMPlayerAndroidAudioListener audioListener = null;
	static IMPlayerAndroidMessageListener messageListener = null;

	@Override
	public void callMPlayerMain(final String[] params) {

		// Runs the native main routine on a separate thread so this call returns at once; the
		// thread ends when that routine returns.
		mplayerThread = new Thread() {

			@Override
			public void run() {
				Log.i("callaDex", "MPlayer started.");
				jniCallMPlayerMain(params);
			}
		};

		mplayerThread.start();
		Log.i("callaDex", "Starting MPlayer...");
	}

	@Override
	public void stopMPlayer() {
		Log.i("callaDex", "Stopping MPlayer...");

		jniGuiSetEvent(evExit);

		try {

			// Waits for the native main routine to return after evExit; if callMPlayerMain never
			// ran, mplayerThread is null and this throws NullPointerException.
			mplayerThread.join();

		} catch (InterruptedException e) {

			// The player keeps its exit event; the caller keeps its interrupt
			Thread.currentThread().interrupt();

		}

		Log.i("callaDex", "MPlayer Stopped...");

	}

	public int guiSetEvent(int evt) {
		return jniGuiSetEvent(evt);
	}

	public void mplSetFilename(String fn) {
		jniMplSetFilename(fn);
	}

	@Override
	public boolean isPlaying() {
		// Any native result of 1 or more counts as playing, and 0 or below counts as not playing.
		return jniIsPlaying() >= 1;
	}

	// Jni Stub Functions
	private native void jniCallMPlayerMain(String params[]);

	private native String jniGetErrorReport();

	private native String jniGetPlaybackReport();

	private native int jniGuiSetEvent(int evt);

	private native void jniMplSetFilename(String fn);

	private native int jniIsPlaying();

	private native int jniGuiIsVisible(int isit);

	private native void jniGlIsDisabled(int isit);
	
	private native void jniSceneChanged();

	public int guiIsVisible(int is) {
		return jniGuiIsVisible(is);
	}

	public void glIsDisabled(int is) {
		jniGlIsDisabled(is);
	}

	public void sceneChanged()
	{
		jniSceneChanged();
	}
	/**
	 * These video callbacks return 0 without calling anything while no video listener is set.
	 */
	private static int fromjniRequestGLEnvironment() {
		return (videoListener != null) ? videoListener
				.requestGLEnvironment() : 0;
	}

	private static int fromjniNewFrameAvailable() {
		return (videoListener != null) ? videoListener.newFrameAvailable() : 0;
	}

	private static int fromjniEndGLEnvironment() {
		return (videoListener != null) ? videoListener
				.endGLEnvironment() : 0;
	}

	private static int fromjniOnMessage(String str) {
		return (messageListener != null) ? messageListener
				.infoMessageFromMPlayer(str) : 0;
	}

	private static int fromjniOnVolumeChanged(float newVolume) {
		return (messageListener != null) ? messageListener
				.volumeChangedFromMPlayer(newVolume) : 0;
	}

	private static int fromjniRequestAudioEnvironment(int sampleRateInHZ,
			int channelConfig, int audioFormat, int bufferSizeInBytes) {

		return (audioListener != null) ? audioListener
				.requestAudioEnvironment(sampleRateInHZ,
						channelConfig, audioFormat, bufferSizeInBytes)
				: 0;
	}

	/**
	 * Without an audio listener the sample count is returned, so the samples are reported as taken
	 * although nothing plays them.
	 */
	private static int fromjniNewBufferAvailable(byte[] samples) {
		return (audioListener != null) ? audioListener
				.newBufferAvailable(samples) : samples.length;
	}

	private static int fromjniPauseAudioEnvironment(int pause) {
		if (audioListener != null) {
			return audioListener.pauseAudioEnvironment(pause);
		}
		System.out.println("audio pause");
		return 0;
	}

	private static int fromjniEndAudioEnvironment() {
		return (audioListener != null) ? audioListener
				.endAudioEnvironment() : 0;
	}
	
	/**
	 * Returns the listener's queued amount; with AndroidAudio as the listener, that is a byte
	 * count, not a time.
	 */
	public static int fromjniGetAudioDelay()	
	{
		return (audioListener != null) ? audioListener
				.getAudioDelay() : 0;
	}

	private static int fromjniSetPlayingState(int state) {
		return (messageListener != null) ? messageListener
				.setPlayingState(state) : 0;
	}

	private static int fromjniGetRenderBufferWidth() {
		return (videoListener != null) ? videoListener
				.getRenderBufferWidth()
				: 0;
	}

	private static int fromjniGetRenderBufferHeight() {
		return (videoListener != null) ? videoListener
				.getRenderBufferHeight()
				: 0;
	}

	public void setMPlayerListeners(IMPlayerAndroidVideoListener videoListener,
			IMPlayerAndroidAudioListener audioListener,
			IMPlayerAndroidMessageListener messageListener) {
		MPlayerController.videoListener = videoListener;
		MPlayerController.audioListener = audioListener;
		MPlayerController.messageListener = messageListener;
	}

	public String getErrorReport() {
		return jniGetErrorReport();
	}

	public String getPlaybackReport() {
		return jniGetPlaybackReport();
	}

}
