/*
 * Mode choice screen with two buttons: one moves to HostFragment and the other to ClientFragment,
 * both with true as the moveToFragment flag. Unlike the other screens, onResume sets the listeners
 * before calling super.onResume. The buttons are found through the stored activity.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorvalia.ezclocking.R;

public class ModeFragment extends LnFragment {

	@Override
    public void onAttach(Activity activity) {
        m_pActivity = activity;
        super.onAttach(activity);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_mode, container, false);
	    return rootView;
	    
	}
	
	@Override
	public void onResume(){
		Log.d("Timekeeper", "ModeFragment onResume!!!!");

		// Setup Host Button action
		Button hostbutton = (Button) m_pActivity.findViewById( R.id.hostButton );
		hostbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.d("Timekeeper", "TO HOST!!!!!!!");
				
				HostFragment fragment = new HostFragment();
				moveToFragment(fragment, true);
				 
			}
		});
		
		// Setup Client Button action
		Button clientbutton = (Button) m_pActivity.findViewById( R.id.clientButton );
		clientbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Log.d("Timekeeper", "TO Client!!!!!!!");
				
				ClientFragment fragment = new ClientFragment();
				moveToFragment(fragment, true);				
			}
		});
		
		// Called last, after both listeners are in place.
		super.onResume();
	}
	
	@Override
    public void onPause(){
        super.onPause();
        Log.d("Timekeeper", "ModeFragment onPause!!!!");
	}
    
	@Override
    public void onDestroy(){
		Log.d("Timekeeper", "ModeFragment onDestroy!!!!");
        super.onDestroy();        
    }
	
	// Private data

	private Activity m_pActivity;
}
