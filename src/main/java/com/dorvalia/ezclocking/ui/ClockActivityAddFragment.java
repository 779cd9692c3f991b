/*
 * Builds the form for creating a clock activity: a title, default clock-in and clock-out times, an
 * access-expiry number and an access-type toggle. onAttach seeds an LnClockActivity with the
 * LnSetting default times. onResume binds the views and their listeners. Each time picker writes
 * the chosen hour and minute back through the activity object's getters, then updateUIView redraws
 * both time buttons. The create button checks the input and sends it through requestActivityAdd,
 * and onNetworkResponse handles the add result by leaving for a HostFragment on success.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnSetting;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.Assert;

public class ClockActivityAddFragment extends LnFragment
{
	private Activity			m_pActivity;
	private EditText			m_pActivityTitleEditText;
	private Button				m_pActivityDefaultClockInButton;
	private Button				m_pActivityDefaultClockOutButton;
	private EditText			m_pActivityAccessExpiryEditText;
	private ToggleButton		m_pActivityAccessTypeToggleButton;
	
	private Button				m_pActivityCreateButton;
	
	private LnSetting			m_pSetting;
	private LnClockActivity		m_pClockActivity;
	
	public ClockActivityAddFragment()
	{
		
	}

	/**
	 * Shows both default times on their buttons using java.sql.Time.toString, which gives hh:mm:ss
	 * text. It reads the buttons bound in onResume and the times set in onAttach, so it must not
	 * run before onResume has bound them.
	 */
	public void updateUIView()
	{
		m_pActivityDefaultClockInButton.setText(m_pClockActivity.getDefaultClockIn().toString());
		m_pActivityDefaultClockOutButton.setText(m_pClockActivity.getDefaultClockOut().toString());	
	}

	@Override
	public void onAttach(Activity activity) 
	{
		// This runs before any view exists, so the activity object and its default times are ready
		// before onResume first shows them. Both defaults are parsed from LnSetting strings into
		// Time values, and a parse failure trips the assertion instead of leaving the times unset.
		m_pActivity = activity;
		
		m_pSetting = new LnSetting(activity);
		m_pClockActivity = new LnClockActivity();
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss");
		try {
			Date date = formatter.parse(LnSetting.DEFAULT_CLOCK_IN_TIME);
			m_pClockActivity.setDefaultClockIn(new Time(date.getTime()));
			date = formatter.parse(LnSetting.DEFAULT_CLOCK_OUT_TIME);	
			m_pClockActivity.setDefaultClockOut(new Time(date.getTime()));
		} 
		catch (Exception e) {
			Assert.assertTrue(e.toString(), false);
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_activity_add, container, false);
		return rootView;
	}

	@Override
	public void onResume() 
	{
		Log.d("Dorvalia","HostFragment onResume!!!!");
		super.onResume();
		
		// Views are looked up on the host activity, not on the fragment's root view, so they are
		// found only once the inflated layout is attached. Because this runs on every resume, the
		// listeners are installed again each time.
		m_pActivityTitleEditText = (EditText)m_pActivity.findViewById(R.id.activityTitleEditText);
		m_pActivityDefaultClockInButton = (Button)m_pActivity.findViewById(R.id.activityDefaultClockInButton);
		m_pActivityDefaultClockInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker opens at the current default, and the final true argument asks for a
				// 24-hour picker. Its callback sets the hour and minute on the Time returned by
				// getDefaultClockIn and then redraws the buttons.
				int iHour = m_pClockActivity.getDefaultClockIn().getHours();
				int iMinute = m_pClockActivity.getDefaultClockIn().getMinutes();
				TimePickerDialog tpd = new TimePickerDialog(m_pActivity, new TimePickerDialog.OnTimeSetListener() {
				    @Override
				    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				    	m_pClockActivity.getDefaultClockIn().setHours(hourOfDay);
				    	m_pClockActivity.getDefaultClockIn().setMinutes(minute);
				    	updateUIView();
				    }
				}, iHour, iMinute, true);
				tpd.show();				
				return;
			}

		});

		m_pActivityDefaultClockOutButton = (Button)m_pActivity.findViewById(R.id.activityDefaultClockOutButton);
		m_pActivityDefaultClockOutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int iHour = m_pClockActivity.getDefaultClockOut().getHours();
				int iMinute = m_pClockActivity.getDefaultClockOut().getMinutes();
				TimePickerDialog tpd = new TimePickerDialog(m_pActivity, new TimePickerDialog.OnTimeSetListener() {
				    @Override
				    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				    	m_pClockActivity.getDefaultClockOut().setHours(hourOfDay);
				    	m_pClockActivity.getDefaultClockOut().setMinutes(minute);
				    	updateUIView();
				    }
				}, iHour, iMinute, true);
				tpd.show();
				
				return;
			}

		});
		m_pActivityAccessExpiryEditText = (EditText)m_pActivity.findViewById(R.id.activityAccessExpiryEditText);
		m_pActivityAccessExpiryEditText.setText(""+LnSetting.DEFAULT_ACCESS_EXPIRY);
		m_pActivityAccessTypeToggleButton = (ToggleButton)m_pActivity.findViewById(R.id.activityAccessTypeToggleButton);		
		m_pActivityCreateButton = (Button)m_pActivity.findViewById(R.id.activityCreateButton);
		m_pActivityCreateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Creating an activity needs a saved login user for its ID. With no such user the
				// assertion fails and nothing is sent.
				LnSetting setting = getSetting();
				LnUser user = setting.loadLoginUser();
				
				if (user != null)
				{
					// Empty or non-numeric expiry text leaves no expiry, which is refused like an
					// invalid title.
					Integer iAccessExpiry = null;
					try {
						iAccessExpiry = Integer.parseInt(m_pActivityAccessExpiryEditText.getText().toString());
					} catch (NumberFormatException e) {
					}
					
					DialogInterface.OnClickListener positiveInvalidTitleEventListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
							return;
						}
					};
					String sTitle = m_pActivityTitleEditText.getText().toString();
			    	if (isValidInputTextLength(sTitle) == false || iAccessExpiry == null)
			    	{
			    		// An invalid title or expiry only shows the alert; nothing is sent, and its OK
			    		// listener leaves the form as it is.
			    		showAlertDialog(getResources().getString(R.string.dialog_invalid_input_title), "", false, false,positiveInvalidTitleEventListener, null);
			    	}
					else
					{
						// The times go out as Time.toString text, the access type as the toggle's
						// checked state, and the expiry as the parsed integer; for example, the
						// text "30" becomes 30.
						requestActivityAdd(user.getUserID(), sTitle, 
							m_pClockActivity.getDefaultClockIn().toString(),
							m_pClockActivity.getDefaultClockOut().toString(), 
							m_pActivityAccessTypeToggleButton.isChecked(),
							iAccessExpiry);
					}
				}
				else
				{
					Assert.assertTrue("Invalid access",false);
				}				
				return;
			}
		});

		// Fills the time buttons once the views are bound, so the defaults show before any picker
		// is used.
		updateUIView();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		Log.d("Dorvalia","HostFragment onPause!!!!");
	}

	@Override
	public void onDestroy() 
	{
		Log.d("Dorvalia","HostFragment onDestroy!!!!");
		super.onDestroy();
	}	
		
	@Override
	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent)
	{
		// LnFragment gets the event first, and when it handles it this returns true without
		// further work. Otherwise only LN_ACTIVITY_ADD_EVENT is acted on, and false is returned
		// for every event that reaches the switch.
		boolean bRet = true;

		if (super.onNetworkResponse(pEvent) == false)
		{
			switch(pEvent.getEventType())
			{
				case LnNetworkAccessResponseEvent.LN_ACTIVITY_ADD_EVENT:
					Log.d("Dorvalia","LN_ACTIVITY_ADD_EVENT!!!!");
					if (pEvent.getResponseCode()==LnNetworkAccessResponseEvent.LN_OK)
					{
				    	// On success this form is popped and a new HostFragment is moved to. A
				    	// toast reports the outcome either way.
				    	HostFragment fragment = new HostFragment();
				    	popUpFragment();
				    	moveToFragment(fragment,true);
						setToastText("Activity added");
					}
					else
					{
			    		setToastText("Activity can't be added");
					}
					break;
				default:
					break;
			}
			bRet = false;
		}
		return bRet;
	}
}
