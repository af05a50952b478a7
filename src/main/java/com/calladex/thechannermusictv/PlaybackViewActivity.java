/*
 * Runs the channel player screen: it drives an MPlayerController through load, pause and stop
 * events, and mirrors the player's callbacks into a small state machine held in playingState. It
 * also overlays web-based info, favorites and comment panels on the video. Player callbacks, HTTP
 * responses, JavaScript bridge calls and timers all arrive as messages on mRedrawHandler, so state
 * and view changes run on the main thread. The zapping list, the current channel and the playing
 * state are static, so they outlive any single activity instance; a hidden WebView fills the list
 * through a JavaScript interface. An auto-monitor mode walks that list, plays each channel in turn
 * and reports to the server whether it started, while behavior events, favorite changes, playback
 * reports and error reports go out as asynchronous HTTPRequest objects.
 */
package com.calladex.thechannermusictv;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.calladex.audio.AndroidAudio;
import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener;
import com.calladex.mplayerdroid.MPlayerController;
import com.calladex.mplayerdroid.Utils;
import com.calladex.opengl.GLSurfaceView;
import com.calladex.thechannermusictv.WebSessionController.Http_Query_Types;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * Besides being the screen, the activity is the player's message listener and the listener for the
 * HTTP requests it starts, so every callback below lands in one object whose state is shared with
 * the handler.
 */
