/*
 * Bridges a WebView's JavaScript to the app. sendAndroidReqest parses a JSON string into a
 * WebAppRequestEvent and posts it to a Handler, and handleMessage then passes it to the registered
 * WebAppListener on the Handler's thread. getSystemProperty answers JavaScript directly with the
 * app's version data as JSON text.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorvalia.ezclocking.core.LnEvent;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

// expose the api to the JS
public class WebAppInterface implements Handler.Callback {
	private Activity m_pActivity;
	private Handler m_pUIHandler;
	/**
	 * Set by registerWebAppListener; while it is null, requests are still parsed and posted but
	 * are dropped in handleMessage.
	 */
	private WebAppListener m_pWebAppListener;
	
	public WebAppInterface(Activity pActivity)
	{
		m_pActivity = pActivity;
		// A Handler built with only a callback binds to the Looper of the thread running this
		// constructor, so handleMessage always runs there, whichever thread posts.
		m_pUIHandler = new Handler(this);
	}
	
	public void registerWebAppListener(WebAppListener pWebAppListener)
	{
		m_pWebAppListener = pWebAppListener;
	}
	
	public void dispatchEvent(LnEvent pEvent) {
		// Posting rather than calling the listener directly moves delivery off the calling thread,
		// such as the thread a JavaScript bridge call arrives on.
		Message msg = m_pUIHandler.obtainMessage();
		msg.obj = pEvent;
		m_pUIHandler.sendMessage(msg);
	}

	//
	// jsonEvent: json object with an "event" code and optional
	// "param1", "param2", "param3" objects
	//
	@JavascriptInterface	
	public void sendAndroidReqest(String jsonEvent) {
		Log.d("Dorvalia", "m_pWebAppListener ->"+m_pWebAppListener);
		Log.d("Dorvalia", "sendAndroidReqest jsonEvent="+jsonEvent);
		Log.d("Dorvalia", "sendAndroidReqest Thread.currentThread()="+Thread.currentThread());
		try {
			JSONObject jObject = new JSONObject(jsonEvent);
			// A missing or non-integer "event" throws here, and the outer catch then drops the
			// whole request with only a log line.
			int event = jObject.getInt("event");
			JSONObject param1=null, param2=null, param3=null;
			// Each param is optional: if it is absent or not an object, it stays null. For
			// example, {"event":5,"param1":{"a":1}} gives event 5 with param1 set and param2,
			// param3 null.
			try {
				param1 = jObject.getJSONObject("param1");
			} catch (JSONException e) {
			}			
			try {
				param2 = jObject.getJSONObject("param2");
			} catch (JSONException e) {
			}
			try {
				param3 = jObject.getJSONObject("param3");
			} catch (JSONException e) {
			}
			WebAppRequestEvent webEvent = new WebAppRequestEvent(event, false , param1, param2, param3);
			dispatchEvent(webEvent);
			Log.d("Dorvalia", "onWebAppResponse event="+event);
		} catch (Exception e) {
			// just swallow the error here
			Log.d("Dorvalia", "onWebAppResponse jsonEvent error="+jsonEvent);
		}
	}

	@JavascriptInterface	
	public String getSystemProperty() {
		Log.d("Dorvalia", "getSystemProperty ->");
		int versionCode = 0;
		String versionName = "";
		try {
			versionCode = m_pActivity.getPackageManager().getPackageInfo(
					m_pActivity.getPackageName(), 0).versionCode;
			versionName = m_pActivity.getPackageManager().getPackageInfo(
					m_pActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A failing junit assertion throws AssertionFailedError, so the default 0 and empty
			// name are never returned.
			Assert.assertTrue("loadSetting error " + e.toString(), false);
		}		
		// The version code is sent as a JSON string: code 7 and name 1.2 give
		// {"platform":"ANDROID", "versionCode":"7" , "versionName":"1.2"}.
		return "{\"platform\":\"ANDROID\", \"versionCode\":\""+versionCode+"\" , \"versionName\":\""+versionName+"\"}"; 
	}

	@Override
	public boolean handleMessage(Message msg) {
		LnEvent pEvent = (LnEvent) msg.obj;
		// Events of other LnEvent subclasses are ignored.
		if (pEvent instanceof WebAppRequestEvent) {
			WebAppRequestEvent pWebEvent = (WebAppRequestEvent) pEvent;
			if (m_pWebAppListener != null) {
				m_pWebAppListener.onWebAppResponse(pWebEvent);
			}
		}
		// Returning false lets the Handler also run its own handleMessage, which the plain Handler
		// built here leaves empty.
		return false;
	}
}
