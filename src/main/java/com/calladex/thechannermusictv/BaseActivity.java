/*
 * Base for the app's screens. The volume keys control the music stream. While the screen is
 * resumed, a handler is registered with the application so that a connection-error message from it
 * shows a single dismissable note. On stop the handler is unregistered. Subclasses can supply
 * their own handler through getBaseHandler and can use the host check and the other-site helper to
 * route links.
 */
package com.calladex.thechannermusictv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class BaseActivity extends Activity 
{
	/**
	 * Kept so hideConnectionLostMessage can dismiss the note that is currently shown.
	 */
	protected AlertDialog networkDialog = null;
	/**
	 * Stops notes from stacking; cleared when the note is cancelled or hidden.
	 */
	public boolean alreadyShowingNetworkError = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Subclasses override this to receive the application's messages themselves; null selects the
	 * built-in handler.
	 */
	protected Handler getBaseHandler ()
	{
		return null;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		CallaDexApplication app = (CallaDexApplication)getApplication ();
		Handler handl = getBaseHandler ();
		
		if (handl == null)
		{
			// Created once per activity, so every resume registers the same instance that onStop
			// compares against.
			if (auxHandler == null)
			{
				auxHandler = new Handler()
				{
					@Override
					public void handleMessage(Message msg) 
					{ 
						// Only connection errors are handled, with the message text in obj; other
						// message codes are ignored.
						switch (msg.what)
						{
						// Connection lost
						case CallaDexApplication.HANDLER_NOTIFICATION_CONNECTION_ERROR:
							showConnectionLostMessage ((String)msg.obj);
							break;
						}
					}
				};
			}
			handl = auxHandler;
		}
		
		app.setHandler(handl);
	}
    
    Handler auxHandler;
    
	protected void showConnectionLostMessage(String message)
	{
		if (alreadyShowingNetworkError == false)
        {
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setMessage(message)
			    	.setTitle("Note")
			    	.setCancelable(true)
			    	.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			    	{
			    		public void onClick(DialogInterface dialog, int id)
			    		{
			    			dialog.cancel();
			    		}
			    	});
	    
	    	// The OK button calls cancel, so the cancel listener below fires for both OK and back.
	    	networkDialog = builder.show();
	    	alreadyShowingNetworkError = true;
	    	// Once the note is dismissed, the next lost connection shows a new one
	    	networkDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
	    		public void onCancel(DialogInterface dialog)
	    		{
	    			alreadyShowingNetworkError = false;
	    		}
	    	});
        }
	}	

	// Pages of the web server alone may use the screens' JavaScript interfaces
	protected boolean isWebServerUrl(String url)
	{
		String host = Uri.parse(url).getHost();
		// Compares the URL's host with the host of kWEBPREFIX, ignoring case; a URL with no host,
		// such as a relative one, gives false.
		return host != null && host.equalsIgnoreCase(Uri.parse(WebSessionController.kWEBPREFIX).getHost());
	}

	// Pages from other sites are shown in a generic web view, which has no JavaScript interface
	protected void showOtherSitePage(String url)
	{
		Intent genericWebIntent = new Intent(this, GenericWebViewActivity.class);
		genericWebIntent.putExtra("WEBVIEW_URL", url);
		startActivity(genericWebIntent);
	}
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	    
	    // Remove our handler from the application, unless the screen in front has set its own
		CallaDexApplication app = (CallaDexApplication)getApplication();
		// The next screen's onResume runs before this onStop, so the handler is cleared only if it
		// is still this screen's; otherwise the newer one is kept.
		if (app.handler == getBaseHandler() || app.handler == auxHandler) app.setHandler(null);
	}	

	protected void hideConnectionLostMessage()
	{
		if (this.networkDialog != null)
		{
			networkDialog.dismiss();
			this.networkDialog = null;
		}
		alreadyShowingNetworkError = false;
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissed before the window goes away so that no note outlives the activity.
		hideConnectionLostMessage ();
		super.onDestroy();
	}
}
