/*
 * Login screen. On resume it binds the email and password fields and three buttons: login checks
 * the input and calls requestLogin, and the other two open registration or password recovery.
 * sendNetworkMessage shows a progress dialog, and onNetworkResponse hides it before acting on
 * login results. A successful login saves the user, with the email and password read back from the
 * fields, and moves to ModeFragment. Events left unhandled go to LnFragment. onWebAppResponse
 * handles event type 2 by building an LnClockActivity from JSON and opening ScannerFragment with
 * it.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnEvent;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends LnFragment implements WebAppListener {

	@Override
    public void onAttach(Activity activity) {
        // Stored because views are looked up through the activity rather than through this
        // fragment's root view.
        m_pActivity = activity;
        super.onAttach(activity);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_login, container, false);
	    return rootView;
	    
	}
	
	@Override
	public void onResume(){
		Log.d("Timekeeper", "MainFragment onResume!!!!");
		super.onResume();
		
		// Retrive the view 
		m_pEmailText = (EditText) m_pActivity.findViewById( R.id.emailTextField );
		m_pPasswordText = (EditText) m_pActivity.findViewById( R.id.passwordTextField );
		
		// Setup Login Button action
		Button loginbutton = (Button) m_pActivity.findViewById( R.id.loginButton );
		loginbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String email = m_pEmailText.getText().toString();
				String password = m_pPasswordText.getText().toString();
				
	            // This listener does nothing: the alert only needs a button that dismisses it.
	            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface arg0, int arg1) {
	                }
	            };
				
				// Length is checked before format, so empty or out-of-range input gets the
				// invalid-input alert rather than the invalid-email one.
				if( isValidInputTextLength( email ) && isValidInputTextLength( password ) ) {		
						if( isValidEmail( email )) {
							requestLogin( email, password );
						
						} else {
							showAlertDialog(getResources().getString(R.string.dialog_invalid_email_title), "", false, false, positiveListener, null);
						}
				} else {
					showAlertDialog(getResources().getString(R.string.dialog_invalid_input_title), "", false, false, positiveListener, null);
				}				
			}
		});
		
		// Setup Register Button action
		Button registerbutton = (Button) m_pActivity.findViewById( R.id.registerButton );
		registerbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				RegistrationFragment fragment = new RegistrationFragment();
				// Registration passes false and recovery passes true to moveToFragment; LnFragment
				// decides what the flag does.
				moveToFragment(fragment, false);
			}
		});
		
		// Setup Password Recovery Button action
		Button passwordrecoverybutton = (Button) m_pActivity.findViewById( R.id.passwordRecoverButton );
		passwordrecoverybutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PasswordRecoveryFragment fragment = new PasswordRecoveryFragment();
				moveToFragment(fragment, true);
			}
		});
	}
	
	@Override
    public void onWebAppResponse(LnEvent pEvent) {
		
		Log.d("Timekeeper", "onWebAppResponse Thread.currentThread()=" + Thread.currentThread() );
		// Only event type 2 is acted on; every other web app event is ignored.
		switch ( pEvent.getEventType() ){ 
		case 2:
			
			// Activity selected in the web app
			JSONObject	activityData = (JSONObject) pEvent.getArg1();
			
			try {
				JSONArray jsonActivities = activityData.getJSONArray("activities");
				int selectedIdx = activityData.getInt("selectedIdx");
				// The value is discarded, but reading it requires the key to exist: a missing
				// total_activities throws JSONException and stops the move.
				activityData.getInt("total_activities");
				
				// selectedIdx picks an entry from activities, so selectedIdx 1 selects the second
				// one. An index past the end throws JSONException, which is only logged.
				JSONObject activity = jsonActivities.getJSONObject( selectedIdx );
				
				LnClockActivity pActivity = new LnClockActivity();
				pActivity.setActivityID( activity.getInt("activity_id"));
				pActivity.setActivityOwnerID( activity.getInt("activity_owner_id"));	// user_id
				pActivity.setActivityOwnerName( activity.getString("activity_owner_username"));					
				pActivity.setTitle( activity.getString("title"));
				pActivity.setDefaultLocationClockInEn( false );
				
				// Move to scanner fragment			
				ScannerFragment fragment = new ScannerFragment();
				Bundle bundle = new Bundle();
				// ScannerFragment finds the activity in its arguments under this key.
				bundle.putSerializable( "LnClockActivityObject", pActivity );
				fragment.setArguments( bundle );
				moveToFragment( fragment, true );
				
			}catch( JSONException e ) {
				Log.d("Timekeeper", "Parse Error");
			}
			
			break;
		}
		
		
	}

	@Override
    public void onPause(){
        super.onPause();
        Log.d("Timekeeper", "MainFragment onPause!!!!");
	}
    
	@Override
    public void onDestroy(){
		Log.d("Timekeeper", "MainFragment onDestroy!!!!");
        super.onDestroy();        
    }
	
	@Override
	public void sendNetworkMessage( int iEventType, Object pArg0, Object pArg1, Object pArg2, boolean bSync ) {
		// The dialog goes up before the request is sent. onNetworkResponse hides it for every
		// response, whether handled or not.
		showProgressDialog();
		super.sendNetworkMessage( iEventType, pArg0,  pArg1,  pArg2,  bSync );
	}
	
	@Override
	public boolean onNetworkResponse( LnNetworkAccessResponseEvent pEvent ){
    	
		boolean retVal = false;
		
		hideProgressDialog();
		
		switch( pEvent.getEventType() ){
			case LnNetworkAccessResponseEvent.LN_LOGIN_EVENT:
				Log.d("Timekeeper", "Got  login event!!!!  code = " + pEvent.getResponseCode() );
				switch( pEvent.getResponseCode() ){
					case LnNetworkAccessResponseEvent.LN_OK:	
						// Update the user status 
						int user_id = -1;
						String user_name = null;
						int visited = -1;
						
						JSONObject jsonObject = (JSONObject)pEvent.getArg1();
						// A missing field fails the JUnit assertion, which throws, so a user is
						// never saved with the -1 defaults.
						try {
							user_id =  jsonObject.getInt("user_id");
							user_name = jsonObject.getString("username");
							visited =  jsonObject.getInt("visited");
						}catch( Exception e ){
							Assert.assertTrue( e.toString(), false);
						}
						
						// Update the user data
						LnUser pUser = new LnUser();
						pUser.setUserID( user_id );
						pUser.setUserName(user_name);
						pUser.setVisited( visited );
						// Email and password are read from the fields when the response arrives,
						// so any edit made while the request was running is what gets saved.
						pUser.setEmail( m_pEmailText.getText().toString() );
						pUser.setPassword( m_pPasswordText.getText().toString() );
						
						getSetting().saveLoginUser( pUser );
						
						ModeFragment fragment = new ModeFragment();
						moveToFragment(fragment, false);
						
						setToastText( "Wecome!! " + pUser.getUserName() );
						// Setting retVal to true marks the event as consumed, so LnFragment does
						// not handle it again.
						retVal = true;
						
						break;
					case LnNetworkAccessResponseEvent.LN_ERROR:
						setToastText( "Login error!!!" );
						retVal = true;
						
						break;
	 			    	
	 			    case LnNetworkAccessResponseEvent.LN_UNREGISTERED_EMAIL_ERROR:
	 			    	
			            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface arg0, int arg1) {
			                }
			            };
			            
						showAlertDialog(getResources().getString(R.string.dialog_unregistered_user_title), "", false, false, positiveListener, null);
						retVal = true;
						break;
	 			    case LnNetworkAccessResponseEvent.LN_UNMATCHED_PASSWORD_ERROR:
			            DialogInterface.OnClickListener positiveListener1 = new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface arg0, int arg1) {
			                }
			            };
			            
						showAlertDialog(getResources().getString(R.string.dialog_password_mismatch_title), "", false, false, positiveListener1, null);
	 			    	retVal = true;
						break;
						
	 			    // Other codes, such as a network connection error, leave retVal false and go
	 			    // to LnFragment.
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
	private EditText m_pEmailText;
	private EditText m_pPasswordText;
	
}
