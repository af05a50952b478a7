/*
 * Declares the three callback contracts the player drives: video surface setup, frames and size;
 * audio stream setup, feeding, pause, teardown and a queued-data query; and text, volume and
 * play-state messages.
 */
package com.calladex.mplayerdroid;

public interface IMPlayerAndroidInterfaceListener
{

	public interface IMPlayerAndroidVideoListener
	{
		public int requestGLEnvironment ();
		public int newFrameAvailable();
		public int getRenderBufferWidth();
		public int getRenderBufferHeight();	
		public int endGLEnvironment();
	}
	
public interface IMPlayerAndroidAudioListener
{
	public static int CHANNEL_CONFIG_MONO =1;
	public static int CHANNEL_CONFIG_STEREO = 2;
	
	public static int CHANNEL_FORMAT_SIGNEDINT = 3;
	/**
	 * Shares the value 2 with CHANNEL_CONFIG_STEREO, so a format check against either constant
	 * matches the same input.
	 */
	public static int CHANNEL_FORMAT_SIGNEDINT16 = 2;
	
	public int requestAudioEnvironment (int sampleRate,int channelConfig,int audioFormat,int preferredSizeInBytes);
	public int newBufferAvailable(byte[] buffer);
	public int pauseAudioEnvironment(int paused);
	public int endAudioEnvironment(); 
	public int getAudioDelay();
}
	
	
	public interface IMPlayerAndroidMessageListener
	{
		public static int STATE_STOPED=0;
		public static int STATE_PAUSED=2;
		public static int STATE_PLAYING=1;

		public int infoMessageFromMPlayer(String msg);
		public int volumeChangedFromMPlayer(float vol);	
		public int setPlayingState(int state);
	}
	
	
	

}
