/*
 * Lets the logged-in user change their username and password. On resume it finds the form fields
 * through the host activity, fills them from the stored login user, and wires the update button,
 * which validates the input before calling requestUserUpdate. Each outgoing network message shows
 * a progress dialog that onNetworkResponse hides. On a successful user-update reply, the stored
 * login user is rewritten from the form, and the fragment pops once the user acknowledges the
 * dialog. Replies it does not handle go to LnFragment.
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
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;

public class ProfileFragment extends LnFragment{
	/**
	 * Set in onAttach and used in onResume to look up views, which by then include this fragment's
	 * layout from onCreateView.
	 */
	private Activity m_pActivity;
	private EditText m_pUsernameText;
	private EditText m_pPasswordText;
	private EditText m_pConfirmPasswordText;

	public void onAttach(Activity activity) {
		m_pActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        						Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    View rootView = inflater.inflate(R.layout.fragment_profile,
	            container, false);	    
	    return rootView;
	}
	
	@Override
	public void onResume(){
		Log.d("Dorvalia", "ProfileFragment onResume!!!!");
		super.onResume();	
		
		// Views are looked up again on every resume, so the fields and the listener below always
		// belong to the current layout.
		m_pUsernameText = (EditText) m_pActivity.findViewById(R.id.usernameTextField);
		m_pPasswordText = (EditText) m_pActivity.findViewById(R.id.passwordTextField);
		m_pConfirmPasswordText = (EditText) m_pActivity.findViewById(R.id.confirmPasswordTextField);
		Button updatebutton = (Button) m_pActivity.findViewById(R.id.updateButton);	
		
		updatebutton.setOnClickListener (new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {	        	 
	        	  // The stored user is read at click time, and only its ID goes into the request.
	        	  LnUser user = getSetting().loadLoginUser();
	        	  String username = m_pUsernameText.getText().toString();
	        	  String password = m_pPasswordText.getText().toString();
	        	  String confirmpassword = m_pConfirmPasswordText.getText().toString();
	        	  // Dismiss-only listener, so closing a validation dialog leaves the form as
	        	  // typed.
	        	  DialogInterface.OnClickListener  positiveListener = new DialogInterface.OnClickListener() {
	        	        public void onClick(DialogInterface arg0, int arg1) {
	        	        }
	              };	              
	              
		          // Length checks come first. For example, password "abc" and confirmation "abd"
		          // both pass the lengths and so reach the mismatch dialog, but an empty field
		          // reports invalid input whether or not the passwords match.
		          if(!isValidInputTextLength(username) || !isValidInputTextLength(password) || !isValidInputTextLength(confirmpassword)
		        		  ){
	        		showAlertDialog(getResources().getString(R.string.dialog_invalid_input_title),
							"",false,false, positiveListener,null);                    
	        	  }else if(!password.equals(confirmpassword)){
	        		showAlertDialog(getResources().getString(R.string.dialog_password_mismatch_title),
							"",false,false, positiveListener, null);  
		          }else{
		        	  // The reply arrives later in onNetworkResponse as LN_USER_UPDATE_EVENT.
		        	  requestUserUpdate(user.getUserID(),username,password,confirmpassword);
	        	  }
		    }
		});		
		
		// This runs after the listener is set and replaces anything typed before the last pause
		// with the stored values.
		LnUser user = getSetting().loadLoginUser();
		m_pUsernameText.setText(user.getUserName());
		m_pPasswordText.setText(user.getPassword());
		m_pConfirmPasswordText.setText(user.getPassword());
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("Dorvalia", "ProfileFragment onPause!!!!");
	}

	@Override
	public void onDestroy(){
	    Log.d("Dorvalia", "ProfileFragment onDestroy!!!!");
		super.onDestroy();
	}

	public void sendNetworkMessage(int iEventType, 
			    Object pArg0,
			    Object pArg1, 
			    Object pArg2, boolean bSync){	
		// Every request this fragment sends shows the progress dialog first.
		showProgressDialog();
		super.sendNetworkMessage(iEventType, pArg0,pArg1,pArg2,bSync);
	}

	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent){
		Log.d("Dorvalia", "ProfileFragment onNetworkResponse!!!!");
		boolean  retVal = false;
		// The dialog is hidden for every reply, including ones passed on to LnFragment.
		hideProgressDialog();
		switch(pEvent.getEventType()){
			case LnNetworkAccessResponseEvent.LN_USER_UPDATE_EVENT:{
				switch(pEvent.getResponseCode()){
					case LnNetworkAccessResponseEvent.LN_OK:{
						// The stored user is read, deleted and saved again with the username and
						// password from the form, not from the reply. Edits made while the request
						// is pending are therefore the ones saved.
						LnUser user = getSetting().loadLoginUser();
						getSetting().deleteLoginUser();
						user.setUserName(m_pUsernameText.getText().toString());
						user.setPassword(m_pPasswordText.getText().toString());
						getSetting().saveLoginUser(user);
						
						DialogInterface.OnClickListener  positiveListener = new DialogInterface.OnClickListener() {
	        	        	public void onClick(DialogInterface arg0, int arg1) {
	        	        		// The fragment leaves only after the user acknowledges the success
	        	        		// dialog.
	        	        		ProfileFragment.this.popUpFragment();
	        	        	}
	                    };
	                    
	                  
	                    showAlertDialog(getResources().getString(R.string.dialog_profile_updated_title),
								"",false,false, positiveListener, null);     	        	 
	                    retVal = true;
						}break;						
					// These three error codes share one toast and count as handled.
					case LnNetworkAccessResponseEvent.LN_ERROR:
					case LnNetworkAccessResponseEvent.LN_UNREGISTERED_USER_ERROR:
					case LnNetworkAccessResponseEvent.LN_EXCEED_MAX_FILE_SIZE_ERROR:
						setToastText("Update error!!!");
						retVal = true;
					break;
					default:break;
				}
			}			
		}
		// Other event types and response codes fall back to LnFragment's handling.
		if(retVal==false){
			retVal = super.onNetworkResponse(pEvent);
		}
		return retVal;
	}
}
