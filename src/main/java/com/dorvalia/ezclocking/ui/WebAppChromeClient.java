/*
 * Sends web page console messages to the Android log at a matching level and grants geolocation to
 * any page origin that asks.
 */
package com.dorvalia.ezclocking.ui;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import junit.framework.Assert;

public class WebAppChromeClient extends WebChromeClient
{	
	public static String LOG_TAG = "Dorvalia";	 
	   @Override
	   public boolean onConsoleMessage(ConsoleMessage cm) {
	      ConsoleMessage.MessageLevel msgLevel = cm.messageLevel();
	      String msg = String.format("%s @ %d: %s",
	              cm.message(), cm.lineNumber(), cm.sourceId());
	      switch(msgLevel) {
	         case DEBUG:
	            Log.d(LOG_TAG, "Debug - " + msg);
	            break;
	         case ERROR:
	            Log.e(LOG_TAG, "Error - " + msg);
	            break;
	         case LOG:
	            Log.i(LOG_TAG, "Log - " + msg);
	            break;
	         case TIP:
	            Log.v(LOG_TAG, "Tip - " + msg);
	            break;
	         case WARNING:
	            Log.w(LOG_TAG, "Warning - " + msg);
	            break;
	         default:
	        	 // Levels outside the five known ones are logged at ASSERT level before the
	        	 // assertion runs.
	        	 Log.println(Log.ASSERT, LOG_TAG, msg);
	        	 Assert.assertTrue("Webview unkown error ->"+msg, false);
	        	 break;
	      }
	      // True marks the message as handled, so the WebView does not log it again itself.
	      return true;
	   }
	   
		
	   @Override
	   public void   onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
	   {
		   super.onGeolocationPermissionsShowPrompt(origin, callback);
		   // Grants the permission for this origin only (allow true, retain false), so it is asked
		   // again next time.
		   callback.invoke(origin,true,false);		  
	   }
}
