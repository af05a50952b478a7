/*
 * Plays PCM audio, handed in as byte arrays, through an Android AudioTrack in streaming mode.
 * requestAudioEnvironment stores the format, clears the queue and starts a playback thread.
 * newBufferAvailable appends to a queue of at most ten arrays, and the thread drains that queue
 * into the track while following the paused flag. endAudioEnvironment clears the playing flag and
 * waits until the thread has released the track.
 */
package com.calladex.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener.IMPlayerAndroidAudioListener;

import java.util.LinkedList;

public class AndroidAudio implements IMPlayerAndroidAudioListener
{ 
	
	
	
	/**
	 * Created and released on the playback thread; setVolume reads it from the caller's thread and
	 * does nothing while it is null.
	 */
	AudioTrack mainTrack=null;
	int chconfig;
	int rate;
	int aformat;
	int buffersize;
	/**
	 * Shared by the producer and the playback thread; adds, removals and clearing all lock on this
	 * list, and under that lock bytes_enqued always equals the total length of the queued arrays.
	 */
	LinkedList<byte []> buffers = new LinkedList<byte []>();
	volatile Thread playbackThread;
	volatile boolean playing=false;
	int bytes_enqued;
	int bps=1;
	volatile boolean paused;
	
	private void createNewThread()
	{
		playbackThread = new Thread()
		{
			
			boolean last_paused=false;
			public void run ()
			{
				
				try
		    	{
			    	// If the constructor rejects the arguments, mainTrack stays null and the loop
			    	// ends at its first write attempt, dropping that buffer.
			    	mainTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
			    			rate,
			                 chconfig,aformat,
			                 buffersize,
			                 AudioTrack.MODE_STREAM);
		    	}
		    	catch (IllegalArgumentException e)
		    	{
		    		System.out.println("Invalid argument for audiotrack "+e.getMessage());
		    	}
				last_paused=paused;
				if (mainTrack != null)
					mainTrack.play();
				for (;playing;)
				{
					
					try
					{
						while (buffers.size()==0 &&playing&&!paused)
						{
						  	Thread.sleep(50);
						}
						if (paused)
						{
							Thread.sleep(250);
						}
					}
					catch (InterruptedException e)
					{
					    e.printStackTrace();
					}
					if (playing==false) break;
					// Comparing with last_paused makes pause() or play() run once for each change
					// of the flag, not on every pass.
					if (paused!=last_paused && mainTrack!=null)
					{
					 	if (paused) mainTrack.pause();
					 	else mainTrack.play();
					 	last_paused=paused;
					}    
					    
					if (!paused && buffers.size()>0)
					{
						byte [] nextbuf;
						synchronized (buffers)
						{
							nextbuf = buffers.removeFirst();
							bytes_enqued-=nextbuf.length;
						}
						if (mainTrack==null) break;
						mainTrack.write(nextbuf, 0,nextbuf.length);
					}
				}    
				if (mainTrack!=null)
				{
				  	mainTrack.stop();
				 	mainTrack.release();
	 	    		 mainTrack=null;
				}
				playbackThread=null;
				
				
			}
		};
	}
	
	public int requestAudioEnvironment(int sampleRate,int channelConfig,int audioFormat,int preferredSizeInBytes)
	{
		chconfig=(channelConfig==IMPlayerAndroidAudioListener.CHANNEL_CONFIG_MONO) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		// An audioFormat of 2 selects 16-bit PCM and any other value selects 8-bit.
		aformat =  (audioFormat==IMPlayerAndroidAudioListener.CHANNEL_CONFIG_STEREO) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT ;
		// The track buffer is never below the platform minimum: with a preferred 4096 bytes and a
		// minimum of 8192, 8192 is used.
		this.buffersize = Math.max(preferredSizeInBytes,AudioTrack.getMinBufferSize(sampleRate,chconfig,aformat)); 
		this.rate =sampleRate;
		this.bps= ((audioFormat==IMPlayerAndroidAudioListener.CHANNEL_FORMAT_SIGNEDINT16) ? 2:1) *sampleRate *((channelConfig==IMPlayerAndroidAudioListener.CHANNEL_CONFIG_MONO) ? 1:2);
		synchronized (buffers)
		{
		  	buffers.clear();
			bytes_enqued=0;
		}
		playing=true;
		paused=false;
		this.createNewThread();
		this.playbackThread.start();
		return 0;
	}
	
	public int endAudioEnvironment()
	{
		playing=false;
		paused = false;
		// Blocks the caller, checking every 100 ms, until the playback thread has released the
		// track and set playbackThread to null.
		while (playbackThread!=null)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			    e.printStackTrace();
			}
		}
		return 0;
	}
	
	public int newBufferAvailable(byte[] buffer)
	{
		if (buffers != null)
		{
			// With ten arrays already queued the new one is dropped, yet its length is still
			// returned as if it had been accepted.
			if (buffers.size()<10)
			{
				 
				synchronized (buffers)
				{
					buffers.addLast(buffer);
					bytes_enqued+=buffer.length;
				}
			}
			else System.out.println("couldn't enqueue audio packet >10");
		
		}	
	
		return buffer.length;
	}
	
	public int pauseAudioEnvironment(int paused)
	{
		if (paused ==1)
			this.paused = true;
		else
			this.paused=false;
		return 0;
	}
	
public int getAudioDelay()
{
	synchronized (buffers)
	{
		return bytes_enqued;
	}
}



public int setVolume(int percent)
	{
	
		if (mainTrack != null)
			mainTrack.setStereoVolume((float)(percent/100.0),(float)(percent/100.0));
		return percent;
	}
}