public class PlaybackViewActivity extends BaseActivity implements View.OnClickListener,
																IMPlayerAndroidInterfaceListener.IMPlayerAndroidMessageListener,
																HTTPRequestListener
{
	// Task constants
	private static final boolean STOP_WHEN_BACKGROUND = false; // Whether to stop playing when this activity is in background
	/**
	 * When true and the application object is a CallaDexApplication, the player and audio output
	 * belong to the application and survive this activity; otherwise the activity creates, starts
	 * and stops its own player.
	 */
	static boolean     useCallaDexApplication = true; // Whether to use the player kept by CallaDexApplication.
	static final int TVLIST_SEARCH    = 1;
	static final int TVLIST_FAVORITES = 2;
	
	// Handler notification constants
	private static final int HANDLER_NOTIFICATION_PLAYER_STATE = 5;
	/**
	 * Handler message ids share one switch in RefreshHandler with the HTTP request ids below, so
	 * every value here must differ from those and from the ids borrowed from CallaDexApplication
	 * and GLSurfaceView.
	 */
	private static final int HANDLER_NOTIFICATION_CALL_PLAY_FAVORITE = 6;
	private static final int HANDLER_NOTIFICATION_NEW_MESSAGE = 7;
	private static final int HANDLER_NOTIFICATION_ZAPPING_LIST_CHANGED = 9;
	private static final int HANDLER_NOTIFICATION_CHECK_MONIT_STATUS = 11;
	private static final int HANDLER_NOTIFICATION_HIDE_SLOW_CONNECTION = 13;
	private static final int HANDLER_NOTIFICATION_PLAY_CHANNEL_DELAYED = 14;
	private static final int HANDLER_NOTIFICATION_SHOW_AD = 15;
	private static final int HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS = 16;
	private static final int HANDLER_NOTIFICATION_RETRY_PLAYBACK = 17;
	private static final int HANDLER_NOTIFICATION_CONNECTION_MESSAGE = CallaDexApplication.HANDLER_NOTIFICATION_CONNECTION_ERROR;
	private static final int HANDLER_NOTIFICATION_REDRAW = GLSurfaceView.HANDLER_NOTIFICATION_REDRAW;
	private static final int HANDLER_NOTIFICATION_RESIZE = GLSurfaceView.HANDLER_NOTIFICATION_RESIZE;
	
	// HTTP request ids, also used as handler message ids for their responses
	private static final int HTTP_REQUEST_ADD_FAV = 2;
	/**
	 * Requests started with this activity as listener come back with these ids, and the same id is
	 * reused as the handler's message what, so the response handler is picked by request type.
	 */
	private static final int HTTP_REQUEST_REMOVE_FAV = 3;
	private static final int HTTP_REQUEST_BEHAVIOR = 4;
	private static final int HTTP_REQUEST_POST_COMMENT = 8;
	private static final int HTTP_REQUEST_SOCIAL_INFO = 10;
	private static final int HTTP_REQUEST_CHANNEL_STATE = 12;
	
	// Player states
	static final int INITIAL_STATE   = 0; // started the activity
	/**
	 * The *_CALLED states mean a command was sent to the player and its confirming callback has
	 * not come yet; setUIPlayerState logs transitions it does not expect but still applies them.
	 */
	static final int PLAY_CALLED     = 1; // called MPlayer
	static final int PLAYING         = 2; // got the playing event
	static final int NOT_PLAYING     = 3; // video did not start
	static final int PAUSE_CALLED	 = 4; // paused
	static final int PAUSED			 = 5; // got pause event
	static final int STOP_CALLED	 = 6; // stop called
	
	/* static variables so that the data survives the activity */
	private static Vector<Channel> zappingChannelsList = null; // channel objects list, first favs then rest of channels
	/**
	 * Next and previous simply add or subtract one here without bounds;
	 * calculateZappingPositionInList folds the value into a valid list slot, so this may be
	 * negative or larger than the list.
	 */
	private static int zappingListIndex    = 0; // index of current channel in the list, always accepts increments / decrements.
	/**
	 * Always the folded form of zappingListIndex, used with elementAt; setNewChannel and
	 * setNewChannelFromZappingList recompute it whenever the index changes.
	 */
	private static int zappingPositionInList = 0; // index in 0..N of current channel in the list, can be calculated from zappingListIndex. 
	private static int nFavs = 0; // number of favorites.
	private static Channel currentChannel = null;
	/**
	 * Channel id last confirmed as PLAYING, or 0 after a failure; playNewChannel compares it with
	 * the current channel to decide whether a switch is needed and whether to report a stop for
	 * the old one.
	 */
	private static int playingChannelID = 0; // id of the channel being played.
	private static int playingState = INITIAL_STATE;// state of the channel.
	/**
	 * Set by the favorites page bridge on a WebView thread and consumed on the main thread by
	 * playChannelFromFavs, which clears it after use.
	 */
	private static Channel toPlayChannel = null; 	
	/**
	 * Counts onCreate calls since the last controlled shutdown; only the first instance may
	 * auto-play a remembered channel, and onPause or onDestroy set it back to 0 once the shutdown
	 * work has run.
	 */
	private static int _instance_index = 0;
	
	static boolean skipNotPlayingState = true; // When changing channel quickly we can skip NOT_PLAYING state to prevent flickering.
    	
	// class members
	GLSurfaceView                 surfaceView = null; 		// main player-OpenGL view
	private LinearLayout          navigationControlsView; 	// selection menu upon touch in the screen
	private LinearLayout          favoritesView;      		// favs view
	private LinearLayout          webCommentsView;      	// comments view
	private WebView               infoWebView;        		// view with the channel info
	private ImageButton           callaDexButton;   		// the header button
	private ImageButton           favoritesButton;    		// the favorites button in the header
	private TextView              channelTitle;					// the channel title text view
	private TextView              playerMessages;				// the playback messages: buffering
	private HTTPRequest           addRemoveFavoriteRequest;	// send the add/remove from favorites
	private HTTPRequest           postCommentRequest;			// post a comment from the web message views
	private HTTPRequest 		  behaviorRequest;				// general behavior info
	private LinearLayout          monitView; 
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Guards the delayed playback-success report so it goes out at most once per PLAYING period;
	 * setUIPlayerState clears it on entering PLAYING and every sender sets it.
	 */
	public boolean                playbackSuccessSent;
	/**
	 * Playback attempts made for the current channel; retryPlayback allows three, and the
	 * NOT_PLAYING handling compares against the same limit to choose between retrying and giving
	 * up.
	 */
	private int 				  playbackTry;				// number of retries.
	
	// Monit display
	int currentCheckedChannelIndex = 0;
	/**
	 * Monitor counters: index of the channel under test, channels found good in this scan, retries
	 * of the current channel, and whether it reached PLAYING (1) or not (0).
	 */
	int totalGoodCheckedChannelStatus = 0;
	int currentCheckedChannelRetryCount = 0;
	int currentCheckedChannelStatus = 0;
	int monitScanCounter = 0;
	/**
	 * autoMonitStarted is set on the first start button press; autoMonitPaused is set when the
	 * user pauses or a full scan ends, and the next press resumes from the current index.
	 */
	boolean autoMonitStarted = false;
	boolean autoMonitPaused = false;
	
	
	String currentCheckedURL = null; 
	
	// AdMob for video ad
	private AdView adMobVideoAd;
	/**
	 * Tracks whether the ad listener last reported a loaded ad; playNewChannel only shows and
	 * schedules the ad view when this is true.
	 */
	private boolean videoAdEnabled = false;
	
	// zapping variables
	private int indexZapping = 0; 			// Number of zapping channels received so far.
	/**
	 * The page announces this count through setNumberZapping before sending the channels, and the
	 * list counts as loaded only when indexZapping reaches it exactly.
	 */
	private int numberChannelsZapping = 0;	// Total of zapping channels.
	public  boolean  zappingListIsLoaded = false; // Whether the zapping list has been loaded
	
	// MPlayer-related members
	private MPlayerController     controller = null;			// MPlayer controller
	/**
	 * Created in onCreate on the main thread, so every message posted from player, HTTP or
	 * JavaScript threads is handled there.
	 */
	private RefreshHandler        mRedrawHandler = null;		// Handler for UI notifications
	AndroidAudio                  audioPlayer = null;			// Audioplayer
	
	// Page the zapping channels are loaded from
	public WebView         zappingWebView;
	
	boolean activityRestartedWithNewChannel = false;
	boolean haveDefaultChannel = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {	
    	// Besides building the view, onCreate picks or creates the player, wires it to the GL
    	// surface and audio output, and starts loading the zapping list; the order matters because
    	// setMPlayerListeners needs surfaceView, which updateMembersFromLayout binds.
    	super.onCreate(savedInstanceState); 

    	// set the instance counter.
    	_instance_index++;
    	
    	addRemoveFavoriteRequest = null;
    	behaviorRequest = null;
    		
    	// Layout setting.
        setContentView(R.layout.playback_view_layout);
        
        if (zappingChannelsList == null)
        {
	        zappingChannelsList =  new Vector<Channel>();
        }
        
  		// A channel remembered in the static field from an earlier run is auto-played only by the
  		// first instance; onResume consumes the flag.
  		if (currentChannel != null && currentChannel.getID() != 0 && _instance_index <= 1)
        {
  			haveDefaultChannel = true;
        } 
        
        if (mRedrawHandler == null)
        {
        	mRedrawHandler = new RefreshHandler();
        }
        
		// Load other members from layout
		updateMembersFromLayout();
		checkOrientation();
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Initialize antennaImageView animation drawable
		ImageView antennaImageView = (ImageView) findViewById (R.id.BandwidthAnimationView);
		antennaImageView.setImageResource(R.drawable.antenna_animation);
		
		// Always true in a fresh activity; the application-owned player is shared, so its current
		// state, possibly still playing, carries into this instance.
		if (controller == null)
		{
			/* Use the application's player only if the application is CallaDexApplication */
			boolean zappingApplication = false;
			if (useCallaDexApplication)
			{
			   	Application app = getApplication();
		       	if (app instanceof CallaDexApplication)
				{
		       		zappingApplication = true;
				}
			}
			
			if (zappingApplication)
			{
		       	CallaDexApplication app = (CallaDexApplication) getApplication();
	       		controller = app.getMPlayerController(); 
		       	audioPlayer = app.getAudioPlayer();
			}
			else
			{
				controller = new MPlayerController();
				audioPlayer = new AndroidAudio();
			}
		}
		
		mRedrawHandler.sendMessage(mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_REDRAW));
		
		// An activity-owned player has to be started with the application's parameter string
		// before it can take events; the shared player is assumed to be running already.
		if (useCallaDexApplication == false)
		{
			controller.callMPlayerMain(Utils.parseParams(CallaDexApplication.PARAMS));
		}
		else
		{
	        // The shared player is still playing from a previous instance, so GL output is
	        // disabled and the surface is told its activity is in the background.
	        if (controller.isPlaying())
	        {
	        	controller.glIsDisabled(1);
	           surfaceView.containingActivityToBackground();
	        }
		}
		
        // Inform gui layer we're back
		controller.guiIsVisible(1);
		
		/* Assign the android interface to the mplayer so that callbacks work */
		controller.setMPlayerListeners(surfaceView, audioPlayer, this);
        
        /* We keep the screen awake during playback */
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The screen stays bright and the device wakes when the lock is taken; keepScreenOn
        // acquires and releases it around onResume and onPause.
        mWakeLock = pm.newWakeLock(
        		PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE,
        		"callaDexPM");
        
        // Starts the hidden WebView whose page pushes channels into the zapping list; completion
        // arrives later as HANDLER_NOTIFICATION_ZAPPING_LIST_CHANGED.
        zappingChannelsGetList();
        
		mRedrawHandler.sendMessage(mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_REDRAW));
		
		// The video ad view is only looked up and loaded when the session's ad flags include the
		// video bit, so adMobVideoAd stays null otherwise.
		if ((WebSessionController.adsDisplay & WebSessionController.ADS_VIDEO) != 0)
		{
			// AdMob Banner Ad - video
			adMobVideoAd = (AdView) findViewById(R.id.adMobVideoAd);
			adMobVideoAd.setAdListener(new PlaybackViewAdMobListener()); 
		     // Initiate a generic request to load it with an ad
			adMobVideoAd.loadAd(new AdRequest());
		}
    }
    
    
    
    /** Called when the activity is focused again. */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Inform gui layer we're back
        controller.guiIsVisible(1);
        surfaceView.setSurfaceVisibility(true);
        // use wake lock
        this.keepScreenOn(true);
        
        // Without a GL environment on the surface the player is told GL is disabled.
        if (surfaceView.hasGLEnvironment()==false)
        {
        	controller.glIsDisabled(1); 
        }
        
        System.out.println("on resume");
        
        // The one-second sleep runs on the main thread before the remembered channel's URL is
        // handed to the player; playback then starts with a fresh try count so all three attempts
        // are available.
        if (haveDefaultChannel == true)
        {
        	try {
				Thread.sleep(1000); // initial delay before requesting channel
				controller.mplSetFilename(currentChannel.getVideoUrl());
				playbackTry = 0;
	        	retryPlayback();	
	        	System.out.println("on resume - playingState: "+ playingState);
	        	
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        
        	updateFavStatus();
        }
        
        // Reset the state.
        haveDefaultChannel = false;
    }
    
    /**
     * Records in the app's private preferences that the last stop went through this activity's
     * shutdown path.
     */
    private void saveControlledShutdown()
    {
		SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("callaDexLastStopControlled",1);
		editor.commit();
    }
    
    /** Called when the activity is paused but still visible */
	@Override
	protected void onPause()
	{
        // Only a finishing activity runs the shutdown work: a pending success report is flushed
        // first so it is not lost with the handler's delayed message, then the server session is
        // closed and the player stopped.
        controller.guiIsVisible(0);
		
		// If the app is closed by the user it will send a stop.
		if (isFinishing())
		{	
			// Save in preferences that the last stop was controlled
			saveControlledShutdown();
			
			// The delayed success message is removed before sending directly, so the report is not
			// sent a second time when the timer fires.
			if (playbackSuccessSent  == false && playingState == PLAYING)
			{
				mRedrawHandler.removeMessages(HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS);
				sendPlaybackSuccess();	
				playbackSuccessSent = true;
			}
			
			logoutFromServer();
			
	        setUIPlayerState(STOP_CALLED);
	        controller.guiSetEvent(MPlayerController.evStop);
	        
	        // Resetting the counter tells onDestroy this shutdown already ran and must not be
	        // repeated.
	        _instance_index = 0;
		}
		
		super.onPause();
		
		surfaceView.setSurfaceVisibility(false);

		// release wake lock
		this.keepScreenOn(false);
	}

	/** Called when the activity starts again */
	@Override
	protected void onRestart()
	{
		// Coming back from another activity, the player is told the GUI is visible again before
		// onResume runs.
		super.onRestart();
        // Inform gui layer we're back
        controller.guiIsVisible(1);
        // Reset variables
        activityRestartedWithNewChannel = false;
	}
	
	
    /** Called when the activity is stopped. */
    @Override
    protected void onStop() 
    {
        super.onStop();
        // Marks the GUI hidden for the player; the surface and wake lock were already handled in
        // onPause.
        controller.guiIsVisible(0);
    }
    
    
    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy() 
    {	
    	// Inform the controller we're not using the listeners.
	    controller.setMPlayerListeners(null, audioPlayer, null); 

    	// Reached when the activity is destroyed without a finishing onPause, for example by the
    	// system; the same shutdown steps run once and the counter is cleared.
    	if (_instance_index != 0) {
	    	// Same as in onPause (if isFinishing...).
			saveControlledShutdown();
	    	logoutFromServer();
	        setUIPlayerState(STOP_CALLED);
	        controller.guiSetEvent(MPlayerController.evStop);
	        _instance_index = 0;
    	}
    	
        // Only a player created by this activity is stopped here; the application's shared player
        // keeps running.
        if (useCallaDexApplication == false)
		{
	        controller.stopMPlayer();
		}
		
    	// forget listener for HTTPRequests
    	if (addRemoveFavoriteRequest != null) {
    		addRemoveFavoriteRequest.endRequestForgettingListener();
    	}
    	
    	if (behaviorRequest != null) {
    		behaviorRequest.endRequestForgettingListener();
    	}
    	
    	Log.i("PlaybackViewActivity", "disappearing playbackviewactivity");
        super.onDestroy(); 
    } 
    
   
    
    /** Called when the window focus changes */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
        super.onWindowFocusChanged(hasFocus);
        
		// When the window regains focus while a play command is pending, the antenna animation is
		// made visible and restarted.
		if (hasFocus)
		{
			/* restart the antenna animation if in PlayCalled state */
			if (playingState == PLAY_CALLED)
			{
		        ImageView antennaImageView = (ImageView)findViewById(R.id.BandwidthAnimationView);
				AnimationDrawable antennaAnimation = (AnimationDrawable)antennaImageView.getDrawable();
				antennaImageView.setVisibility(View.VISIBLE);
				antennaAnimation.start();
			}
		}
		else
		{
			Log.i("PlaybackViewActivity", "Saliendo del focus?¿");
		}
	}

	 

	/** Called when a hard key is pressed */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Each handled key consumes the event by returning true; anything not handled falls
		// through to the default activity handling.
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			if (navigationControlsView != null) {
				if (!navigationControlsView.isShown()) {
					setViewAlpha(1.0f, true, navigationControlsView);
				} else {
					setViewAlpha(0.0f, true, navigationControlsView);
				}
				return true;
			}
			break;
		case KeyEvent.KEYCODE_SEARCH:
			if (navigationControlsView != null && favoritesView != null && webCommentsView != null) {
				if (navigationControlsView.isShown()) {
					setViewAlpha(0.0f, true, navigationControlsView);
				}
	
				if (favoritesView.isShown()) {
					setViewAlpha(0.0f, true, favoritesView);
					// reset button bg
					favoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.favoritesheaderselector));
				}
				
				if (webCommentsView.isShown()) {
					setViewAlpha(0.0f, true, webCommentsView);
				}
				
				/* load search list activity */
				launchTVList(TVListViewActivity.TVLIST_SEARCH);
	
				return true;
			}
			break;
		// Back closes the topmost overlay in the order navigation, favorites, comments, and
		// closing comments brings the info page back; with no overlay open it reaches the default
		// handling.
		case KeyEvent.KEYCODE_BACK:
			if (navigationControlsView != null && favoritesView != null && webCommentsView != null) {
				if (navigationControlsView.isShown()) {
					setViewAlpha(0.0f, true, navigationControlsView);
					return true;
				} else if (favoritesView.isShown()) {
					setViewAlpha(0.0f, true, favoritesView);
					// reset button bg
					favoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.favoritesheaderselector));
					return true;
				} else if (webCommentsView.isShown()) {
					setViewAlpha(0.0f, true, webCommentsView);
					setViewAlpha(1.0f, true, infoWebView);
					return true;
				}
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Runs on the main thread after the favorites page bridge stored toPlayChannel; reset=true
	 * makes setNewChannel find the channel's slot in the zapping list by id instead of using the
	 * current position.
	 */
	private void playChannelFromFavs() {
		Channel chan = toPlayChannel;
		setNewChannel(chan.getVideoUrl(),
				chan.getSmallInfoUrl(),
				chan.getLargeInfoUrl(),
				chan.getName(),
				true, chan.getID(), true);

		setViewAlpha(0.0f, false, favoritesView);
		// reset button bg
		favoritesButton.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.favoritesheaderselector));
		// play
		playNewChannel();
		// reset
		toPlayChannel = null;
	}

	

	
	
	/**
	 * Landscape gets FLAG_FULLSCREEN and portrait has it cleared; the menu and panel visibility
	 * are then rebuilt for the same orientation.
	 */
	private void checkOrientation()
	{
		// Read out the current orientation.
		final Configuration tmp = getResources().getConfiguration();

		// Update the GUI to reflect the current orientation.
		if (tmp != null)
		{
			// Update the full screen setting.
			if (tmp.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// Hide notification bar.
				final WindowManager.LayoutParams attrs2 = getWindow()
						.getAttributes();
				attrs2.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				getWindow().setAttributes(attrs2);
			} else
			{
				// Show notification bar.
				final WindowManager.LayoutParams attrs2 = getWindow().getAttributes();
				attrs2.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setAttributes(attrs2);
			}

			// Update the menu.
			createAppropriateNavigationMenu(tmp.orientation);
			
			// Update other visibilities
			updateVisibilitiesUsingOrientation(tmp);
		}
	}
	
	/**
	 * The menu is rebuilt from scratch, so click listeners must be registered again after each
	 * inflate; the landscape layout only has previous, play/pause, favorite and next buttons,
	 * while portrait adds the navigation buttons.
	 */
	private void createAppropriateNavigationMenu(final int orientation)
	{
		if (navigationControlsView != null)
		{
			// Remove all views from the menu holder.
			navigationControlsView.removeAllViews();
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				inflater.inflate(R.layout.navigation_landscape_dialog, navigationControlsView, true);
				// Get the views
				navigationControlsView.findViewById(R.id.PrevChannelButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.PlayPauseButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.AddRemoveFavoriteButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.NextChannelButton).setOnClickListener(this);
			}
			else {
				inflater.inflate(R.layout.navigation_dialog, navigationControlsView, true);
				
				// Get the views
				navigationControlsView.findViewById(R.id.AddRemoveFavoriteButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.ChannelInfoButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.FavoritesButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.PlayPauseButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.SearchButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.ProfileButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.callaDexButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.TagsButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.TOPTVButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.TVListButton).setOnClickListener(this);
				
				navigationControlsView.findViewById(R.id.NextChannelButton).setOnClickListener(this);
				navigationControlsView.findViewById(R.id.PrevChannelButton).setOnClickListener(this);
			}
		}
	}


	/**
	 * Binds each view only when the found view differs from the cached one, so calling this again
	 * on a configuration change does not reinitialise WebViews that are already loaded.
	 */
	private void updateMembersFromLayout() {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		// If the base class didn't create the links, we do here
		View tmpView = findViewById(R.id.MonitControlsView);
		// The monitor panel starts hidden.
		if ((tmpView != null) && (tmpView != monitView)) 
		{	
			monitView = (LinearLayout) tmpView;
			if (monitView != null) 
			{
				monitView.setVisibility(View.GONE);
			}
		}
		
		// If the base class didn't create the links, we do here
		tmpView = findViewById(R.id.InfoWebView);
		if ((tmpView != null) && (tmpView != infoWebView)) 
		{	
			infoWebView = (WebView) tmpView;
			if (infoWebView != null) 
			{
				// Load small channel info url to infoWebView
				WebSettings settings = infoWebView.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				infoWebView.setWebChromeClient(new AlertHelperWebChromeClient());

				infoWebView.setWebViewClient(new InfoWebViewClient());
				
				if(currentChannel != null) {
					// The info page falls back to a fixed address when the current channel has no
					// small info URL; with no current channel nothing is loaded.
					infoWebView.loadUrl(currentChannel.getSmallInfoUrl() != null ? currentChannel.getSmallInfoUrl() : "http://www.streamhost.example");
				}
				infoWebView.setBackgroundColor(Color.BLACK);
			}
		}
		
		// If the base class didn't create the links, we do here
		tmpView = findViewById(R.id.NavigationControlsView);
		// The navigation menu starts hidden and is only shown by a tap or the menu key.
		if ((tmpView != null) && (tmpView != navigationControlsView)) 
		{	
			navigationControlsView = (LinearLayout) tmpView;
			setViewAlpha(0, false, navigationControlsView);
		}
		
		// If the base class didn't create the links, we do here
		tmpView = findViewById(R.id.FavoritesView);
		if ((tmpView != null) && (tmpView != favoritesView)) 
		{	
			favoritesView = (LinearLayout) tmpView;
			if (favoritesView != null) {
				inflater.inflate(R.layout.generic_web_layout, favoritesView, true);
				TextView favsTextView = (TextView)favoritesView.findViewById(R.id.GenericWebViewTitle);
				favsTextView.setVisibility(View.GONE);
				WebView theWebView = (WebView)favoritesView.findViewById(R.id.GenericWebViewContent);
				WebSettings settings = theWebView.getSettings();
				// The favorites page runs JavaScript and reaches the activity through the object
				// registered as "player", which posts the chosen channel to the handler.
				settings.setJavaScriptEnabled(true);
				// ---add a JavaScript interface (to be called in JS)---
				theWebView.addJavascriptInterface(new favsWebViewJavaScriptInterface(), "player");
				theWebView.loadUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_SMALL_FAVS));
				theWebView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		// If the base class didn't create the links, we do here
		tmpView = findViewById(R.id.WebCommentsView);
		// The comments panel uses PostCommentWebViewClient, which turns comment submissions and
		// contact or profile links into native actions.
		if ((tmpView != null) && (tmpView != webCommentsView)) 
		{	
			webCommentsView = (LinearLayout) tmpView;
			if (webCommentsView != null) {
				inflater.inflate(R.layout.generic_web_layout, webCommentsView, true);
				TextView favsTextView = (TextView)webCommentsView.findViewById(R.id.GenericWebViewTitle);
				favsTextView.setVisibility(View.GONE);
				WebView theWebView = (WebView)webCommentsView.findViewById(R.id.GenericWebViewContent);
				WebSettings settings = theWebView.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				theWebView.setWebChromeClient(new AlertHelperWebChromeClient());
				
                theWebView.setWebViewClient(new PostCommentWebViewClient());
                theWebView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		// If the base class didn't create the links, we do here
		tmpView = findViewById(R.id.ChannelNameText);
		if ((tmpView != null) && (tmpView != channelTitle)) 
		{	
			channelTitle = (TextView) tmpView;
		}
		
		// Set channel name
		if (channelTitle != null && currentChannel != null)
		{
			channelTitle.setText(currentChannel.getName() != null ? currentChannel.getName() : "E-Music Television");
		}
		
		// If the base class didn't create the links, we do here
		tmpView = findViewById(R.id.callaDexHeaderButton);
		if ((tmpView != null) && (tmpView != callaDexButton)) 
		{	
			callaDexButton = (ImageButton) tmpView;
			if (callaDexButton != null) 
			{
				registerForContextMenu(callaDexButton);
				callaDexButton.setOnClickListener(this);
			}
		}

		// If the base class didn't create the links, we do here
		tmpView = findViewById(R.id.FavoritesHeaderButton);
		if ((tmpView != null) && (tmpView != favoritesButton)) 
		{	
			favoritesButton = (ImageButton) tmpView;
			if (favoritesButton != null) {
				favoritesButton.setOnClickListener(this);
			}
		}
		
		// If the base class didn't create the links, we do here
		tmpView = findViewById(R.id.PlayerMessages);
		if ((tmpView != null) && (tmpView != playerMessages)) 
		{	
			playerMessages = (TextView) tmpView;
		}

		// If the base class didn't create the links, we do here
		tmpView = findViewById(R.id.ChannelPlaybackView);
		// The surface gets the handler so it can post redraw and resize notifications; taps on it
		// toggle the overlays in onClick.
		if ((tmpView != null) && (tmpView != surfaceView)) 
		{	
			surfaceView = (GLSurfaceView) tmpView;
			surfaceView.setHandler(mRedrawHandler);
			if (surfaceView != null) 
			{
				surfaceView.setOnClickListener(this);
			}
			surfaceView.enableAutoReset(true);
		}
	}
	
	
	/** Called when the activity returns something */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The list screens return the chosen channel in extras; its info paths are relative, so
		// kWEBPREFIX is prepended before the channel is placed in the zapping list and played.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_CANCELED) {
			if (data != null) {
				Bundle extras = data.getExtras();
				switch (requestCode)
				{
					case TVListViewActivity.TVLIST_LIST:
					case TVListViewActivity.TVLIST_SEARCH:
					case TVListViewActivity.TVLIST_FAVS:
					case TVListViewActivity.TVLIST_TOPTV:
					case TVListViewActivity.TVLIST_TAGS:
					{
						if (resultCode == RESULT_OK) {
							// reset=true makes setNewChannel locate the channel by id in the
							// zapping list, so next and previous continue from its position.
							setNewChannel(
									extras.getString("VIDEO_URL"),
									WebSessionController.kWEBPREFIX + extras.getString("SMALL_INFO_URL"),
									WebSessionController.kWEBPREFIX + extras.getString("LARGE_INFO_URL"),
									extras.getString("CHANNEL_NAME"), 
									extras.getBoolean("CHANNEL_IS_FAV"),
									extras.getInt("CHANNEL_ID"), true);
							playNewChannel();
						}
						break;
					}
				}
			}
		}
		else
		{
			// Opening a list stopped playback, so a cancelled list restarts the current channel
			// with a fresh try count.
			playbackTry = 0;
			retryPlayback();
		}
	}

	
	/** Called when a view is clicked */
	@Override
	public void onClick(View v)
	{
		// Buttons that open another screen first hide the navigation menu; previous and next leave
		// it open so the user can keep zapping.
		switch(v.getId())
		{
		case R.id.StartMonitButton:
			startAutoMonit();
			break;
		case R.id.callaDexButton:
			setViewAlpha(0, true, navigationControlsView);
			launchWebInfo();
			break;
		case R.id.ProfileButton:
			setViewAlpha(0, true, navigationControlsView);
			launchProfile();
			break;
		case R.id.SearchButton:
			setViewAlpha(0, true, navigationControlsView);
			launchTVList(TVListViewActivity.TVLIST_SEARCH);
			break;
		case R.id.AddRemoveFavoriteButton:
			addRemoveFavButtonPressed();
			break;
		case R.id.TagsButton:
			setViewAlpha(0, true, navigationControlsView);
			launchTags();
			break;
		case R.id.TVListButton:
			setViewAlpha(0, true, navigationControlsView);
			launchTVList(TVListViewActivity.TVLIST_LIST);
			break;
		case R.id.TOPTVButton:
			setViewAlpha(0, true, navigationControlsView);
			launchTVList(TVListViewActivity.TVLIST_TOPTV);
			break;
		case R.id.FavoritesButton:
		case R.id.FavoritesHeaderButton:
			// A first press opens the favorites panel, closing the menu or comments panel, and
			// changes the header button to the add or remove icon; pressing again while the panel
			// is open toggles the current channel's favorite status.
			if (!favoritesView.isShown()) {
				if (navigationControlsView.isShown()) {
					setViewAlpha(0, true, navigationControlsView);
				} else if (webCommentsView.isShown()) {
					setViewAlpha(0, false, webCommentsView);
					setViewAlpha(1, false, infoWebView);
				}
				setViewAlpha(1, true, favoritesView);
				if (currentChannel != null) {
					if (currentChannel.isFav()) {
						favoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.favoritesheaderremoveselector));
					} else {
						favoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.favoritesheaderaddselector));
					}
				}
			} else {
				addRemoveFavButtonPressed();
			}
			break;
		case R.id.PlayPauseButton:
			setViewAlpha(0, true, navigationControlsView);
			playPauseButtonPressed();
			break;
		case R.id.ChannelInfoButton:
			setViewAlpha(0, true, navigationControlsView);
			launchChannelInfo();
			break;
		case R.id.PrevChannelButton:
			prevChannelButtonPressed();
			break;
		case R.id.NextChannelButton:
			nextChannelButtonPressed();
			break;
		case R.id.callaDexHeaderButton:
			// The header button closes the topmost open overlay, checking navigation, comments and
			// favorites in that order, and opens the navigation menu only when none is open.
			if (navigationControlsView.isShown()) {
				setViewAlpha(0.0f, true, navigationControlsView);
				break;
			} 
			if (webCommentsView.isShown()) {
				setViewAlpha(0.0f, true, webCommentsView);
				setViewAlpha(1.0f, true, infoWebView);
				break;
			} 
			if (favoritesView.isShown()) {
				setViewAlpha(0.0f, true, favoritesView);
				favoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.favoritesheaderselector));
				break;
			} 
			setViewAlpha(1.0f, true, navigationControlsView);
			break;
		case R.id.ChannelPlaybackView:
			// A tap on the video closes the menu or comments panel, or else opens the menu; unlike
			// the header button it leaves the favorites panel as it is.
			if (navigationControlsView.isShown()) {
				setViewAlpha(0.0f, true, navigationControlsView);
				break;
			} 
			if (webCommentsView.isShown()) {
				setViewAlpha(0.0f, true, webCommentsView);
				setViewAlpha(1.0f, true, infoWebView);
				break;
			} 
			setViewAlpha(1.0f, true, navigationControlsView);
			break;
		}
	}
	
	
	/**
	 * Folds an unbounded zapping index into a list slot; the first nFavs+1 slots hold the
	 * favorites, so small indexes wrap within those and larger ones wrap over the whole list.
	 */
	static int calculateZappingPositionInList(int zindex) {
		int ret;
		int nf = nFavs + 1;
		int nc = zappingChannelsList.size();
		
		// Example with nFavs=2 and 10 channels: zindex -1 gives ((-1 % 3) + 3) % 3 = 2, zindex 3
		// exceeds nFavs and gives 3, and zindex -3 gives ((-3 % 10) + 10) % 10 = 7; the double
		// modulo keeps the result non-negative for negative input.
		if (Math.abs(zindex) <= nFavs && nFavs > 1) {
			// non-negative modulo
			ret = ((zindex % nf) + nf) % nf;
		} else {
			// non-negative modulo
			ret = ((zindex % nc) + nc) % nc;
		}
		
		return ret;
	}
	
	
	private void updateNextPreviousLabels() {
		
		// With fewer than three channels next and previous are disabled, so the labels are left as
		// they are.
		if (zappingChannelsList.size() < 3 || navigationControlsView == null) return;
		
		// update label texts
		int prevChannelPositionInList = calculateZappingPositionInList(zappingListIndex - 1);
		int nextChannelPositionInList = calculateZappingPositionInList(zappingListIndex + 1);
		
		Channel prevChannel = zappingChannelsList.elementAt(prevChannelPositionInList);
		Channel nextChannel = zappingChannelsList.elementAt(nextChannelPositionInList);
		
		// set
		if (navigationControlsView != null) {
			((TextView)navigationControlsView.findViewById(R.id.NextChannelLabel)).setText(nextChannel.getName());
			((TextView)navigationControlsView.findViewById(R.id.PrevChannelLabel)).setText(prevChannel.getName());
		}
	}
	
	

	/**
	 * Sets the add or remove favorite icon and label for the current channel, reloads the
	 * favorites page so it shows the change, and updates the header button only while the
	 * favorites panel is the one in view.
	 */
	private void updateFavStatus() {
		// update fav indicators for navigation and fav menus
		boolean navShowing = false;
		boolean favsShowing = false;
		
		if (navigationControlsView != null) {
			if (currentChannel != null) {
				if (currentChannel.isFav()) {
					((ImageButton)navigationControlsView.findViewById(R.id.AddRemoveFavoriteButton)).setBackgroundDrawable(getResources().getDrawable(R.drawable.navfavremoveselector));
					((TextView)navigationControlsView.findViewById(R.id.AddRemoveFavoriteLabel)).setText(R.string.remove);
				} else {
					((ImageButton)navigationControlsView.findViewById(R.id.AddRemoveFavoriteButton)).setBackgroundDrawable(getResources().getDrawable(R.drawable.navfavaddselector));
					((TextView)navigationControlsView.findViewById(R.id.AddRemoveFavoriteLabel)).setText(R.string.addLabel);
				}
			}
			if (navigationControlsView.isShown()) {
				navShowing = true;
			}
		}
		
		if (favoritesView != null) {
			if (favoritesView.isShown()) {
				favsShowing = true;
			}
			WebView favsWebView = ((WebView)favoritesView.findViewById(R.id.GenericWebViewContent));
			// The favorites list comes from the server, so a reload is needed after any change to
			// a channel's favorite flag.
			favsWebView.reload();
		}
		
		if (!navShowing && favsShowing && currentChannel != null) {
			if (currentChannel.isFav()) {
				favoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.favoritesheaderremoveselector));
			} else {
				favoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.favoritesheaderaddselector));
			}
		}
	}
	
	
	/**
	 * newState is a player state, or -1 to only refresh the play/pause button, as
	 * onConfigurationChanged does; previousState is the state captured when the player callback
	 * was posted.
	 */
	private void updatePlayingStatus(int newState, int previousState)
	{
        if (newState != -1) {
        	setUIPlayerState(newState);
			if( playingState == PLAYING) 
			{
				// A play event is reported only when PLAYING comes for a channel other than the
				// last reported one, so a resume after pause does not count as a new play;
				// favorites are reported with a separate action.
				if (playingChannelID != currentChannel.getID()) {
					if (currentChannel.isFav()) {
						List<NameValuePair> params = new ArrayList<NameValuePair>(2);
	    				params.add(new BasicNameValuePair("action", "play_fav"));
	    				params.add(new BasicNameValuePair("sid", WebSessionController.sessionID));
	    				params.add(new BasicNameValuePair("cid", Integer.toString(currentChannel.getID())));
	    				sendBehaviorInfoToServer(params);
	    			} else {
		    			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
	    				params.add(new BasicNameValuePair("action", "play"));
	    				params.add(new BasicNameValuePair("sid", WebSessionController.sessionID));
	    				params.add(new BasicNameValuePair("cid", Integer.toString(currentChannel.getID())));
	    				sendBehaviorInfoToServer(params);
	    			}
				}
				playingChannelID = currentChannel.getID();
				// During an active monitor scan reaching PLAYING marks the checked channel as
				// good.
				if (autoMonitStarted && !autoMonitPaused) currentCheckedChannelStatus = 1;
				// log last seen
				SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("callaDexMusicLastSeenChannelID", playingChannelID);
				editor.commit();
	    	}
	        else if (playingState == NOT_PLAYING) {
	        	// Clearing the id makes the next successful start of the same channel count as a
	        	// new play.
	        	playingChannelID = 0;
	        	// Report the failure once all retries are used up
	        	if ((previousState != STOP_CALLED) && (previousState != INITIAL_STATE) && (playbackTry>=3)) 
	        	{
	        		sendErrorReport();
	        	}
	        }
		}
        
        // The play/pause button shows play for paused or failed playback and pause while playing;
        // in the pending states it keeps its last look.
        if( navigationControlsView != null)
        {
        	if(playingState == PAUSED || playingState == NOT_PLAYING)
        	{
        		((ImageButton)navigationControlsView.findViewById(R.id.PlayPauseButton)).setBackgroundDrawable(getResources().getDrawable(R.drawable.navplayselector));		
        		((TextView)navigationControlsView.findViewById(R.id.PlayPauseLabel)).setText(getResources().getString(R.string.play));
        	}
        	else if(playingState == PLAYING)
        	{
        		((ImageButton)navigationControlsView.findViewById(R.id.PlayPauseButton)).setBackgroundDrawable(getResources().getDrawable(R.drawable.navpauseselector));		
        		((TextView)navigationControlsView.findViewById(R.id.PlayPauseLabel)).setText(getResources().getString(R.string.pause));
        	}
        }
	}

	
	
	/**
	 * Fire-and-forget: the request has no listener, and nothing is sent without a session id.
	 */
	private void logoutFromServer() {
		if (WebSessionController.sessionID != null) 
		{
			HTTPRequest logoutRequest = HTTPLibrary.getInstance().createRequest();
			logoutRequest.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_LOGOUT));
			logoutRequest.setMethod("GET");
			logoutRequest.addParam("sid", WebSessionController.sessionID);
			logoutRequest.executeAsynchronous(null,0);
		}
	}
	
	/**
	 * Makes the given channel current; with an empty list it is first added at slot 0. With
	 * reset=true the list is searched by id and the slot found, or slot 0 when the id is absent,
	 * is replaced by a new Channel built from the arguments. With reset=false the channel already
	 * at zappingPositionInList becomes current and the arguments are only used to seed an empty
	 * list.
	 */
	public static void setNewChannel(
			String streamURL,  
			String smallInfoAddress,
			String largeInfoAddress,
			String channelName,
			boolean isFavorite,
			int channelID,
			boolean reset) {
		if (zappingChannelsList == null) 
		{
			zappingChannelsList = new Vector<Channel>();	
		}
		
		// initialize if the pool is empty
		if (zappingChannelsList.size() == 0) {
			Channel newCh = new Channel(
																streamURL, 
																channelID,
																smallInfoAddress, 
																largeInfoAddress,
																channelName,
																isFavorite);
			zappingChannelsList.add(0, newCh);
		}
		
		if (reset)
		{
			// reset
			zappingListIndex = 0;
			zappingPositionInList = 0;
			
			// find channel index
			int index = 0;
			// The scan stops at the first match, so with duplicate ids the earliest slot is used.
			for (Channel ch : zappingChannelsList) 
			{
				if (ch.getID() == channelID)
				{
					zappingListIndex = index;
					zappingPositionInList = calculateZappingPositionInList(zappingListIndex);
					break;
				}
				index++;
			}

			// Replacing the slot means the info URLs and favorite flag passed in win over what the
			// list held for that channel.
			Channel playchnl = new Channel(streamURL, 
					channelID, smallInfoAddress,
					largeInfoAddress, channelName,
					isFavorite);
			// set channel
			zappingChannelsList.setElementAt(playchnl, zappingPositionInList);
		}

		currentChannel = zappingChannelsList.elementAt(zappingPositionInList);
	}
	

	
	/**
	 * Zapping is debounced: each press cancels the pending play and schedules a new one in 2000
	 * ms, so rapid presses only play the last channel, while title and labels update at once.
	 */
	private boolean playNewChannelDelayed() {
		mRedrawHandler.removeMessages(HANDLER_NOTIFICATION_PLAY_CHANNEL_DELAYED);
		Message tmp = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_PLAY_CHANNEL_DELAYED); 
		mRedrawHandler.sendMessageDelayed(tmp, 2000);
		
		if (currentChannel.getName() != null) {
			// update channel title to new name
			channelTitle.setText(currentChannel.getName());
		}
		// update next/prev labels
		updateNextPreviousLabels();
		
		return true;
	}
	

	
	/**
	 * Called when the debounce timer fires; the navigation menu is hidden before the channel
	 * starts.
	 */
	private boolean playNewChannelFromTimer() {
		// hide nav dialog, if shown
		setViewAlpha(0.0f, true, navigationControlsView);
		// play
		return playNewChannel();
	}
	
	
	
	/* Plays the current channel unless it is already playing. */
	private boolean playNewChannel() {
		// The pending delayed play is cancelled first, so a direct call is not followed by a
		// second start when the timer fires.
		mRedrawHandler.removeMessages(HANDLER_NOTIFICATION_PLAY_CHANNEL_DELAYED);
		// did we change the channel?
		if (playingChannelID != currentChannel.getID() || playingState == NOT_PLAYING) {
			// A stop is reported for the old channel only when switching away from one that was
			// reported as playing or pending; a pending success report for it is flushed before
			// the new channel replaces currentChannel.
			if (playingChannelID != currentChannel.getID() && playingState != NOT_PLAYING && playingChannelID != 0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("action", "stop"));
				params.add(new BasicNameValuePair("sid", WebSessionController.sessionID));
				params.add(new BasicNameValuePair("cid", Integer.toString(playingChannelID)));
				sendBehaviorInfoToServer(params);
				if (playbackSuccessSent == false && playingState == PLAYING) {
					mRedrawHandler.removeMessages(HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS);
					sendPlaybackSuccess();	
					playbackSuccessSent = true;
				}
			}
			// Every switch, and every retry of a failed channel, is reported as a select for the
			// new channel.
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("action", "select"));
			params.add(new BasicNameValuePair("sid", WebSessionController.sessionID));
			params.add(new BasicNameValuePair("cid", Integer.toString(currentChannel.getID())));
			sendBehaviorInfoToServer(params);
						
			// The URL is handed to the player before retryPlayback sends the load-and-play event.
			controller.mplSetFilename(currentChannel.getVideoUrl());
			// try to play the video
			playbackTry = 0;
        	retryPlayback();
        	// save the current channel as last played
			SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("callaDexMusicLastPlayedChannelID", currentChannel.getID());
			editor.putString("callaDexMusicLastPlayedChannelURL", currentChannel.getVideoUrl());
			editor.commit();
			// show web info
			if (infoWebView != null) 
			{
				infoWebView.loadUrl(currentChannel.getSmallInfoUrl());
			}
			// display new channel in header
			if (channelTitle != null) 
			{
				channelTitle.setText(currentChannel.getName());
			}
			// reset ads
			if (videoAdEnabled) 
			{
				// The ad view is shown with each new channel, and seven seconds later the handler
				// disables it because arg1 is 0.
				adMobVideoAd.setVisibility(View.VISIBLE);
				mRedrawHandler.removeMessages(HANDLER_NOTIFICATION_SHOW_AD);
				Message tmp = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_SHOW_AD); 
				tmp.arg1 = 0;
				mRedrawHandler.sendMessageDelayed(tmp, 7000);
			}
			// update star for new channel
			updateFavStatus();
			// update next/prev labels
			updateNextPreviousLabels();
			
			return true;
		} 
		return false;
	}

	
	
	/**
	 * Post-increment allows attempts while the count is 0, 1 and 2; the fourth call finds 3 and
	 * sets NOT_PLAYING directly, which setUIPlayerState treats as final.
	 */
	private void retryPlayback() {
		if (playbackTry++ < 3) {
        	/* Initiate playback */
        	setUIPlayerState(PLAY_CALLED);
            controller.guiSetEvent(MPlayerController.evLoadPlay);
		} else {
			setUIPlayerState(NOT_PLAYING);
		}
	}
	
	
	
	/**
	 * Next and previous need at least three channels; the index then moves by one and
	 * calculateZappingPositionInList decides the slot.
	 */
	private void nextChannelButtonPressed() 
	{	
		if (zappingChannelsList.size() >= 3) {
			zappingListIndex++;
			setNewChannelFromZappingList();
		} 
	}

	
	
	private void prevChannelButtonPressed() 
	{	
		if (zappingChannelsList.size() >= 3) {
			zappingListIndex--;
			setNewChannelFromZappingList();
		} 
	}

	
	
	/**
	 * The slot is computed before setNewChannel runs with reset=false, because that call reads
	 * zappingPositionInList to pick the current channel.
	 */
	private void setNewChannelFromZappingList() 
	{
		zappingPositionInList = calculateZappingPositionInList(zappingListIndex);
		
		Channel ch = zappingChannelsList.elementAt(zappingPositionInList);
		setNewChannel(
				ch.getVideoUrl(),
				ch.getSmallInfoUrl(),
				ch.getLargeInfoUrl(),
				ch.getName(),
				ch.isFav(),
				ch.getID(),
				false);
		
		playNewChannelDelayed();
	}
	
	
	
	/**
	 * Flushes a pending success report for the playing channel, then stops playback before another
	 * screen opens; the list screens restart it on return or cancel.
	 */
	private void stopBecauseGoingToTVList() {
		if (playbackSuccessSent  == false && playingState == PLAYING) {
			mRedrawHandler.removeMessages(HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS);
			sendPlaybackSuccess();	
			playbackSuccessSent = true;
		}
        setUIPlayerState(STOP_CALLED);
        controller.guiSetEvent(MPlayerController.evStop);
	}
	
	
	
	/**
	 * Uses the tags request code, so the chosen channel comes back through onActivityResult like
	 * the other list screens.
	 */
	private void launchTags() 
	{
		Intent tagsListIntent = new Intent(this, TagsViewActivity.class);
		tagsListIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TAGS));
		tagsListIntent.putExtra("WEBVIEW_TITLE", this.getString(R.string.TVList_Tags));
		stopBecauseGoingToTVList();
		startActivityForResult(tagsListIntent, TVListViewActivity.TVLIST_TAGS);
	}



	/** Opens a channel list: 1 tv list, 2 search, 3 favorites, 4 top tv */
	private void launchTVList(int listMode) 
	{
		// listMode doubles as the request code, so onActivityResult recognises the result; an
		// unknown mode starts the list screen without extras.
		Intent tvListIntent = new Intent(this, TVListViewActivity.class);
		switch( listMode )
		{
		case TVListViewActivity.TVLIST_LIST:
			tvListIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST));
			tvListIntent.putExtra("WEBVIEW_TITLE", this.getString(R.string.tvlist));
			tvListIntent.putExtra("TVLISTVIEW_TYPE", TVListViewActivity.TVLIST_LIST);
			break;
		case TVListViewActivity.TVLIST_SEARCH:
			tvListIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_SEARCH));
			tvListIntent.putExtra("WEBVIEW_TITLE", this.getString(R.string.search));
			tvListIntent.putExtra("TVLISTVIEW_TYPE", TVListViewActivity.TVLIST_SEARCH);
			break;
		case TVListViewActivity.TVLIST_FAVS:
			tvListIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_SMALL_FAVS));
			tvListIntent.putExtra("WEBVIEW_TITLE", this.getString(R.string.tvlist));
			tvListIntent.putExtra("TVLISTVIEW_TYPE", TVListViewActivity.TVLIST_FAVS);
			break;
		case TVListViewActivity.TVLIST_TOPTV:
			tvListIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TOPTV));
			tvListIntent.putExtra("WEBVIEW_TITLE", this.getString(R.string.toptv));
			tvListIntent.putExtra("TVLISTVIEW_TYPE", TVListViewActivity.TVLIST_TOPTV);
			break;
		default:
		}
		stopBecauseGoingToTVList();
		startActivityForResult(tvListIntent, listMode);
	}

	
	
	/**
	 * Opens the profile page without stopping playback and without waiting for a result.
	 */
	private void launchProfile()
	{
		Intent mIntent = new Intent(this,ProfileViewActivity.class);
		mIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_PROFILE));
		mIntent.putExtra("WEBVIEW_TITLE", this.getString(R.string.profile));
		startActivity(mIntent);
	}
	
	
	
	/**
	 * The action is chosen from the channel's flag at press time, and the request id tells the
	 * response which way the change went.
	 */
	private void addRemoveFavButtonPressed() {
		// kill old
		if (addRemoveFavoriteRequest != null) {
			addRemoveFavoriteRequest.endRequestForgettingListener();
		}
		
		if (currentChannel != null) {
			// create new
			addRemoveFavoriteRequest = HTTPLibrary.getInstance().createRequest();
			addRemoveFavoriteRequest.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_MANAGE_FAVS));
			addRemoveFavoriteRequest.setMethod("GET");
			boolean adding;
			if (currentChannel.isFav()) {
				addRemoveFavoriteRequest.addParam("action", "remove");
				adding = false;
			} else {
				addRemoveFavoriteRequest.addParam("action", "add");
				adding = true;
			}
			addRemoveFavoriteRequest.addParam("cid", Integer.toString(currentChannel.getID()));
			addRemoveFavoriteRequest.addParam("sid", WebSessionController.sessionID);
	
			// send request
			addRemoveFavoriteRequest.executeAsynchronous(this,(adding ? HTTP_REQUEST_ADD_FAV : HTTP_REQUEST_REMOVE_FAV));
		}
	}
	
	/** Response from HTTP add/remove fav request */
	private void onAddRemoveFavButtonResponse(final boolean success, final boolean adding, final String message, final int cid) {
		// set current channel to fav
		if (currentChannel != null) {
			// The response only applies when it is for the channel still current, since the user
			// may have zapped in the meantime; the change is applied only when the server text
			// contains OK.
			if (cid == currentChannel.getID()) {
				if (message.contains("OK")) {
					if (adding) {
						currentChannel.setIsFav(true);
					} else {
						currentChannel.setIsFav(false);
					}
					updateFavStatus();
				}
			}
		}
	}



	/**
	 * After a comment is posted successfully the info page is reloaded so it shows the new
	 * comment.
	 */
	private void onPostCommentResponse(boolean success, String message) {
		// refresh streaminfo
		if (success && infoWebView != null) {
			infoWebView.reload();
		}
	}

	
	
	/**
	 * Copies the HTTP library's cookies into the WebView cookie manager under kWEBPREFIX so the
	 * web panels share the session; a cookie named PHPSESSID, in any case, is not copied.
	 */
	private void onSocialInfoServerResponse(final boolean success, String message) {
		// copy the cookies to the webview session
		if(success)
		{
			final List<Cookie> cookiesList = HTTPLibrary.getInstance().cookieStore.getCookies();
			
			for(int i=0;i<cookiesList.size();i++)
			{
				final Cookie cookie = cookiesList.get(i);
				
				System.out.println("cookie number:"+i+" has name:"+cookie.getName()+"and domain: "+cookie.getDomain());
				
				if(cookie.getName().compareToIgnoreCase("PHPSESSID")!=0) 
				{
					CookieManager.getInstance().setCookie(WebSessionController.kWEBPREFIX,cookie.getName()+ "=" +cookie.getValue());
				}				
			}
		}
	}
	
	
	
	/**
	 * The monitor state report needs no action beyond logging the server's answer.
	 */
	private void onChannelStateUpdateResponse(final boolean success, String message) {
		System.out.println("This is the monit response: " + message);
	}
	
	
	
	/**
	 * Only one behavior request is tracked: the previous one is ended before the field is
	 * replaced. No listener is passed, so the request id has no effect on this activity.
	 */
	private void sendBehaviorInfoToServer(List<NameValuePair> params) {
		// kill old
		if (behaviorRequest != null) {
			behaviorRequest.endRequestForgettingListener();
		}
		
		// create new
		behaviorRequest = HTTPLibrary.getInstance().createRequest();
		behaviorRequest.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_CHANNEL_ACTION));
		behaviorRequest.setMethod("GET");
		// The caller's list becomes the request's parameters as is.
		behaviorRequest.params = params;

		// send request
		behaviorRequest.executeAsynchronous(null,HTTP_REQUEST_BEHAVIOR);
	}
	
	

	/**
	 * Opens the large info page for the current channel without stopping playback.
	 */
	private void launchChannelInfo()
	{
		Intent mIntent = new Intent(this,ChannelInfoViewActivity.class);
		mIntent.putExtra("WEBVIEW_URL", currentChannel.getLargeInfoUrl());
		mIntent.putExtra("WEBVIEW_TITLE", currentChannel.getName());
		startActivity(mIntent);
	}



	/**
	 * Presses are ignored while a command is pending or after a stop; pause toggles through the
	 * player's pause event in both directions, and a failed channel gets three fresh attempts.
	 */
	private void playPauseButtonPressed()
	{
		if (playingState == PAUSE_CALLED)
		{
			// wait for the pending pause
		}
		else if (playingState == PLAY_CALLED)
		{
			// wait for the pending play
		}
		else if (playingState == STOP_CALLED)
		{
			// nothing to toggle
		}
		else if (playingState == PLAYING)
		{
			controller.guiSetEvent(MPlayerController.evPause);
			setUIPlayerState(PAUSE_CALLED);
		}
		else if (playingState == PAUSED)
		{
			controller.guiSetEvent(MPlayerController.evPause);
			setUIPlayerState(PLAY_CALLED);
		}
		else if (playingState == NOT_PLAYING)
		{
			playbackTry = 0;
			retryPlayback();
		}
	}


	private void launchWebInfo()
	{
		Intent mIntent = new Intent(this,ChannerWebActivity.class);
		startActivity(mIntent);
	}


	/** Called by the MPlayer android interface when a message is sent */
	@Override
	public int infoMessageFromMPlayer(String msg)
	{
		// Runs on the player's thread, so it only classifies the text and posts it; arg1 says
		// whether the banner is visible and arg2 selects the grey, right-aligned style.
		boolean mMessageVisible = true;
		boolean gray = false;
		
		// Messages containing FATAL: are dropped without any post, so the banner keeps its
		// previous state.
		if (msg.indexOf("FATAL:") == -1)
		{
			if (msg.indexOf("Buffering -") == 0)
			{
				mMessageVisible = false;
			}
			else if (msg.indexOf("Connecting") == 0)
			{
				// no message
				mMessageVisible = false;
			}
			else if (msg.indexOf("Buffering ") == 0)
			{
				// The order matters because both prefixes start with "Buffering ": "Buffering -"
				// is hidden, while for example "Buffering 45%" loses its first 10 characters and
				// shows "45%" in grey.
				msg = msg.substring(10);
				gray = true;
			}
			else if (msg.indexOf("Playing") == 0)
			{
				mMessageVisible = false;
			}
			
			Message tmpm = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_NEW_MESSAGE, msg); 
			tmpm.arg1 = mMessageVisible ? 1:0;
			tmpm.arg2 = gray ? 1:0;
			mRedrawHandler.sendMessage(tmpm);
		}
		
		return 0;
	}

	
	
	/**
	 * Posted through the same banner message path, so the handler's five-second hide timer also
	 * applies to this text.
	 */
	public void showDeviceTooSlow()
	{
		String msg = "Channel quality too high for this device";
		Message tmpm = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_NEW_MESSAGE, msg);
		tmpm.arg1 = 1;
		tmpm.arg2 = 0;
		mRedrawHandler.sendMessage(tmpm);
	}


	/** Called by the MPlayer android interface when the volume changes */
	@Override
	public int volumeChangedFromMPlayer(float volume)
	{
		// Volume changes from the player need no action here.
		return 1;
	}
	
	
	/** Keep screen wake lock */
	private boolean mKeepScreenOn = false;
	/**
	 * The flag keeps acquire and release paired, since the wake lock is reference counted by
	 * default and repeated calls with the same value do nothing.
	 */
	void keepScreenOn(boolean keepScreenOn)
	{
        if (mKeepScreenOn != keepScreenOn)
        {
            mKeepScreenOn = keepScreenOn;
            if (keepScreenOn)
            {
                mWakeLock.acquire();
            }
            else
            {
            	mWakeLock.release();
            }
        }
    }

	
	
	/**
	 * A WebView that is never attached to the screen loads the zapping page, whose script calls
	 * the "zapping" interface: first setNumberZapping, then setZappingChannels once per channel.
	 */
	private void zappingChannelsGetList()
	{
		zappingListIsLoaded = false;
		
		zappingWebView = new WebView(this);
		WebSettings webSettings = zappingWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
        
		zappingWebView.setWebViewClient(new InfoWebViewClient());
        // ---add a JavaScript interface (to be called in JS)---
        zappingWebView.addJavascriptInterface(new zappingWebViewJavaScriptInterface(), "zapping");
        
        zappingWebView.loadUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_INTERNAL_DATA_ZAPPING));
	}
	
	
	/**
	 * Same loader as the zapping list, but the monitor page calls setMonitorChannels and the state
	 * filter is passed as a query parameter.
	 */
	private void monitChannelsGetList(String param)
	{
		zappingListIsLoaded = false;
		
		zappingWebView = new WebView(this);
		WebSettings webSettings = zappingWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		zappingWebView.setWebViewClient(new InfoWebViewClient());
        // ---add a JavaScript interface (to be called in JS)---
        zappingWebView.addJavascriptInterface(new zappingWebViewJavaScriptInterface(), "zapping");
        
        String urlToLoad = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_MONITOR);
        // Example: state "G" appends ?state=G&platform=4&active=Y to the monitor query URL.
        urlToLoad = urlToLoad.concat("?state=" + param + "&platform=" + "4" + "&active=" + "Y"); // Mobile Android = 4
        zappingWebView.loadUrl(urlToLoad);
	}
	
	
	
	/**
	 * Missing preference values are sent as empty strings; the response is handled by
	 * onSocialInfoServerResponse, which copies the resulting cookies into the WebViews.
	 */
	private void sendSocialInfoToServer() {
		// get user data
		SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
		String fbID = settings.getString("callaDexFacebookID", null);
		String twitterUser = settings.getString("callaDexTwitterUsername", null);
		String twitterPass = settings.getString("callaDexTwitterPassword", null);
		
		// create request
		HTTPRequest req = HTTPLibrary.getInstance().createRequest();
		req.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_INTERNAL) + "?social=1");
		req.setMethod("POST");
		
		// add params
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("fb_id", fbID != null ? fbID : ""));
		params.add(new BasicNameValuePair("twitter_user", twitterUser != null ? twitterUser : ""));
		params.add(new BasicNameValuePair("twitter_pass", twitterPass != null ? twitterPass : ""));
		req.params = params;
		
		req.executeAsynchronous(this,HTTP_REQUEST_SOCIAL_INFO);
	}


	/** Called as callback from MPlayer at every state stage */
	@Override
	public int setPlayingState(int state)
	{
		// Called from the player's thread; the state before the event is captured now and both
		// values are posted, so updatePlayingStatus can tell which transition happened even if
		// other messages run first.
		int prevPlayingState = playingState; 
        switch (state)
        {
        	case STATE_STOPED: // playing not started
        	{
	        	Message tmp = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_PLAYER_STATE, NOT_PLAYING, prevPlayingState);
	    		mRedrawHandler.sendMessage(tmp);
	        	break;
        	}
        	case STATE_PLAYING: // playing started
        	{
	        	Message tmp = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_PLAYER_STATE, PLAYING, prevPlayingState);
	    		mRedrawHandler.sendMessage(tmp);
	        	break;
        	}
        	case STATE_PAUSED: // paused state
        	{
	        	Message tmp = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_PLAYER_STATE, PAUSED, prevPlayingState);
	    		mRedrawHandler.sendMessage(tmp);
	        	break;
        	}
        }
	    return 0;
	}

	
	
	/**
	 * The single place playingState changes, called on the main thread: it updates the antenna
	 * animation, the not-available message and the banner, schedules the success report on PLAYING
	 * and the retry on NOT_PLAYING.
	 */
	private void setUIPlayerState(final int newState)
	{
		/* Only skip NOT_PLAYING if it was requested */
		if (skipNotPlayingState && (newState == NOT_PLAYING)) {
			// One NOT_PLAYING is swallowed after a switch from PLAYING or PLAY_CALLED set the
			// flag, leaving playingState unchanged so the screen does not flash the failure; any
			// later state other than PLAY_CALLED clears the flag, so only one is skipped.
			skipNotPlayingState = false;
			System.out.println("setUIPlayerState - skipping notplaying");
		} else {
			/* Just allow skip once */
			if (newState != PLAY_CALLED) skipNotPlayingState = false;
			
			ImageView antennaImageView = (ImageView)findViewById(R.id.BandwidthAnimationView);
			AnimationDrawable antennaAnimation = (AnimationDrawable)antennaImageView.getDrawable();
			LinearLayout notAvailableMsg = (LinearLayout) findViewById(R.id.NotAvailableMessage);
			int oldState = playingState;
			playingState = newState;
			System.out.println("setUIPlayerState - new state is:"+playingState);
			switch (playingState)
			{
				case INITIAL_STATE:
				{
					if (oldState != PLAY_CALLED)
					{
						System.out.println("ERROR: going to INITIAL_STATE from somewhere else than PLAY_CALLED");
					}
					break;
				}
				// Entering PLAY_CALLED from PLAYING or PLAY_CALLED arms the skip flag, hides the
				// failure message and banner, and starts the antenna animation if it is not
				// already running.
				case PLAY_CALLED:
				{
					if (oldState == PLAYING)
					{
						System.out.println("ERROR: going to PLAY_CALLED state from PLAYING");
					}
					// change layout
					if (oldState == PLAYING || oldState == PLAY_CALLED) skipNotPlayingState = true;
					notAvailableMsg.setVisibility(View.GONE);
					if (!antennaAnimation.isRunning()) 
					{
						antennaImageView.setVisibility(View.VISIBLE);
						antennaAnimation.start();
						System.out.println("starting animation");
					}
					playerMessages.setVisibility(View.GONE);
					break;
				}
				case PLAYING:
				{
					if (oldState == PAUSE_CALLED || oldState == NOT_PLAYING || oldState == INITIAL_STATE)
					{
						System.out.println("ERROR: going to PLAYING");
					}
					// stop animation
					if (antennaAnimation.isRunning()) 
					{
						antennaImageView.setVisibility(View.GONE);
						antennaAnimation.stop();
						System.out.println("stopping animation");
					}
					notAvailableMsg.setVisibility(View.GONE);
					playerMessages.setVisibility(View.GONE);
					
					// schedule a success message to be sent in 20 seconds
					playbackSuccessSent = false;
					// The success report goes out 20 seconds after playback starts; any earlier
					// pending report message is removed so the timer restarts for each PLAYING.
					mRedrawHandler.removeMessages(HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS);
					Message tmp = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS);
					mRedrawHandler.sendMessageDelayed(tmp, 20000);
					break;
				}
				case NOT_PLAYING:
				{
					if (oldState == PAUSE_CALLED || oldState == INITIAL_STATE)
					{
						System.out.println("ERROR: going incorrectly to NOT_PLAYING");
					}
					// If playbackTry < 3 we're still retrying
					if ((playbackTry < 3) && (oldState != STOP_CALLED)) 
					{
						// Example: the first failure arrives with playbackTry 1, so a retry is
						// posted in 1000 ms; after the third attempt the count is 3 and the
						// failure becomes final.
						mRedrawHandler.removeMessages(HANDLER_NOTIFICATION_RETRY_PLAYBACK);
						Message tmp2 = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_RETRY_PLAYBACK); 
						mRedrawHandler.sendMessageDelayed(tmp2, 1000);
						playerMessages.setVisibility(View.GONE);

					}
					else // Player state is final
					{
						// stop antenna
						if (antennaAnimation.isRunning()) 
						{
							antennaImageView.setVisibility(View.GONE);
							antennaAnimation.stop();
							System.out.println("stopping animation");
						}
						// The not-available message is shown only for a real failure, not when the
						// stop or pause was requested by the app.
						if (oldState != STOP_CALLED && oldState != PAUSE_CALLED) 
						{
							notAvailableMsg.setVisibility(View.VISIBLE);
						}

						playerMessages.setVisibility(View.GONE);
					}
					break;
				}
				case PAUSE_CALLED:
				{
					if (oldState != PLAYING)
					{
						System.out.println("ERROR: going incorrectly to PAUSE_CALLED");
					}
					break;
				}
				case PAUSED:
				{
					if (oldState != PAUSE_CALLED)
					{
						System.out.println("ERROR: going incorrectly to PAUSED");
					}
					break;
				}
			}
		}
	}



	/** Called when an HTTP request fails */
	@Override
	public void onHTTPRequestFailed(int requestId, HTTPRequest req)
	{
		// Failures are posted with arg1 0; fav failures carry the request's result text and leave
		// arg2 at 0, so no cid is attached.
		if (requestId == HTTP_REQUEST_ADD_FAV) {
			final Message tmp = mRedrawHandler.obtainMessage(HTTP_REQUEST_ADD_FAV, req.getResult());
			tmp.arg1 = 0; // success flag
			mRedrawHandler.sendMessage(tmp);
		} else if (requestId == HTTP_REQUEST_REMOVE_FAV) {
			final Message tmp = mRedrawHandler.obtainMessage(HTTP_REQUEST_REMOVE_FAV, req.getResult());
			tmp.arg1 = 0; // success flag
			mRedrawHandler.sendMessage(tmp);
		} else if (requestId == HTTP_REQUEST_POST_COMMENT) {
			final Message tmp = mRedrawHandler.obtainMessage(HTTP_REQUEST_POST_COMMENT);
			tmp.arg1 = 0; // success flag
			mRedrawHandler.sendMessage(tmp);
		} else if (requestId == HTTP_REQUEST_SOCIAL_INFO) {
			final Message tmp = mRedrawHandler.obtainMessage(HTTP_REQUEST_SOCIAL_INFO);
			tmp.arg1 = 0; // success flag
			mRedrawHandler.sendMessage(tmp);
		} else if (requestId == HTTP_REQUEST_CHANNEL_STATE) {
			final Message tmp = mRedrawHandler.obtainMessage(HTTP_REQUEST_CHANNEL_STATE);
			tmp.arg1 = 0;
			mRedrawHandler.sendMessage(tmp);
		}
	}
	

	
	/** Called when an HTTP request finishes */
	@Override
	public void onHTTPRequestFinished(int requestId, HTTPRequest req) {
		// HTTP callbacks are posted to mRedrawHandler so they are handled on the main thread, with
		// arg1 set to 1 for success.
		if (requestId == HTTP_REQUEST_ADD_FAV) {
			final Message tmp = mRedrawHandler.obtainMessage(HTTP_REQUEST_ADD_FAV, req.getResult());
			tmp.arg1 = 1; // success flag
			// The channel id is read back from the request's own cid parameter into arg2, so the
			// response can be matched to the channel it was sent for.
			Iterator<NameValuePair> listIterator = req.params.iterator();
			while (listIterator.hasNext()) {
				NameValuePair pair = listIterator.next();
				if (pair.getName().compareTo("cid") == 0) {
					tmp.arg2 = Integer.parseInt(pair.getValue());
					break;
				}
			}
			mRedrawHandler.sendMessage(tmp);
		} else if (requestId == HTTP_REQUEST_REMOVE_FAV) {
			final Message tmp = mRedrawHandler.obtainMessage(HTTP_REQUEST_REMOVE_FAV, req.getResult());
			tmp.arg1 = 1; // success flag
			Iterator<NameValuePair> listIterator = req.params.iterator();
			while (listIterator.hasNext()) {
				NameValuePair pair = listIterator.next();
				if (pair.getName().compareTo("cid") == 0) {
					tmp.arg2 = Integer.parseInt(pair.getValue());
					break;
				}
			}
			mRedrawHandler.sendMessage(tmp);
		} else if (requestId == HTTP_REQUEST_POST_COMMENT) {
			final Message tmp = mRedrawHandler.obtainMessage(HTTP_REQUEST_POST_COMMENT, req.getResult());
			tmp.arg1 = 1; // success flag
			mRedrawHandler.sendMessage(tmp);
		} else if (requestId == HTTP_REQUEST_SOCIAL_INFO) {
			final Message tmp = mRedrawHandler.obtainMessage(HTTP_REQUEST_SOCIAL_INFO, req.getResult());
			tmp.arg1 = 1; // success flag
			mRedrawHandler.sendMessage(tmp);
		} else if (requestId == HTTP_REQUEST_CHANNEL_STATE) {
			final Message tmp = mRedrawHandler.obtainMessage(HTTP_REQUEST_CHANNEL_STATE, req.getResult());
			tmp.arg1 = 1;
			mRedrawHandler.sendMessage(tmp);
		}
	}



	/** Adjusts the views when the orientation is changed */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebinds views, rebuilds the menu for the new orientation, and reapplies the favorite
		// icons, next/previous labels and play/pause button, since the rebuilt menu starts in its
		// default state.
		updateMembersFromLayout();
		checkOrientation();
		updateFavStatus();
		updateNextPreviousLabels();
		updatePlayingStatus(-1, -1);
		
		super.onConfigurationChanged(newConfig);
	}



	/** Update visibilities using orientation */
	private void updateVisibilitiesUsingOrientation(final Configuration config) {
		// Landscape hides the info page, the header and the comments panel to leave the screen to
		// the video; portrait shows info and header again but leaves the comments panel closed.
		View tmpView = findViewById(R.id.PlaybackHeader);
		if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE))
		{
			// Hide the header and info views in landscape.
			if (infoWebView != null) infoWebView.setVisibility(View.GONE);
			if (tmpView != null) tmpView.setVisibility(View.GONE);
			if (webCommentsView != null) setViewAlpha(0, true, webCommentsView);
		}
		else
		{
			if (infoWebView != null) infoWebView.setVisibility(View.VISIBLE);
			if (tmpView != null) tmpView.setVisibility(View.VISIBLE);
		}
	}
	
	
	
    /** Shows the view for a non-zero alpha and hides it otherwise **/
    private void setViewAlpha(float alphaValue, boolean animated, View uiView)
    {
    	// Zero hides the view as INVISIBLE, so it keeps its layout space and isShown reports
    	// false; any other value shows it.
    	if (alphaValue == 0.0f)
    	{
    		uiView.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		uiView.setVisibility(View.VISIBLE);
    	}

		// refresh layout
		findViewById(R.id.PlaybackViewRoot).requestLayout();
	}
    
    
    
    /** Sends the player's error report to the server */
    private void sendErrorReport() {
    	// The player's error report is URL-encoded whole, then its placeholder tokens are turned
    	// back into & and =, so its fields become separate query parameters of the upload URL.
    	// Location falls back to 0.0 when location use is off.
    	if (controller != null && currentChannel != null) {
			String err = controller.getErrorReport();
			final double lat = CallaDexApplication.usingLocation ? CallaDexApplication.userLocation.getLatitude() : 0.0;
			final double lon = CallaDexApplication.usingLocation ? CallaDexApplication.userLocation.getLongitude() : 0.0;
			
	    	HTTPRequest request = HTTPLibrary.getInstance().createRequest();
			// turn the placeholders back into ampersands and equals
			final String errWithoutCHANNER = URLEncoder.encode(err).replaceAll("CHANNERRPARAM", "&").replaceAll("CHANNEQUALTO", "=");
			
			// The URL ends with & so the parameters added below continue the query string.
			request.setUrl(WebSessionController.kWEBPREFIX + "upload-error.php?tov2=to&" + errWithoutCHANNER + "&");
			request.setMethod("GET");
			request.addParam("dumm", "dumm");
			request.addParam("cid", String.valueOf(currentChannel.getID()));
			request.addParam("url", currentChannel.getVideoUrl());
			request.addParam("model", String.valueOf(Build.MANUFACTURER)+" "+ Build.MODEL);
			request.addParam("platform", "Android");
			request.addParam("platform_version", Integer.toString(Build.VERSION.SDK_INT));
			request.addParam("version", CallaDexApplication.VERSION_NUMBER);
			request.addParam("lon", Double.toString(lon));
			request.addParam("lat", Double.toString(lat));
			
			request.executeAsynchronous(null, 0);
    	}
    }
    
    
    
    /** Sends the playback report; returns true if the device looks too slow for the channel */
    private boolean sendPlaybackSuccess() {
    	// Sends the player's playback report and device details, then checks the cpu field: for
    	// example a report containing "&cpu=145&rfps=20" yields 145, which is above 130, so true
    	// is returned.
    	if (controller != null && playbackSuccessSent == false && currentChannel != null) {
			String succ = controller.getPlaybackReport();
	    	System.out.println(succ);
	    	final double lat = CallaDexApplication.usingLocation ? CallaDexApplication.userLocation.getLatitude() : 0.0;
			final double lon = CallaDexApplication.usingLocation ? CallaDexApplication.userLocation.getLongitude() : 0.0;
			
	    	HTTPRequest successRequest = HTTPLibrary.getInstance().createRequest();
			successRequest.setUrl(WebSessionController.kWEBPREFIX + "upload-playback-success.php?" + succ);
			successRequest.setMethod("POST");
			successRequest.addParam("cid", String.valueOf(currentChannel.getID()));
			successRequest.addParam("url", currentChannel.getVideoUrl());
			successRequest.addParam("model", String.valueOf(Build.MANUFACTURER)+" "+ Build.MODEL);
			successRequest.addParam("platform", "Android");
			successRequest.addParam("platform_version", Integer.toString(Build.VERSION.SDK_INT));
			successRequest.addParam("version", CallaDexApplication.VERSION_NUMBER);
			successRequest.addParam("lon", Double.toString(lon));
			successRequest.addParam("lat", Double.toString(lat));
			successRequest.executeAsynchronous(null,0);
			
			// The cpu value is taken only when both markers exist and at least one character lies
			// between them; a value that does not parse as an integer counts as not slow.
			int cpuinit = succ.indexOf("&cpu=");
			int rfpsinit = succ.indexOf("&rfps=");
			if (cpuinit != -1 && rfpsinit != -1 && (cpuinit+5 < rfpsinit))
			{	
				// Device too slow treatment.
				try {
					int cpuLoadPercentage = Integer.parseInt(succ.substring(cpuinit+5,rfpsinit)); 
					if (cpuLoadPercentage > 130) {
						return true;
					}
				} catch (NumberFormatException e) {
					// continue
				}
			}
    	}
    	return false;
    }
    
    
    
    /**
     * Gives the base class the same handler, so its messages are handled alongside this activity's
     * own notifications.
     */
    @Override
    protected Handler getBaseHandler() {
    	return mRedrawHandler;
    }
    


	/** Handles the UI notifications */
	class RefreshHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			// Single dispatcher for HTTP responses, player state changes, bridge calls and timers;
			// every case runs on the main thread and may touch views directly.
			switch (msg.what) {
			case HTTP_REQUEST_ADD_FAV:
				onAddRemoveFavButtonResponse(msg.arg1 == 1, true, (String)msg.obj, msg.arg2);
				break;
			case HTTP_REQUEST_REMOVE_FAV:
				onAddRemoveFavButtonResponse(msg.arg1 == 1, false, (String)msg.obj, msg.arg2);
				break;
			case HTTP_REQUEST_POST_COMMENT:
				onPostCommentResponse(msg.arg1 == 1, (String)msg.obj);
				break;
			case HTTP_REQUEST_SOCIAL_INFO:
				onSocialInfoServerResponse(msg.arg1 == 1, (String)msg.obj);
				break;
			case HTTP_REQUEST_CHANNEL_STATE:
				onChannelStateUpdateResponse(msg.arg1 == 1, (String)msg.obj);
				break;
			// arg1 is the new player state and arg2 the state captured when the callback was
			// posted.
			case (HANDLER_NOTIFICATION_PLAYER_STATE):
			{
				updatePlayingStatus(msg.arg1, msg.arg2);
				break;
			}
			case (HANDLER_NOTIFICATION_CALL_PLAY_FAVORITE):
			{
				playChannelFromFavs();
				break;
			}
			case (HANDLER_NOTIFICATION_NEW_MESSAGE):
			{
				/* show new banner message if not already visible */
				final boolean alreadyVisible = playerMessages.getVisibility() == View.VISIBLE;
				// Visibility only changes when it differs from the wanted one; the text is always
				// replaced, and the colour and alignment only when the banner is to be shown.
				final boolean newVisible = msg.arg1 == 1;
				if (alreadyVisible != newVisible) {
					playerMessages.setVisibility(msg.arg1 == 1 ? View.VISIBLE : View.GONE);
				}
				
				// set text
				String newText = (String)msg.obj;
				playerMessages.setText(newText);
				int gray = msg.arg2;
				if (msg.arg1 == 1) {
					if (gray == 1) {
						playerMessages.setTextColor(Color.GRAY);
						playerMessages.setGravity(Gravity.RIGHT);
					} else {
						playerMessages.setTextColor(Color.WHITE);
						playerMessages.setGravity(Gravity.LEFT);
					}
				}
				
				// hide slow connection / quality messages after a while
				if (newText.indexOf("Slow connection to the channel...") == 0 || playerMessages.getText().toString().indexOf("Channel quality too high") == 0) {
					// Slow-connection and too-high-quality texts are hidden after five seconds;
					// each new such text restarts the timer.
					mRedrawHandler.removeMessages(HANDLER_NOTIFICATION_HIDE_SLOW_CONNECTION);
					mRedrawHandler.sendMessageDelayed(mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_HIDE_SLOW_CONNECTION), 5000);
				}
				
				break;
			}
			case (HANDLER_NOTIFICATION_CONNECTION_MESSAGE):
			{
				showConnectionLostMessage((String)msg.obj);
			
				break;
			}
			case (HANDLER_NOTIFICATION_HIDE_SLOW_CONNECTION):
			{
				// remove only if a new message hasn't been set in between
				if (playerMessages.getText().toString().indexOf("Slow connection to the channel...") == 0 || playerMessages.getText().toString().indexOf("Channel quality too high") == 0) {
					// The text is checked again so a different message shown in between is not
					// hidden by an old timer.
					playerMessages.setVisibility(View.GONE);
				} 
				break;
			}
			case (HANDLER_NOTIFICATION_SHOW_AD):
			{
				// arg1 1 enables the ad view and anything else disables it; playNewChannel posts 0
				// seven seconds after a channel starts.
				if (msg.arg1 == 1) {
					adMobVideoAd.setEnabled(true);
				} else {
					adMobVideoAd.setEnabled(false);
				}
				break;
			}
			case (HANDLER_NOTIFICATION_PLAY_CHANNEL_DELAYED):
			{
				playNewChannelFromTimer();
				break;
			}
			case (HANDLER_NOTIFICATION_CHECK_MONIT_STATUS):
			{
				checkAutoMonitStatus();
				break;
			}
			case (HANDLER_NOTIFICATION_RETRY_PLAYBACK):
			{
				retryPlayback();
				break;
			}
			case (HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS):
			{
				// Sends the scheduled success report and warns when the reported CPU load says the
				// device is too slow; the flag is set even when nothing was sent, so the report is
				// not retried.
				if (sendPlaybackSuccess())
				{
					showDeviceTooSlow();
				}	
				playbackSuccessSent = true;
				break;
			}
			case HANDLER_NOTIFICATION_ZAPPING_LIST_CHANGED:
			{
				/* If there is no current channel play the first one in the list */
				if (currentChannel == null && zappingChannelsList.size()!= 0) {
					// With no current channel, for example on a first start, the first channel of
					// the freshly loaded list is played.
					currentChannel = zappingChannelsList.elementAt(0);
					playNewChannel();
				}
				sendSocialInfoToServer();
				// update next/prev labels
				updateNextPreviousLabels();		
				
				break;
			}
			case (HANDLER_NOTIFICATION_RESIZE):
			{
				// MPlayer: Send new surface size to mplayer
				if (controller != null)
					controller.sceneChanged();
				// A resize from the GL surface is passed on so the player can adapt to the new
				// surface size.
				break;
			}
			}
		}
	}
	
	
	
	/**
	 * Receives the favorite to play from the favorites page javascript
	 */
	final class favsWebViewJavaScriptInterface {
		/**
		 * Called by the favorites page script on a WebView thread; the channel is stored in the
		 * static toPlayChannel and played later on the main thread. The channel is always marked
		 * favorite, its info paths get kWEBPREFIX, and a non-numeric id makes parseInt throw.
		 */
		public void PlayChannelAndroid( 
        		String videoURL, 
        		String channelID, 
        		String smallInfoURL, 
        		String largeInfoURL,
        		String cName,
        		String channelIsFav) {
        	
        	toPlayChannel = new Channel(
        			videoURL, 
        			Integer.parseInt(channelID),
        			WebSessionController.kWEBPREFIX + smallInfoURL,
        			WebSessionController.kWEBPREFIX + largeInfoURL,
        			cName,
        			true);
        	
			Message tmp = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_CALL_PLAY_FAVORITE);
    		mRedrawHandler.sendMessage(tmp);
		}
		
	}
	
	
	
	/**
	 * Bridge registered as "zapping" for the hidden loader WebView; its methods run on a WebView
	 * thread and only the completion signal is passed to the handler.
	 */
	final class zappingWebViewJavaScriptInterface {
		
		/*
		 *	Receives one zapping channel and places it in the zapping list.
		 * */
		public void setZappingChannels( 
				String cid,
				String url_stream,
				String url_small_info,
				String url_info,
				String name,
				String favs) 
		{	
			boolean bfavs;
			// Only the exact text 1 marks a favorite.
			if (favs.matches("1"))
			{
				bfavs = true;
			}
			else
			{
				bfavs = false;
			}
			
			// Create channel from the server data.
			Channel newChannel = new Channel();
			newChannel.setID(Integer.parseInt(cid));
			newChannel.setVideoUrl(url_stream);
			newChannel.setSmallInfoUrl(WebSessionController.kWEBPREFIX + url_small_info);
			newChannel.setLargeInfoUrl(WebSessionController.kWEBPREFIX + url_info);
			newChannel.setName(name);
			newChannel.setIsFav(bfavs);
			
			
			// Add channel to the list.
			if (bfavs)
			{
				// fav channel goes to the front of the list
				zappingChannelsList.add(Math.min(zappingChannelsList.size(), 1), newChannel);
				// Favorites are inserted at slot 1, or slot 0 into an empty list, so with nFavs
				// favorites they stay within slots 0 to nFavs that calculateZappingPositionInList
				// wraps over; later favorites come before earlier ones.
				nFavs++;
			}
			else
			{
				// add to back of the list
				zappingChannelsList.add(newChannel);
			} 
			
			indexZapping++;
			// The changed-list message goes out only when the count matches the announced total
			// exactly, so a short page never signals completion.
			if (indexZapping == numberChannelsZapping)
			{
	    		zappingListIsLoaded = true;
	    		mRedrawHandler.sendEmptyMessage(HANDLER_NOTIFICATION_ZAPPING_LIST_CHANGED);
			}
		}
		
		
		/**
		 * Monitor channels carry only id, stream, name and server state, and are appended in
		 * arrival order without favorite handling.
		 */
		public void setMonitorChannels( 
				String cid,
				String url_stream,
				String name,
				String state)
		{
			// Create channel from the server data and add it to the monit channel list.
			Channel newChannel = new Channel();
			newChannel.setID(Integer.parseInt(cid));
			newChannel.setVideoUrl(url_stream);
			newChannel.setName(name);
			newChannel.setStatus(state);
			
			zappingChannelsList.add(newChannel);
			indexZapping++;
			System.out.println("nchannels is:"+indexZapping + "of" + numberChannelsZapping);
			
			if (indexZapping == numberChannelsZapping)
			{
				// All channels received
	    		zappingListIsLoaded = true;
	    		mRedrawHandler.sendEmptyMessage(HANDLER_NOTIFICATION_ZAPPING_LIST_CHANGED);
			}
		}
		
		
		/* 
		 *	The number of channels arrives before the channels, so the list is prepared here. 
		 * */
		public void setNumberZapping(String num_channels)
		{	
			// Must run before any channel arrives: it stores the expected total, empties the
			// shared list and resets the favorite and arrival counters.
			numberChannelsZapping = Integer.parseInt(num_channels);
			if (zappingChannelsList == null)
				zappingChannelsList =  new Vector<Channel>();
			else if (zappingChannelsList.size() != 0) // drop the channels loaded before
			{
				zappingChannelsList.removeAllElements();
			}
			nFavs = 0;
			indexZapping = 0;
		}
	}
	
	
	
	/*
	* Monit management
	*/	
	private void updateMonitStatus() {
		// Shows checked index with the total in brackets, the good count and the retry count of
		// the current channel.
		if (monitView != null) 
		{	
			TextView tmpText = (TextView)monitView.findViewById(R.id.MonitInfoText12);
			tmpText.setText(Integer.toString((currentCheckedChannelIndex))+"(" + numberChannelsZapping +")");
			tmpText = (TextView)monitView.findViewById(R.id.MonitInfoText22);
			tmpText.setText(Integer.toString(totalGoodCheckedChannelStatus));
			tmpText = (TextView)monitView.findViewById(R.id.MonitInfoText32);
			tmpText.setText(Integer.toString(currentCheckedChannelRetryCount));
		}
	}
	
	
	/**
	 * Runs every 10 seconds while the monitor is active: it decides whether the checked channel
	 * played, retries it, reports its state and moves to the next channel.
	 */
	private void checkAutoMonitStatus() {
		// A checked channel that was already playing when it was picked has played too
		if (playingState == PLAYING && playingChannelID == currentChannel.getID()) currentCheckedChannelStatus = 1;
		// A channel that did not play is restarted up to two more times; the third failure falls
		// through and is reported as bad.
		if (currentCheckedChannelStatus == 0) {
			// failed, retry current channel
			currentCheckedChannelRetryCount++;
			if (currentCheckedChannelRetryCount < 3) {
				// update ui
				updateMonitStatus();
				playNewChannel();
				Message tmp = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_CHECK_MONIT_STATUS); 
				mRedrawHandler.sendMessageDelayed(tmp, 10000);
				return;
			}
			// Else continue using next channel
		}

		// create request
		HTTPRequest request = HTTPLibrary.getInstance().createRequest();
		// The report carries the server's previous state, the measured state 0 or 1, and the
		// banner text as error; the response is only logged.
		request.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_CHANNEL_STATE));
		request.setMethod("GET");
			
		// add params
		request.addParam("old_state", currentChannel.getStatus());
		request.addParam("state", Integer.toString(currentCheckedChannelStatus));
		request.addParam("platform", "4");
		request.addParam("cid", Integer.toString(currentChannel.getID()));
		request.addParam("error", (String) playerMessages.getText());
		request.executeAsynchronous(this, HTTP_REQUEST_CHANNEL_STATE);
		
		// update counters
		currentCheckedChannelIndex = (++currentCheckedChannelIndex) % zappingChannelsList.size();
		// When the index wraps to 0 the scan is complete: counters are reset, a new list is
		// requested, alternating NT after odd scans and G after even ones, and no further check is
		// scheduled until the user resumes.
		if (currentCheckedChannelIndex == 0) { 
			// full scan done
			totalGoodCheckedChannelStatus = 0;
			monitScanCounter++;
			currentCheckedChannelStatus = 0;
			currentCheckedChannelRetryCount = 0;
			if ((monitScanCounter % 2) == 0) {
				sendMonitListRequestToServer("G");
				autoMonitPaused = true;
			} else {
				sendMonitListRequestToServer("NT");
				autoMonitPaused = true;
			}
			return;
		}
		
		// The good count grows only after the channel's state was reported and the scan did not
		// just wrap.
		if (currentCheckedChannelStatus == 1) {
			// count the good channel status
			totalGoodCheckedChannelStatus++;
		}
		
		// update ui
		currentCheckedChannelStatus = 0;
		currentCheckedChannelRetryCount = 0;
		updateMonitStatus();
		
		/* copy channel values into the current channel */
		Channel checkedChannel = zappingChannelsList.elementAt(currentCheckedChannelIndex);
		// The next channel's data is copied into the existing currentChannel object instead of
		// replacing it, so playNewChannel sees a new id and starts it.
		currentChannel.setVideoUrl(checkedChannel.getVideoUrl());
		currentChannel.setID(checkedChannel.getID());
		currentChannel.setName(checkedChannel.getName());
		currentChannel.setStatus(checkedChannel.getStatus());
		
		// play it
		playNewChannel();
		
		// schedule the next check
		Message tmp = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_CHECK_MONIT_STATUS); 
		mRedrawHandler.sendMessageDelayed(tmp, 10000);
	}
	
	
	/**
	 * First press starts a scan at index 0, a press during a scan pauses it and the player, and a
	 * press while paused resumes from the current index; nothing happens with an empty list.
	 */
	private void startAutoMonit() {
		/* Only do something if there are channels */
		if (zappingChannelsList.size() != 0) {
			if (currentChannel == null) {
				currentChannel = new Channel();
			}
			if (autoMonitStarted == false) 
			{
				// first start
				autoMonitStarted = true;
				currentCheckedChannelIndex = 0;
				currentCheckedChannelStatus = 0;
				totalGoodCheckedChannelStatus = 0;
				currentCheckedChannelRetryCount = 0;
			} 
			else
			{
				// Pausing removes the pending check so the scan does not continue in the
				// background.
				if (autoMonitPaused == false) 
				{
					// currently active, pause monit
					mRedrawHandler.removeMessages(HANDLER_NOTIFICATION_CHECK_MONIT_STATUS);
					controller.guiSetEvent(MPlayerController.evPause);
					autoMonitPaused = true;
					return;
				}
				autoMonitPaused = false;
			}
			
			// update ui
			updateMonitStatus();
			
			// Channels with id 0 are skipped, wrapping modulo the list size.
			Channel checkedChannel = zappingChannelsList.elementAt(currentCheckedChannelIndex);
			
			/* skip channels without id */
			while (checkedChannel.getID() == 0)
			{
				currentCheckedChannelIndex = (++currentCheckedChannelIndex) % zappingChannelsList.size();
				checkedChannel = zappingChannelsList.elementAt(currentCheckedChannelIndex);
			}
			
			/* copy channel values into the current channel */
			currentChannel.setVideoUrl(checkedChannel.getVideoUrl());
			currentChannel.setID(checkedChannel.getID());
			currentChannel.setName(checkedChannel.getName());
			currentChannel.setStatus(checkedChannel.getStatus());
			
			// play it
			playNewChannel();
			
			// schedule the next check
			Message tmp = mRedrawHandler.obtainMessage(HANDLER_NOTIFICATION_CHECK_MONIT_STATUS); 
			// The first check waits 15 seconds, giving the first channel more time than the 10
			// seconds used for later ones.
			mRedrawHandler.sendMessageDelayed(tmp, 15000);
		}
	}
	
	
	/**
	 * Only runs once the loader WebView exists; a new WebView replaces it and reloads the list
	 * with the given state filter.
	 */
	private void sendMonitListRequestToServer(String state) {
		 
		if (zappingWebView != null) 
		{
	        monitChannelsGetList(state);
		}
	 }
	
	
	
	private class PostCommentWebViewClient extends WebViewClient 
	{
		/**
		 * Returning true stops the comments WebView from loading the link itself; false lets it
		 * load normally.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A posted comment: send it to the server
			if (url.contains("social-comment")) 
    		{
				// Kill old 
				if (postCommentRequest != null) 
				{
					postCommentRequest.endRequestForgettingListener();
				}
				
				// Create New
				postCommentRequest = HTTPLibrary.getInstance().createRequest();
				
				// The url already carries its parameters
				postCommentRequest.setUrl(url);
				postCommentRequest.setMethod("GET");
				// The comment URL already carries its parameters, so none are added; the response
				// reloads the info page when the post succeeds.
				postCommentRequest.params = null;
	
				// send request
				postCommentRequest.executeAsynchronous(PlaybackViewActivity.this,HTTP_REQUEST_POST_COMMENT);
				
				// change webview
				setViewAlpha(1, true, infoWebView);
		        setViewAlpha(0, true, webCommentsView);
	        return true;
    		}
    		else if (url.contains("contactform.php")) 
    		{
    				String type = null;
	                String cid = null;  
	
	                // The type and cid values are read from the link's query string.
	                Pattern pat = Pattern.compile("[\\?&]type=([^&#]*)");
	                Matcher mat = pat.matcher(url);

                    Pattern pat2 = Pattern.compile("[\\?&]cid=([^&#]*)");
	                Matcher mat2 = pat2.matcher(url);

                    // Open the contact form
	                Intent genericWebIntent = new Intent(PlaybackViewActivity.this, GenericWebViewActivity.class);

	                String toOpenURL = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_CONTACT_FORM);

	                if (mat.find()) {
	                    // The match includes the leading ?type= or &type= (6 characters) and &cid=
	                    // (5 characters), which the offsets skip; for example
	                    // "...contactform.php?type=2&cid=15" gives type 2 and cid 15.
	                    type = url.substring(mat.start()+6, mat.end());
	                }
                    if (mat2.find()) {
                        cid = url.substring(mat2.start()+5, mat2.end());
                    }


                    // An absent parameter leaves its variable null, which string concatenation
                    // appends as the text null.
                    toOpenURL += "&type=" + type + "&cid=" + cid;

                    genericWebIntent.putExtra("WEBVIEW_URL", toOpenURL);
	                startActivity(genericWebIntent);

	                return true;
            }
            else if (url.contains("client-open-profile.php"))
			{
				// change webview
				setViewAlpha(1, true, infoWebView);
				setViewAlpha(0, true, webCommentsView);
				launchProfile();
				return true;
			}

			return false;
		}
	}
	
	
	
	/** webview client to handle links in the info views **/
	private class InfoWebViewClient extends WebViewClient 
    {
	    
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Links in the info page are turned into native actions where recognised; any other
			// link in the info page is loaded in place.
			if (view == infoWebView) {
				
	            // Comment posting page: open it in the comments view
	    		if (url.contains("i-post_comment")) {
	    			// The comment page opens in the comments panel, which becomes the only overlay
	    			// shown, with the header favorites button reset.
	    			WebView tmpView = (WebView) webCommentsView.findViewById(R.id.GenericWebViewContent);
		    		tmpView.loadUrl(url);
	    		    // change webview
	    			setViewAlpha(0, true, navigationControlsView);
	    			setViewAlpha(0, true, infoWebView);

	    			setViewAlpha(0, true, favoritesView);
	    			favoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.favoritesheaderselector));
	    			setViewAlpha(1, true, webCommentsView);

	    			return true; // done here
	    		}
	    		else if (url.contains("show_url")) 
	    		{
	    			Pattern p = Pattern.compile("[\\?&]url=([^&#]*)");
	    			Matcher m = p.matcher(url);
	    			if (m.find()) {
	    				// open new activity
	    				Intent genericWebIntent = new Intent(PlaybackViewActivity.this, GenericWebViewActivity.class);
	    				// The offset of 5 skips the leading ?url= or &url=, so the remaining value
	    				// is opened in a separate web screen as is.
	    				String toShowURL = url.substring(m.start()+5,m.end());
	    				genericWebIntent.putExtra("WEBVIEW_URL",toShowURL);
	    				startActivity(genericWebIntent);
	    			} 
		    		return true;
	    		}
	    		else if (url.contains("show_info")) {
	    			launchChannelInfo();
	    			return true;
	    		}
			}
			else if (!isWebServerUrl(url)) {
				// Views with a JavaScript interface stay on the web server
				return true;
			}
			
			// Both the info page and web server links in other views load inside the same WebView
			// rather than an external browser.
			view.loadUrl(url);
			return true;
		}
    }
	
	
	
	private class AlertHelperWebChromeClient extends WebChromeClient {
	    @Override
	    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
	        // JavaScript alerts from the info and comments pages become native dialogs; OK
	        // confirms the alert so the page's script continues.
	        AlertDialog.Builder b = new AlertDialog.Builder(PlaybackViewActivity.this).setMessage(message).setTitle("Note").setCancelable(true);
	        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
     			public void onClick(DialogInterface dialog, int id) {
     				result.confirm();
    			}
     		});
	        AlertDialog alert = b.create();
	        alert.show();
	        // Returning true tells the WebView the alert was handled here, so it shows no dialog
	        // of its own.
	        return true;
	    }
	}
	
	
	
	/** Listener for ad events **/
	private class PlaybackViewAdMobListener implements AdListener 
	{

		/**
		 * A failed ad load disables the ad handling in playNewChannel until another ad arrives.
		 */
		@Override
		public void onFailedToReceiveAd(Ad ad, 
				AdRequest.ErrorCode errorCode) 
		{
			videoAdEnabled = false;
			Log.i("AdMobSDK","Failed to receive video ad");
		}
		
		/** AD listener method **/
		public void onFailedToReceiveRefreshedAd(AdView adView) 
		{
		}
		
		/** AD listener method **/
		@Override
		public void onReceiveAd(Ad ad) 
		{
			// Any received ad, first or refreshed, lets playNewChannel show the ad view for new
			// channels.
			videoAdEnabled = true;
			Log.i("AdMobSDK","Received video ad");
		}
		
		/** AD listener method **/
        public void onReceiveRefreshedAd(AdView adView)
        {
        	videoAdEnabled = true;
        	Log.i("AdMobSDK","Received video refresh ad");
        }



        /** AD listener method **/
        @Override
        public void onLeaveApplication(Ad ad)
        {
        	// Leaving the app through the ad turns the ad handling off.
        	videoAdEnabled = false;
        	Log.i("AdMobSDK","admob listener in playback view receives leaveapp");
        }



        /** AD listener method **/
        @Override
        public void onPresentScreen(Ad ad)
        {
        }



        /** AD listener method **/
        @Override
        public void onDismissScreen(Ad ad)
        {
            Log.i("AdMobSDK","Ad dismissed?");
        }
	}
}
