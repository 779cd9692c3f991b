/*
 * Start screen. Two seconds after resume it replaces itself with WebAppFragment, and pausing
 * cancels that pending switch. It also handles login responses. A successful login or a connection
 * error leads to ModeFragment if a saved user exists, and to LoginFragment if not. Any of the
 * three explicit login errors returns to LoginFragment. Outgoing messages show a progress dialog,
 * which each response hides.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;

public class MainFragment extends LnFragment {

	@Override
    public void onAttach(Activity activity) {
        m_pActivity = activity;
        super.onAttach(activity);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
	    return rootView;
	}
	
	@Override
	public void onResume(){
		Log.d("Timekeeper", "MainFragment onResume!!!!");
		super.onResume();
		
		// Show the web app after a short delay, unless the fragment pauses first
		m_pHandler.postDelayed( new Runnable() {
			// Runs on the looper that m_pHandler was bound to when the fragment was created.
			public void run() {
				WebAppFragment fragment = new WebAppFragment();
		        moveToFragment( fragment, false );
			}
		}, 2000);
	}

	@Override
    public void onPause(){
        super.onPause();
        // Passing null removes every pending callback, so a fragment paused within the two seconds
        // never switches screens afterwards.
        m_pHandler.removeCallbacksAndMessages( null );
        Log.d("Timekeeper", "MainFragment onPause!!!!");
	}
    
	@Override
    public void onDestroy(){
		Log.d("Timekeeper", "MainFragment onDestroy!!!!");
        super.onDestroy();        
    }
	
	@Override
	public void sendNetworkMessage( int iEventType, Object pArg0, Object pArg1, Object pArg2, boolean bSync ) {
		showProgressDialog();
		super.sendNetworkMessage( iEventType, pArg0,  pArg1,  pArg2,  bSync );
	}
	
	@Override
	public boolean onNetworkResponse( LnNetworkAccessResponseEvent pEvent ){
    	
		Log.d("Timekeeper", "MainFragment onNetworkResponse!!!!");
		boolean retVal = false;
		
		hideProgressDialog();
		
		switch( pEvent.getEventType() ){
			case LnNetworkAccessResponseEvent.LN_LOGIN_EVENT:
				Log.d("Timekeeper", "Got  login event!!!!  code = " + pEvent.getResponseCode() );
				switch( pEvent.getResponseCode() ){
					case LnNetworkAccessResponseEvent.LN_OK:		
					// A connection error falls through to the success path, so a saved user still
					// reaches ModeFragment when the server cannot be reached.
					case LnNetworkAccessResponseEvent.LN_NETWORK_CONNECTION_ERROR:
				        LnUser pUser = getSetting().loadLoginUser();
				        // null means no user has been saved by an earlier login.
				        if( pUser != null ) {
							// Notify the view		
							ModeFragment fragment = new ModeFragment();
							moveToFragment(fragment, false);
							
							setToastText( "Wecome!! " + pUser.getUserName() );
				        } else {
				        	LoginFragment loginFragment = new LoginFragment();
							moveToFragment(loginFragment, false );	
							
				        	setToastText( "Can't login to the session" );
				        }

 						
						retVal = true;
						
						break;
						
					case LnNetworkAccessResponseEvent.LN_ERROR:
					
					case LnNetworkAccessResponseEvent.LN_UNREGISTERED_EMAIL_ERROR:
					case LnNetworkAccessResponseEvent.LN_UNMATCHED_PASSWORD_ERROR:
	 					// Retry to login again
						LoginFragment fragment = new LoginFragment();
						moveToFragment(fragment, false );
						
						setToastText( "Can't login to the session" );
						
						retVal = true;
						
						break;
	 			    default:
	 			    	break;
				}	
				break;
			default:
				break;		
		}	
		
		// Let the parent process it if it is not processed
    	if( !retVal ){
    		retVal = super.onNetworkResponse( pEvent );
    	}
		
		return retVal;
	}

	// Private data	
	private Activity m_pActivity;
	/**
	 * Created when the field is initialised, so it binds to the looper of the thread that builds
	 * the fragment.
	 */
	private Handler m_pHandler = new Handler();
}
