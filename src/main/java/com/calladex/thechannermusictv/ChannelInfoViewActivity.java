/*
 * This screen shows a channel's info page in a web view. The page can call
 * player.PlayChannelAndroid to pick a channel; its fields are returned as the activity result and
 * the screen closes. Link clicks are routed by their content: comment links open the comments
 * screen, show_url links open the URL from their query, contact form links build a contact-form
 * query, same-host links load in place, and any other URL opens in a generic web view.
 */
package com.calladex.thechannermusictv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelInfoViewActivity extends GenericWebViewActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		theWebView.setWebViewClient(new ChannelInfoWebViewClient());
		theWebView.setWebChromeClient(new ChannelInfoWebChromeClient());
        // Exposes the interface to the page's scripts under the name player.
        theWebView.addJavascriptInterface(new ChannelInfoJavaScriptInterface(), "player");
	}

	final class ChannelInfoJavaScriptInterface 
	{	
		public void PlayChannelAndroid (String videoURL, String channelID, String smallInfoURL, String largeInfoURL, String cName, String channelIsFav)
		{
			// channelID must be a decimal integer, or parseInt throws. The favourite flag is true
			// only when the whole string is "1": "1" gives true, while "01" or "true" give false.
			ChannelInfoViewActivity.this.playChannel (
					new Channel(videoURL, Integer.parseInt(channelID), smallInfoURL, largeInfoURL, cName, channelIsFav.matches("1")));
		}
	}

	/**
	 * Matches the host of the first page loaded, ignoring case; a null address on either side
	 * gives false.
	 */
	private boolean isChannelInfoHost (String url)
	{
		if (viewURLAddress == null || url == null)
			return false;
		String baseHost = Uri.parse(viewURLAddress).getHost();
		String host = Uri.parse(url).getHost();
		return baseHost != null && baseHost.equalsIgnoreCase(host);
	}

	private void playChannel (Channel chan)
	{
		// Each field goes under a fixed key; setResult followed by finish hands them back to the
		// activity that started this one.
		Bundle data = new Bundle(); 
		
	    data.putString("SMALL_INFO_URL", chan.getSmallInfoUrl());
	    data.putString("LARGE_INFO_URL", chan.getLargeInfoUrl());
	    data.putString("VIDEO_URL", chan.getVideoUrl());
	    data.putBoolean("CHANNEL_IS_FAV", chan.isFav());
	    data.putString("CHANNEL_NAME", chan.getName());
	    data.putInt("CHANNEL_ID", chan.getID());
		
		Intent mIntent = new Intent();
		mIntent.putExtras(data);
		this.setResult(RESULT_OK, mIntent);
		this.finish();
	}
	
	private class ChannelInfoWebViewClient extends WebViewClient
	{
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
			// The checks run in order, so a URL holding one of these markers is routed by the
			// marker even when it is on the same host.
			if (url.contains("i-post_comment"))
			{
				Intent socialCommentsIntent = new Intent(ChannelInfoViewActivity.this, SocialCommentsViewActivity.class);
				
				socialCommentsIntent.putExtra("WEBVIEW_URL", url);
				socialCommentsIntent.putExtra("WEBVIEW_TITLE", "Share your opinion");
				startActivity(socialCommentsIntent);
				
			} else if ( url.contains("show_url"))
			{
				// Open the url given in the query in a generic web view
				Pattern p = Pattern.compile("[\\?&]url=([^&#]*)");
				Matcher m = p.matcher(url);
				if (m.find() == true)
				{
					Intent genericWebIntent = new Intent(ChannelInfoViewActivity.this, GenericWebViewActivity.class);
					String toShowURL = url.substring(m.start()+5, m.end());
					genericWebIntent.putExtra("WEBVIEW_URL", toShowURL);
					startActivity(genericWebIntent);
				}
			} else if (url.contains("contactform.php"))
			{
				String type = null, cid = null;
				
				Pattern p = Pattern.compile("[\\?&]type=([^&#]*)");
				Matcher m = p.matcher(url);
				
				Pattern p2 = Pattern.compile("[\\?&]cid=([^&#]*)");
				Matcher m2 = p2.matcher(url);
				
				Intent genericWebIntent = new Intent(ChannelInfoViewActivity.this, GenericWebViewActivity.class);
				
				String toOpenURL = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_CONTACT_FORM);
				
				if (m.find() == true)
				{
					// The +6 skips "?type=" and the +5 below skips "&cid=". For type=sales&cid=7
					// the query gains "&sales=1&cid=7".
					type = url.substring(m.start()+6, m.end());
				}
				if (m2.find() == true)
				{
					cid = url.substring(m2.start()+5, m2.end());
				}
				toOpenURL = toOpenURL + "&" + type + "=1&cid=" + cid;
				genericWebIntent.putExtra("WEBVIEW_URL", toOpenURL);
				startActivity(genericWebIntent);
			} else if (isChannelInfoHost(url))
			{
				view.loadUrl(url);
			} else
			{
				// Pages from other sites are shown in a generic web view
				Intent genericWebIntent = new Intent(ChannelInfoViewActivity.this, GenericWebViewActivity.class);
				genericWebIntent.putExtra("WEBVIEW_URL", url);
				startActivity(genericWebIntent);
			}
			// Always true, so the web view never navigates by itself; same-host pages load through
			// the explicit loadUrl above.
			return true;
        }

		@Override
		public void onPageFinished(WebView view, String url) 
		{	
			ChannelInfoViewActivity.this.destroyProgressDialog();
		}
	}

	
	private class ChannelInfoWebChromeClient extends WebChromeClient
	{
		/**
		 * Shows page alerts as a native note; confirming the result on OK lets the page's script
		 * continue.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(ChannelInfoViewActivity.this);
			builder.setMessage(message)
			    	.setTitle("Note")
			    	.setCancelable(true)
			    	.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			    	{
			    		public void onClick(DialogInterface dialog, int id)
			    		{
			    			dialog.cancel();
			    			result.confirm();
			    		}
			    	});
        
			builder.show();
			return true;
		}
	}
}
