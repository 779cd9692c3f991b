/*
 * Password recovery screen. On resume it binds the email field and a button that checks the
 * email's length and format, then calls requestPassword. sendNetworkMessage shows a progress
 * dialog that onNetworkResponse hides. Recovery responses only produce toasts. retVal is never set
 * to true, so every response, handled here or not, also goes to LnFragment.onNetworkResponse.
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

public class PasswordRecoveryFragment extends LnFragment {

	@Override
    public void onAttach(Activity activity) {
        m_pActivity = activity;
        super.onAttach(activity);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_password_recovery, container, false);
	    return rootView;
	    
	}
	
	@Override
	public void onResume(){
		Log.d("Timekeeper", "PasswordRecoveryFragment onResume!!!!");
		super.onResume();
		
		// Retrive the view 
		m_pEmailText = (EditText) m_pActivity.findViewById( R.id.emailTextField );
		
		// Request action for email password
		Button passwordrecoverybutton = (Button) m_pActivity.findViewById( R.id.passwordRecoverButton );
		passwordrecoverybutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String email = m_pEmailText.getText().toString();			
				
	            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface arg0, int arg1) {
	                }
	            };
				
				// Both failures show the invalid-email alert, so an empty field and a malformed
				// address look the same to the user.
				if( isValidInputTextLength( email ) ) {									
					if( isValidEmail( email )) {
						// The dialog appears only if requestPassword sends through the
						// sendNetworkMessage override below.
						requestPassword( email );
					} else {
						showAlertDialog(getResources().getString(R.string.dialog_invalid_email_title), "", false, false, positiveListener, null);
					} 
				} else {
					showAlertDialog(getResources().getString(R.string.dialog_invalid_email_title), "", false, false, positiveListener, null);
				}				
			}
		});	
	}
	
	@Override
    public void onPause(){
        super.onPause();
        Log.d("Timekeeper", "PasswordRecoveryFragment onPause!!!!");
	}
    
	@Override
    public void onDestroy(){
		Log.d("Timekeeper", "PasswordRecoveryFragment onDestroy!!!!");
        super.onDestroy();        
    }
	
	@Override
	public void sendNetworkMessage( int iEventType, Object pArg0, Object pArg1, Object pArg2, boolean bSync ) {
		showProgressDialog();
		super.sendNetworkMessage( iEventType, pArg0,  pArg1,  pArg2,  bSync );
	}
	
	@Override
	public boolean onNetworkResponse( LnNetworkAccessResponseEvent pEvent ){
    	
		boolean retVal = false;
		
		hideProgressDialog();
		
		switch( pEvent.getEventType() ){
			case LnNetworkAccessResponseEvent.LN_PASSWORD_RECOVERY_EVENT:
				Log.d("Timekeeper", "Got  login event!!!!  code = " + pEvent.getResponseCode() );
				switch( pEvent.getResponseCode() ){
					// These cases show a toast but leave retVal false, so the event still reaches
					// LnFragment afterwards.
					case LnNetworkAccessResponseEvent.LN_OK:			
						setToastText( "Password has been sent to your email");				
						break;
					case LnNetworkAccessResponseEvent.LN_ERROR:
						setToastText( "Can't register the user" );					
						break;	 			    	
	 			    
	 			    case LnNetworkAccessResponseEvent.LN_UNREGISTERED_EMAIL_ERROR:
	 			    	setToastText( "LN_UNREGISTERED_EMAIL_ERROR" );	 			    	
						break;
						
	 			    // Other codes show nothing here and are left to the base class.
	 			    default:
	 			    	break;
				}	
				break;
			default:
				break;		
		}	
		
		// Let the parent process it if it is not processed
    	if( !retVal ){
    		// Runs for every event because retVal stays false, including the recovery results
    		// already toasted above.
    		retVal = super.onNetworkResponse( pEvent );
    	}
		
		return retVal;
	}

	// Private data	
	private Activity m_pActivity;
	private EditText m_pEmailText;
}
