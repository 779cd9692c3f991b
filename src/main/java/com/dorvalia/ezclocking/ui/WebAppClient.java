/*
 * Decides where links clicked in the WebView open. URLs inside the bundled assets load in the same
 * view, and every other URL goes to an external app through an ACTION_VIEW intent.
 */
package com.dorvalia.ezclocking.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebAppClient extends WebViewClient 
{
	public static String LOG_TAG = "Dorvalia";	 
	private static final String ASSET_URL_PREFIX = "file:///android_asset/";
   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) 
   {      
	  // A null URL counts as handled and loads nothing.
	  if(url == null)
		  return true;
	  if(isAppAssetUrl(url))
	  {
		  view.loadUrl(url);
	  }
	  else
	  {
		  // pages outside the bundled web app open in the external browser
		  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		  // Starting an activity from a context that is not an Activity requires a new task.
		  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  try {
			  view.getContext().startActivity(intent);
		  } catch (ActivityNotFoundException e) {
		  }
	  }
      return true;
   }	  

   private static boolean isAppAssetUrl(String url)
   {
	  if(!url.startsWith(ASSET_URL_PREFIX))
		  return false;
	  String path = Uri.parse(url).getPath();
	  return path != null && path.startsWith("/android_asset/") && !path.contains("..");
   }
}
