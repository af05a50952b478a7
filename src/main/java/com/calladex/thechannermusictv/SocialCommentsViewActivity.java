/*
 * Shows a comments page in the inherited web view and shows JavaScript alerts as native dialogs.
 * Links containing social-comment are sent as a separate GET request, and the page is then
 * reloaded on the UI thread. Contact form links are rebuilt from the session's contact form query
 * plus the link's type and cid values and opened in a new web view activity. Every other link
 * loads in the same web view.
 */
package com.calladex.thechannermusictv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialCommentsViewActivity extends GenericWebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//set the social comments webview client
		theWebView.setWebViewClient(new SocialCommentsWebViewClient());
		theWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		    {
		        new AlertDialog.Builder(SocialCommentsViewActivity.this).setMessage(message).setTitle("Note").setCancelable(true).setPositiveButton(
		        		android.R.string.ok,
		                new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
		                // Confirming releases the script that is waiting on the alert.
		                result.confirm();
		        }
		        }).
		                create().show();
		       return true;
		    };
		});
	}
	
	/**
	 * Web view calls belong on the UI thread, so the request callbacks post this rather than
	 * reloading directly.
	 */
	private final Runnable reloadComments = new Runnable()
	{
		public void run()
		{
			theWebView.reload();
		}
	};
	
	private class SocialCommentsWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url.contains("social-comment"))
			{
				HTTPRequest commentRequest = HTTPLibrary.getInstance().createRequest();
				commentRequest.setUrl(url);
				commentRequest.setMethod("GET");
				// The comment is posted by a GET outside the WebView, off the UI thread. The reply is
				// only logged, and the reload shows the comments whether or not the request succeeded.
				commentRequest.executeAsynchronous(new HTTPRequestListener()
				{
					public void onHTTPRequestFinished(int requestId, HTTPRequest request)
					{
						String result = request.getResult();
						System.out.println(result);
						runOnUiThread(reloadComments);
					}
					
					public void onHTTPRequestFailed(int requestId, HTTPRequest request)
					{
						runOnUiThread(reloadComments);
					}
				}, 0);
			}
			else if (url.contains("contactform.php"))
			{
				String type = null;
				String cid = null;
				//the type may be surrounded by ? or &
				Pattern pat = Pattern.compile("[\\?&]type=([^&#]*)");
				Matcher mat = pat.matcher(url);
				Pattern pat2 = Pattern.compile("[\\?&]cid=([^&#]*)");
				Matcher mat2 = pat2.matcher(url);
				Intent genericWebIntent = new Intent(SocialCommentsViewActivity.this, GenericWebViewActivity.class);
		         //start the generic webview activity
				String toOpenURL = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_CONTACT_FORM);
				
				if (mat.find())
				{
					// The match includes the leading ? or & plus type=, six characters, so for
					// ?type=video&cid=12 this yields video. The &cid= prefix is five characters,
					// giving 12.
					type = url.substring(mat.start()+6, mat.end());
				}
				
				if (mat2.find())
				{
					cid = url.substring(mat2.start()+5, mat2.end());
				}
				
				// A parameter missing from the link stays null and is appended as the text null.
				toOpenURL+="&type="+type+"&cid="+cid;
				genericWebIntent.putExtra("WEBVIEW_URL", toOpenURL);
				startActivity(genericWebIntent);
			}
			else
			{
				view.loadUrl(url);
			}
			
			// Returning true in every branch keeps the web view from loading the original URL
			// itself.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{		
			destroyProgressDialog();
		}
}
}
