/*
 * Lists one user's clock times for one clock activity in pages of MAX_TABLE_ROWS rows, filtered by
 * a start date and an end date. The activity and the user ID arrive as fragment arguments in
 * onCreate. onResume sets the default date range, binds the filter and report buttons and requests
 * the page at the stored offset. Each request through sendNetworkMessage shows a progress dialog.
 * onNetworkResponse hides that dialog and either stores a returned page and redraws the rows, or
 * reloads after a delete. The table keeps only the page last received.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnClockRule;
import com.dorvalia.ezclocking.core.LnClockTime;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;

import java.util.Calendar;

import junit.framework.Assert;

import org.json.JSONObject;

public class ClockFragment extends LnFragment
{
	/**
	 * Rows requested per page. It is also the step used when paging and when stepping back after a
	 * delete.
	 */
	public static int									MAX_TABLE_ROWS = 5;
	
	private Activity									m_pActivity;
	private LnClockActivity								m_pClockActivity;
	/**
	 * ID of the user whose clock times are listed. It selects both the rule shown in the header
	 * and the rows requested.
	 */
	private int											m_iClockUserID;

	private Button										m_pActivityStartDateFilterButton;
	private Button										m_pActivityEndDateFilterButton;

	private Calendar									m_pStartDateCalendar;
	private Calendar									m_pEndDateCalendar;		

	/**
	 * Cache of the last received page. It is created in onAttach and cleared and refilled on each
	 * clock-view response.
	 */
	private LnTable<LnClockTime>						m_pClockTable;
	
	private LinearLayout								m_pClockListLinearLayout;

	public ClockFragment()
	{

	}
	
	
	/**
	 * Rebuilds the list from one page: one row per clock time, followed by a paging control. Each
	 * row shows the clock ID and the time passed through convertDeviceTime and formatted in
	 * 24-hour form.
	 */
	private void updateClockLayoutTable(LinearLayout tableLayout, LnPage<LnClockTime> pPage)
	{
		tableLayout.removeAllViews();
		tableLayout.removeAllViewsInLayout();
		for (int i = 0; i < pPage.getPageSize();i++)
		{
			// The logged-in user, not m_iClockUserID, decides below whether rows can be deleted.
			LnUser user = getSetting().loadLoginUser();
			LnClockTime clock = pPage.getItem(i);
			
			String clockingText = DateFormat.format("yyyy-MM-dd H:mm:ss", convertDeviceTime(clock.getClockTime()).getTime()).toString();
			
			LinearLayout ll = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.layout_clock_view, null, false);
			TextView clockIDTextView = (TextView )ll.findViewById(R.id.clockIDTextView);			
			clockIDTextView.setText(""+clock.getClockID());
			TextView clockTimeTextView = (TextView )ll.findViewById(R.id.clockTimeTextView);
			clockTimeTextView.setText(clockingText);
			
			Button clockDeleteButton = (Button )ll.findViewById(R.id.clockDeleteButton);
			// the button id holds the row index within the page
			clockDeleteButton.setId(i);
			clockDeleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{	
						final View v_inner = v;
						DialogInterface.OnClickListener positiveClockDeleteListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) 
							{
								// The row is looked up by the button's index in the cached page 0.
								// The delete request also carries that page's offset and row limit
								// so the reply can be handled at the same position.
								LnPage<LnClockTime> pPage = m_pClockTable.getPage(0);
								LnClockTime clock=m_pClockTable.getPage(0).getItem(v_inner.getId());
								int iOffset = pPage.getOffset();
								requestClockDel(iOffset, pPage.getMaxRows(), clock.getClockID(), clock.getActivityID());
								return;
							}
						};
						
						DialogInterface.OnClickListener negativeClockDeleteListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) 
							{
								return;
							}
						};
							
						showAlertDialog(getResources().getString(R.string.dialog_clock_delete_title), "",
								false, false,
								positiveClockDeleteListener, negativeClockDeleteListener);
					}
				});
			LnClockRule pRule = m_pClockActivity.getRule(user.getUserID());
			// Deletion is enabled only when the logged-in user's rule has a permission of at most
			// 1; any higher value disables the button.
			if (pRule.getPermission() > 1)
			{
				clockDeleteButton.setEnabled(false);
			}
			else
			{
				clockDeleteButton.setEnabled(true);
			}

			tableLayout.addView(ll);
		}

		// Pages are numbered from 1. Example: offset 5, 5 rows per page and 12 items give page
		// 5/5+1 = 2, and 12/5 = 2 full pages plus one more for the remainder of 2, so the label
		// reads "Page :2/3".
		int iCurrentPage = (pPage.getOffset()/pPage .getMaxRows())+1;
		int iTotalPage = pPage.getTotalSize()/pPage .getMaxRows();
		if (pPage.getTotalSize()%pPage .getMaxRows() != 0)
		{
			iTotalPage++;
		}
		String pageInfoText = "Page :"+iCurrentPage+"/"+iTotalPage;
			
		LinearLayout ctrll = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.layout_page_control, null, false);
		TextView pageInfoTextView = (TextView )ctrll.findViewById(R.id.pageInfoTextView);			
		pageInfoTextView.setText(pageInfoText);
		
		Button previousButton = (Button )ctrll.findViewById(R.id.button_previous);
		// Like the delete buttons, the paging buttons carry data in their view IDs: each holds the
		// offset its click reloads. With offset 5 and 5 rows, previous gets 0 and next gets 10.
		previousButton.setId(pPage.getOffset()-pPage.getMaxRows());
		previousButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					reloadClockTable(v.getId(),MAX_TABLE_ROWS);
					return;
				}								    	   
		 });
		Button nextButton = (Button )ctrll.findViewById(R.id.button_next);
		nextButton.setId(pPage.getOffset()+pPage.getMaxRows());
		nextButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					reloadClockTable(v.getId(),MAX_TABLE_ROWS);
					return;
				}								    	   
		 });
		// Both buttons start disabled and are enabled only when their target offset lies inside
		// the list. With 12 items, next at 10 is enabled because 10 < 12, and previous at 0 is
		// enabled because 0 >= 0. On the first page, previous would be -5 and stays disabled.
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);
		if (pPage.getOffset()+pPage.getMaxRows() < pPage.getTotalSize())
		{
			nextButton.setEnabled(true);
		}
		if (pPage.getOffset()-pPage.getMaxRows() >= 0)
		{	
			previousButton.setEnabled(true);
		}
		
		tableLayout.addView(ctrll);
	}
	
	public void reloadClockTable(int iOffet, int iMaxRows)
	{
		// Requests this activity's clock times for m_iClockUserID between the two filter dates,
		// starting at the given row offset.
		requestClockView(iOffet, iMaxRows , m_pClockActivity.getActivityID(),m_iClockUserID,m_pStartDateCalendar.getTime(), m_pEndDateCalendar.getTime());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		Log.d("Dorvalia","ClockFragment onOptionsItemSelected!!!!");
    	// Handle item selection
	    switch (item.getItemId()) 
	    {
		    case R.id.action_refresh:
		        // Refresh goes back to the first page.
		        reloadClockTable(0, MAX_TABLE_ROWS);
		        break;
	    	default:
	    		break;
	    }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    Bundle arguments = getArguments();
	    // Both the serialized activity and the user ID are required. Without either one the
	    // assertion fails, since every later step reads them.
	    if ((arguments != null) && (arguments.containsKey("LnClockActivityObject")) && (arguments.containsKey("ClockUserID")))
	    {
	    	m_pClockActivity = (LnClockActivity)arguments.getSerializable("LnClockActivityObject");
	    	m_iClockUserID = arguments.getInt("ClockUserID");
	    }
	    else
	    {
	    	Assert.assertEquals(false, true);
	    }
	}

	@Override
	public void onAttach(Activity activity) 
	{
		m_pActivity = activity;
		// A new table is made on each attach, so no page survives a re-attach and onResume then
		// starts from offset 0.
		m_pClockTable = new LnTable<LnClockTime>(MAX_TABLE_ROWS);
		
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_clock, container, false);
		return rootView;
	}

	@Override
	public void onResume() 
	{
		Log.d("Dorvalia","ClockFragment onResume!!!!");
		super.onResume();
		
        Calendar today = Calendar.getInstance();        
        m_pStartDateCalendar = Calendar.getInstance();
        // The default range is the last 30 days up to the end of today. The start is 30 days back
        // at 00:00:00, and Calendar's lenient handling carries a negative day into earlier months.
        // The end is today at 23:59:59.
        m_pStartDateCalendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)-30, 0, 0, 0);
        m_pEndDateCalendar = Calendar.getInstance();  
        m_pEndDateCalendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        m_pActivityStartDateFilterButton = (Button)m_pActivity.findViewById(R.id.activityStartDateFilterButton);
        m_pActivityStartDateFilterButton.setText(DateFormat.format("yyyy-MM-dd", m_pStartDateCalendar.getTime()));
        m_pActivityStartDateFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dpd = new DatePickerDialog(m_pActivity, new DatePickerDialog.OnDateSetListener() {
				    @Override
				    public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
				        if (view.isShown()) 
				        {
				        	// The old date is saved first so that, if the new start is not
				        	// strictly before the end, the alert's OK button can restore it. A
				        	// valid choice reloads from the first page. Calendar.set with three
				        	// fields keeps the earlier time of day, 00:00:00 here.
				        	final int iYear = m_pStartDateCalendar.get(Calendar.YEAR);
				        	final int iMonthOfYear = m_pStartDateCalendar.get(Calendar.MONTH);
				        	final int iDayOfMonth = m_pStartDateCalendar.get(Calendar.DAY_OF_MONTH);
				        	m_pStartDateCalendar.set(year, monthOfYear, dayOfMonth);
        					m_pActivityStartDateFilterButton.setText(DateFormat.format("yyyy-MM-dd", m_pStartDateCalendar.getTime()));
        					if (m_pStartDateCalendar.before(m_pEndDateCalendar)== true)
        					{
                        		reloadClockTable(0, MAX_TABLE_ROWS);
        					}
        					else
        					{
					        	DialogInterface.OnClickListener positiveEventListener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) 
									{	
					        			m_pStartDateCalendar.set(iYear, iMonthOfYear, iDayOfMonth);
        	        					m_pActivityStartDateFilterButton.setText(DateFormat.format("yyyy-MM-dd", m_pStartDateCalendar.getTime()));
       									return;
									}
								};
								
								showAlertDialog(getResources().getString(R.string.dialog_invalid_input_title), "",
										false, false,
										positiveEventListener, null);
        					}
			        		Log.d("Dorvalia","m_pActivityStartDateFilterButton Clicked!!!!");    							        			        			
				        }
				    }
				}, m_pStartDateCalendar.get(Calendar.YEAR), m_pStartDateCalendar.get(Calendar.MONTH), m_pStartDateCalendar.get(Calendar.DAY_OF_MONTH));
				dpd.show();
				return;
			}
		});
        m_pActivityEndDateFilterButton = (Button)m_pActivity.findViewById(R.id.activityEndDateFilterButton);
        m_pActivityEndDateFilterButton.setText(DateFormat.format("yyyy-MM-dd", m_pEndDateCalendar.getTime()));
        m_pActivityEndDateFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				DatePickerDialog dpd = new DatePickerDialog(m_pActivity, new DatePickerDialog.OnDateSetListener() {
				    @Override
				    public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
				        if (view.isShown()) 
				        {
				        	// Mirrors the start-date picker. The previous end date is restored on
				        	// OK if the new end is not after the start; otherwise the list reloads
				        	// from the first page. The end keeps its 23:59:59 time of day.
				        	final int iYear = m_pEndDateCalendar.get(Calendar.YEAR);
				        	final int iMonthOfYear = m_pEndDateCalendar.get(Calendar.MONTH);
				        	final int iDayOfMonth = m_pEndDateCalendar.get(Calendar.DAY_OF_MONTH);
        					m_pEndDateCalendar.set(year, monthOfYear, dayOfMonth);
        					m_pActivityEndDateFilterButton.setText(DateFormat.format("yyyy-MM-dd", m_pEndDateCalendar.getTime()));
        					if (m_pStartDateCalendar.before(m_pEndDateCalendar)== true)
        					{
                        		reloadClockTable(0, MAX_TABLE_ROWS);
        					}
        					else
        					{
					        	DialogInterface.OnClickListener positiveEventListener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) 
									{	
					        			m_pEndDateCalendar.set(iYear, iMonthOfYear, iDayOfMonth);
        	        					m_pActivityEndDateFilterButton.setText(DateFormat.format("yyyy-MM-dd", m_pEndDateCalendar.getTime()));
       									return;
									}
								};
								
								showAlertDialog(getResources().getString(R.string.dialog_invalid_input_title), "",
										false, false,
										positiveEventListener, null);
        					}
			        		Log.d("Dorvalia","m_pActivityEndDateFilterButton Clicked!!!!");    							        			        			
						}
				    }
				}, m_pEndDateCalendar.get(Calendar.YEAR), m_pEndDateCalendar.get(Calendar.MONTH), m_pEndDateCalendar.get(Calendar.DAY_OF_MONTH));
				dpd.show();
			}
		});
		
		Button reportButton = (Button)m_pActivity.findViewById(R.id.reportButton);
		reportButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
			public void onClick(View v) {
		    	// The activity and user are passed under the same keys this fragment reads in
		    	// onCreate, together with both filter Calendars.
		    	ReportFragment fragment = new ReportFragment();
		    	Bundle args = new Bundle();
		    	args.putSerializable("LnClockActivityObject", m_pClockActivity);
		    	args.putInt("ClockUserID", m_iClockUserID);
		    	args.putSerializable("CalenderStartDateObject", m_pStartDateCalendar);
		    	args.putSerializable("CalenderEndDateObject", m_pEndDateCalendar);
		    	fragment.setArguments(args);
		    	moveToFragment(fragment,true);
        	}
		});
		
		// The header shows the user named by the rule for m_iClockUserID, and a missing rule fails
		// the assertion.
		LnClockRule rule = m_pClockActivity.getRule(m_iClockUserID);
		if (rule == null)
		{
			Assert.assertTrue("Can't find the rule from the clock id", false);
		}
		LnUser ruleUser = rule.getRuleUser();
    	TextView usernameTextView = (TextView)m_pActivity.findViewById(R.id.usernameTextView);
    	usernameTextView.setText(ruleUser.getUserName());
    	TextView emailTextView = (TextView)m_pActivity.findViewById(R.id.emailTextView);
    	emailTextView.setText(ruleUser.getEmail());        
	    
		m_pClockListLinearLayout = (LinearLayout)m_pActivity.findViewById(R.id.clockListLinearLayout);
		// Resuming keeps the current page when one is cached; otherwise it starts at offset 0.
		int iSyncOffset = 0;
		if (m_pClockTable.getTotalPage() > 0)
		{
			iSyncOffset = m_pClockTable.getPage(0).getOffset();
		}
		reloadClockTable(iSyncOffset,MAX_TABLE_ROWS);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		Log.d("Dorvalia","ClockFragment onPause!!!!");
	}

	@Override
	public void onDestroy() 
	{
		Log.d("Dorvalia","ClockFragment onDestroy!!!!");
		super.onDestroy();
	}
	
	@Override
	public void sendNetworkMessage(int iEventType, Object pArg0, Object pArg1, Object pArg2,boolean bSync)
	{
    	// Each request sent through this fragment opens the progress dialog that onNetworkResponse
    	// closes.
    	showProgressDialog();
    	super.sendNetworkMessage(iEventType, pArg0, pArg1, pArg2,bSync);
	}

	@Override
	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent)
	{
		boolean bRet = false;

    	// The dialog is hidden for every response, including failed ones and those passed on to
    	// LnFragment.
    	hideProgressDialog();
		switch(pEvent.getEventType())
		{
            case LnNetworkAccessResponseEvent.LN_CLOCK_DEL_EVENT:
				if (pEvent.getResponseCode()==LnNetworkAccessResponseEvent.LN_OK)
				{
					setToastText("clock view deleted");
	            	
					// Example: a page at offset 10 whose only row was deleted reloads from offset
					// 5, and at offset 0 the clamp keeps it at 0. A page with more rows reloads at
					// the same offset.
					int iOffset = m_pClockTable.getPage(0).getOffset();
					int iTotalSize = m_pClockTable.getPage(0).getPageSize();
					// step back one page when the last row of the page was deleted
					if (iTotalSize-1 <= 0)
					{
						iOffset = iOffset - MAX_TABLE_ROWS;
						if (iOffset < 0)
						{
							iOffset = 0;
						}
					}
					reloadClockTable(iOffset,MAX_TABLE_ROWS);
	            	bRet = true;
				}
            	break;            
            case LnNetworkAccessResponseEvent.LN_CLOCK_VIEW_EVENT:
				if (pEvent.getResponseCode()==LnNetworkAccessResponseEvent.LN_OK)
				{
					JSONObject jsonObject = (JSONObject)pEvent.getArg1();
					LnPage<LnClockTime> page = parseClockView(jsonObject);
					
					// The table is reset to this single page, so its page 0 offset is what
					// onResume and the delete handler read.
					m_pClockTable.clear();
					m_pClockTable.setPageMaxRows(MAX_TABLE_ROWS);
					m_pClockTable.setTotalItemSize(page.getTotalSize());
					m_pClockTable.addPage(page);
					updateClockLayoutTable(m_pClockListLinearLayout,page);
					
	            	bRet = true;
				}
            	break;            
            default:
            	break;
		}
		
		// Failed responses and other event types go to LnFragment, and its result is returned.
		if (bRet == false)
		{
			bRet = super.onNetworkResponse(pEvent);
		}
		return bRet;
	}
}
