/*
 * Collects a username, email, password and confirmation for a new account and submits them with
 * requestUserAdd. On each resume it finds the fields and the register button through the host
 * activity. Validation runs in a fixed order: the lengths of all four fields, then the email
 * format, then the password match. The first failure shows its dialog and nothing is sent. Each
 * outgoing message shows a progress dialog that onNetworkResponse hides. A successful add shows a
 * toast and moves to MainFragment, and unhandled replies go to LnFragment.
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
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;

public class RegistrationFragment extends LnFragment{
	/**
	 * Set in onAttach and used for the view lookups in onResume.
	 */
	private Activity m_pActivity;
	private EditText m_pUsernameText;
	private EditText m_pPasswordText;
	private EditText m_pConfirmPasswordText;
	private EditText m_pEmailText;

	public void onAttach(Activity activity) {
		m_pActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        						Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    View rootView = inflater.inflate(R.layout.fragment_registration,
	            container, false);
	    return rootView;
	}
	
	@Override
	public void onResume(){
		Log.d("Dorvalia", "RegistrationFragment onResume!!!!");
		super.onResume();	
		
		m_pUsernameText = (EditText) m_pActivity.findViewById(R.id.usernameTextField);
		m_pEmailText = (EditText) m_pActivity.findViewById(R.id.emailTextField);
		m_pPasswordText = (EditText) m_pActivity.findViewById(R.id.passwordTextField);
		m_pConfirmPasswordText = (EditText) m_pActivity.findViewById(R.id.confirmPasswordTextField);
		Button registerbutton = (Button) m_pActivity.findViewById(R.id.registerButton);		
		// The listener is set again on each resume, on the button just looked up.
		registerbutton.setOnClickListener (new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {	        	 
	        	  String username = m_pUsernameText.getText().toString();
	        	  String email = m_pEmailText.getText().toString();
	        	  String password = m_pPasswordText.getText().toString();
	        	  String confirmpassword = m_pConfirmPasswordText.getText().toString();
	        	  
	        	  
	        	  // Dismiss-only listener, so every validation dialog leaves the form unchanged.
	        	  DialogInterface.OnClickListener  positiveListener = new DialogInterface.OnClickListener() {
	        	        public void onClick(DialogInterface arg0, int arg1) {
	        	        }
	              };
	              
			      // Order decides which dialog appears. For example, an email that passes the
			      // length check but fails isValidEmail gets the email dialog even when the
			      // passwords also differ.
			      if(!isValidInputTextLength(username) || !isValidInputTextLength(email) || !isValidInputTextLength(password) || !isValidInputTextLength(confirmpassword)){
		        		showAlertDialog(getResources().getString(R.string.dialog_invalid_input_title),
								"",false,false, positiveListener, null);                    
		          }
			      else if(!isValidEmail(email)){
		        		showAlertDialog(getResources().getString(R.string.dialog_invalid_email_title),
								"",false,false, positiveListener, null); 
			      }
		          else if(!password.equals(confirmpassword)){
		        		showAlertDialog(getResources().getString(R.string.dialog_password_mismatch_title),
								"",false,false, positiveListener, null);  
		          }else{
		        	  // The confirmation is sent along with the password, and the answer returns
		        	  // as LN_USER_ADD_EVENT.
		        	  requestUserAdd(username,email,password,confirmpassword);
	        	  }
		      }
		});	
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("Dorvalia", "RegistrationFragment onPause!!!!");
	}

	@Override
	public void onDestroy(){
	    Log.d("Dorvalia", "RegistrationFragment onDestroy!!!!");
		super.onDestroy();
	}

	public void sendNetworkMessage(int iEventType, 
			    Object pArg0,
			    Object pArg1, 
			    Object pArg2, boolean bSync){	
		// Every outgoing request shows the progress dialog, and onNetworkResponse hides it.
		showProgressDialog();
		super.sendNetworkMessage(iEventType, pArg0,pArg1,pArg2,bSync);
	}

	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent){
		boolean  retVal = false;
		// Hidden before dispatch, so replies passed to LnFragment also clear it.
		hideProgressDialog();
		switch(pEvent.getEventType()){
			case LnNetworkAccessResponseEvent.LN_USER_ADD_EVENT:{
				Log.d("Dorvalia", "Got  login event!!!!  code = " + pEvent.getResponseCode());
				switch(pEvent.getResponseCode()){
					case LnNetworkAccessResponseEvent.LN_OK:{
						// After a toast asking the user to confirm by email, the form is replaced
						// by a new MainFragment.
						setToastText(getResources().getString(R.string.dialog_registered_email_confirm_title));
						MainFragment fragment = new MainFragment();
						moveToFragment(fragment,false);
						retVal = true;
					}break;
					// An already registered email keeps the user on the form with a dialog instead
					// of a toast.
					case LnNetworkAccessResponseEvent.LN_REGISTERED_EMAIL_ERROR:{
						
						DialogInterface.OnClickListener  positiveListener = new DialogInterface.OnClickListener() {
						     public void onClick(DialogInterface arg0, int arg1) {
						     }
						};
						showAlertDialog(getResources().getString(R.string.dialog_registered_email_error_title),
								"",false,false, positiveListener,null); 
						retVal = true;
					}break;
					// Only the generic error is toasted here. Other codes, such as
					// LN_UNREGISTERED_USER_ERROR, stay unhandled and reach LnFragment.
					case LnNetworkAccessResponseEvent.LN_ERROR:
						setToastText("Can't register the user");
					retVal = true;
					break;
					default:break;
				}

				}break;									
		}
		// Unhandled event types and codes are delegated to LnFragment.
		if(retVal==false){
			retVal = super.onNetworkResponse(pEvent);
		}
		return retVal;
	}
}
