package com.calladex.mplayerdroid;

import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener.IMPlayerAndroidAudioListener;
import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener.IMPlayerAndroidMessageListener;
import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener.IMPlayerAndroidVideoListener;

/**
 * Calls the frontend makes into MPlayer. Playback needs mplSetFilename followed by
 * guiSetEvent(evLoadPlay).
 */
public interface IMPlayerAndroidInterface
{

	/**
	 *  This is the main entry point for starting MPlayer.
	 *  This method is called from within the frontend to start MPlayer.
	 */
	void callMPlayerMain(String[] commandlineParams);
	
	
	/*GUI Events*/
	
	/**
	 * Send a command to MPlayer using an Event. 
	 * @param event, use the following values to determine which event to send:
	 * 
	 * evExit = 1000;
	 * evPlay = 1;
	 * evStop = 2;
	 * evPause = 3;
	 * evLoadPlay = 13;
	 * evSetVolume = 28
	 */
	int guiSetEvent(int event);
	
	
	
	/**
	 * Returns the current state of the video screen.
	 */
	int guiIsVisible(int isit);
	
	
	/**
	 * Set the video Surface to Visible/Hidden.
	 */
	void glIsDisabled(int isit);
	
	
	/**
	 * Load a new media file to be played by MPlayer. You must call 
	 * mplSetFilename(String FILENAME) and then guiSetEvent(evLoadPlay)
	 * to begin playback.
	 */
	void mplSetFilename(String fn);
	

	/**
	 * Returns True if player is playing, otherwise False
	 */
	boolean isPlaying();
	
	
	
	/**
	 * Notify MPlayer that the current scene in the frontend has changed.
	 */
	void sceneChanged();
	
	
	/**
	 * Used to kill the current MPlayer task. Kills the MPlayer Thread.
	 */
	void stopMPlayer();
	

	/**
	 * Set the Video, Audio, and Message Listeners.
	 */
	void setMPlayerListeners (IMPlayerAndroidVideoListener videoListener, IMPlayerAndroidAudioListener audioListener, IMPlayerAndroidMessageListener messageListener);
	
	
	/*Events to send to MPlayer*/
	static int evExit = 1000;
	/**
	 * Interface fields are implicitly public static final. These are the codes accepted by
	 * guiSetEvent; evExit ends the MPlayer main loop, as stopMPlayer relies on.
	 */
	static int evPlay = 1;
	static int evStop = 2;
	static int evPause = 3;
	static int evLoadPlay = 13;
	static int evSetVolume = 28;
}
