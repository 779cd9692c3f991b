/*
 * Hosts the bundled web app in a WebView and exposes WebAppInterface to its scripts as "Android",
 * receiving the page's events in onWebAppResponse. Event 1 exits the app. Event 2 saves the
 * logged-in user and opens ScannerFragment for the selected activity. Events 3 and 4 are only
 * logged. Requests show a progress dialog, and responses hide both that dialog and the page's own
 * progress bar.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnEvent;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppFragment extends LnFragment implements WebAppListener 
{
	private Activity m_pActivity;
	private WebView m_pWebView;

	
	/**
	 * Needs m_pActivity, which is set in onAttach, for the geolocation database path and the
	 * JavaScript interface.
	 */
	public void initWebView(WebView pWebView, String url)
	{
		pWebView.getSettings().setJavaScriptEnabled(true);
		pWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		pWebView.getSettings().setDomStorageEnabled(true);
		pWebView.getSettings().setAllowFileAccess(true);
		pWebView.getSettings().setGeolocationEnabled(true);
		pWebView.getSettings().setAppCacheEnabled(true);
		pWebView.getSettings().setDatabaseEnabled(true);
		pWebView.getSettings().setDomStorageEnabled(true);
		pWebView.getSettings().setGeolocationDatabasePath( m_pActivity.getFilesDir().getPath());
		pWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		pWebView.setVerticalScrollBarEnabled(true);
		pWebView.loadUrl(url);
		pWebView.requestFocus();
		WebAppInterface webInterface = new WebAppInterface(m_pActivity);
		webInterface.registerWebAppListener(this);
		// Page scripts reach the interface under the name "Android".
		pWebView.addJavascriptInterface(webInterface, "Android");		
		pWebView.setFocusableInTouchMode(true);
		pWebView.setWebChromeClient(new WebAppChromeClient());
		// WebAppClient keeps asset navigation inside this view and hands other URLs to external
		// apps.
		pWebView.setWebViewClient(new WebAppClient());
	}

	
	@Override
	public void onWebAppResponse(LnEvent pEvent) {
		Log.d("Dorvalia", "onWebAppResponse Thread.currentThread()="+Thread.currentThread());
		switch(pEvent.getEventType())
		{
			// Finishes the activity and then ends the whole process.
			case 1:
				getActivity().finish();
				System.exit(0);									
			break;
			
			//Login Completed event
			case 2:
				final String WEBAPPSERVER_LOGIN_PARAM0_USERNAME_KEY = "username";
				final String WEBAPPSERVER_LOGIN_PARAM0_EMAIL_KEY = "email";
				final String WEBAPPSERVER_LOGIN_PARAM0_USERID_KEY = "userID";
				final String WEBAPPSERVER_LOGIN_PARAM0_PASS_KEY = "password";
				final String WEBAPPSERVER_LOGIN_PARAM1_ACTIVITY_KEY = "activities";
				final String WEBAPPSERVER_LOGIN_PARAM1_SELECTEDIDX_KEY = "selectedIdx";
				final String WEBAPPSERVER_LOGIN_PARAM1_TOTALACTIVITY_KEY = "total_activities";
				final String WEBAPPSERVER_LOGIN_PARAM1_ACTIVITY_ID_KEY = "activity_id";
				final String WEBAPPSERVER_LOGIN_PARAM1_ACTIVITY_OWNER_ID_KEY = "activity_owner_id";
				final String WEBAPPSERVER_LOGIN_PARAM1_ACTIVITY_OWNER_USERNAME_KEY = "activity_owner_username";
				final String WEBAPPSERVER_LOGIN_PARAM1_ACTIVITY_TITLE_KEY = "title";

				// arg0 holds the user fields and arg1 holds the activity list with its selected
				// index. A missing key or an index outside the array throws JSONException, which
				// is only logged, so no fragment change happens.
				JSONObject jsonParam0 = (JSONObject)pEvent.getArg0();
				JSONObject jsonParam1 = (JSONObject)pEvent.getArg1();
				try {
					JSONArray jsonActivities = jsonParam1.getJSONArray(WEBAPPSERVER_LOGIN_PARAM1_ACTIVITY_KEY);
					int selectedIdx = jsonParam1.getInt(WEBAPPSERVER_LOGIN_PARAM1_SELECTEDIDX_KEY);
					// The value is discarded, but a missing key still aborts the login handling.
					jsonParam1.getInt(WEBAPPSERVER_LOGIN_PARAM1_TOTALACTIVITY_KEY);				
					JSONObject jsonActivity = jsonActivities.getJSONObject(selectedIdx);
					LnClockActivity clockActivity = new LnClockActivity();
					clockActivity.setActivityID(jsonActivity.getInt(WEBAPPSERVER_LOGIN_PARAM1_ACTIVITY_ID_KEY));
					clockActivity.setActivityOwnerID(jsonActivity.getInt(WEBAPPSERVER_LOGIN_PARAM1_ACTIVITY_OWNER_ID_KEY));
					clockActivity.setActivityOwnerName(jsonActivity.getString(WEBAPPSERVER_LOGIN_PARAM1_ACTIVITY_OWNER_USERNAME_KEY));
					clockActivity.setTitle(jsonActivity.getString(WEBAPPSERVER_LOGIN_PARAM1_ACTIVITY_TITLE_KEY));
					clockActivity.setDefaultLocationClockInEn(false);					
					LnUser user = new LnUser();
					user.setUserID(jsonParam0.getInt(WEBAPPSERVER_LOGIN_PARAM0_USERID_KEY));
					user.setUserName(jsonParam0.getString(WEBAPPSERVER_LOGIN_PARAM0_USERNAME_KEY));
					user.setEmail(jsonParam0.getString(WEBAPPSERVER_LOGIN_PARAM0_EMAIL_KEY));
					user.setPassword(jsonParam0.getString(WEBAPPSERVER_LOGIN_PARAM0_PASS_KEY));
					// Saved before navigating because ScannerFragment.onResume logs in with the
					// stored user.
					getSetting().saveLoginUser(user);					
					ScannerFragment scannerFragment = new ScannerFragment();							    
					Bundle bundle = new Bundle();
	    			// The key must match the one ScannerFragment.onCreate requires.
	    			bundle.putSerializable("LnClockActivityObject", clockActivity);
	    			scannerFragment.setArguments(bundle);
					moveToFragment(scannerFragment, true);				
				} 
				catch (JSONException e) {
					Log.d("Dorvalia", "Parse Error");						
				}									
				break;
				
				//GPS enable button event
			case 3:
				final String DCS_GPS_STATE_EVENT_PARAM0_VALUE_KEY = "value";
				final String DCS_GPS_ENABLE_BUTTON_ONCLICKED_EVENT = "LN_GPS_ENABLE_BUTTON_ONCLICKED_EVENT";
			
				JSONObject param0 = (JSONObject)pEvent.getArg0();
				try {
					// The value is read and discarded; a missing or non-boolean value only logs a
					// parse error.
					param0.getBoolean(DCS_GPS_STATE_EVENT_PARAM0_VALUE_KEY);						
				} catch (JSONException e) {
					Log.d("Dorvalia", "Parse Error");	
				}				
				Log.d("Dorvalia", DCS_GPS_ENABLE_BUTTON_ONCLICKED_EVENT);
				break;
				
			case 4:	
				Log.d("Dorvalia", "LN_GPS_CLOCK_IN_ONCLICKED_EVENT");
				break;
									
			default:
				break;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {    
    	Log.d("Dorvalia", "WebAppFragment onAttach!!!!");	
		m_pActivity = activity;
        super.onAttach(activity);
        
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webapp, container, false);
    	Log.d("Dorvalia", "WebAppFragment onCreateView!!!!");
        // Restores history only when this instance still holds a WebView from an earlier resume.
        if (savedInstanceState != null && m_pWebView!=null) {
            m_pWebView.restoreState(savedInstanceState);
        }        
        return rootView;
     }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Writes the WebView's history and state into the bundle.
	    if(m_pWebView!=null)
	        m_pWebView.saveState(outState);
	}	
	    
    @Override
    public void onResume() {                
    	Log.d("Dorvalia", "WebAppFragment onResume!!!!");	
        super.onResume();
    	String url = "file:///android_asset/index.html";
    	// A previous WebView's current URL is carried over to the one found in the layout.
    	if(m_pWebView!=null)
    		url = m_pWebView.getUrl().toString();
        WebView webView = (WebView)m_pActivity.findViewById(R.id.webView);
        if(webView!=m_pWebView)
        {
        	m_pWebView = webView;
        	initWebView(m_pWebView, url);
        	m_pWebView.setOnKeyListener(new View.OnKeyListener() {
        	    @Override
        	    public boolean onKey(View v, int keyCode, KeyEvent event) {
        	        // Back presses run the page's backRedirection function. Only key-down is
        	        // consumed, and other keys keep their default handling.
        	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	        	m_pWebView.loadUrl("javascript:backRedirection()");
        	        	return true;        	
        	        }
        	        return false;
        	    }
        	});        	
        }      
    }
    
    @Override
    public void onPause() {
        super.onPause();
    	Log.d("Dorvalia", "WebAppFragment onPause!!!!");	  
    }
    
    @Override
    public void onDestroy() {
    	Log.d("Dorvalia", "WebAppFragment onDestroy!!!!");
		super.onDestroy();			
    }



	
	@Override
	public void sendNetworkMessage(int iEventType, Object pArg0, Object pArg1, Object pArg2, boolean bSync)
	{
		showProgressDialog();
		super.sendNetworkMessage(iEventType, pArg0, pArg1, pArg2, bSync);
	}
	
	@Override
	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent)
	{	
		// The native dialog and the page's progress bar are both hidden before the superclass
		// handles the response.
		hideProgressDialog();		
		if(m_pWebView!=null)
			m_pWebView.loadUrl("javascript:hideProgressBar()");
		return super.onNetworkResponse(pEvent);
	}	
}
