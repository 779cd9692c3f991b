/*
 * Shows a calendar report of one clock user's clock times for a clock activity and date range, all
 * taken from the fragment arguments. Each resume or refresh clears the table and requests pages of
 * MAX_TABLE_ROWS entries one after another. Each LN_CLOCK_VIEW_EVENT reply adds a page and asks
 * for the next until the total size is reached. updateReportView then groups the times into one
 * frame per calendar day, as JSON, and posts them to the server's calendar page in the WebView.
 * The export button draws the rendered page into a bitmap, stores it in the media store and offers
 * it through a share chooser.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnClockTime;
import com.dorvalia.ezclocking.core.LnSetting;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;

import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends LnFragment{
	/**
	 * Rows asked for in each clock-view request, and the page size given to m_pClockTable.
	 */
	static public int MAX_TABLE_ROWS =5;
	private WebView m_pReportView;
	private Activity m_pActivity;

	private int m_iClockUserID;
	private Calendar m_pStartDateCalendar;
	private Calendar m_pEndDateCalendar;
	private LnClockActivity m_pClockActivity;
	/**
	 * Pages gathered across the chain of requests. It is created in onAttach and cleared before
	 * every full reload.
	 */
	private LnTable<LnClockTime> m_pClockTable;
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("Dorvalia", "ClockFragment onOptionsItemSelected!!!!");
	    switch (item.getItemId()) {	        
	        case R.id.action_refresh:{
	        	// Clearing first keeps a refresh from adding the same pages twice. The reload then
	        	// follows the same reply chain as onResume.
	        	m_pClockTable.clear();
	    		reloadClockTable(0,MAX_TABLE_ROWS);
	    		showProgressDialog();
	        }break;
	        default:break;
	    }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Requests one page starting at offset. It needs the activity, user and calendars set in
	 * onCreate.
	 */
	public void reloadClockTable(int offset, int maxrows){
		requestClockView(offset, maxrows, m_pClockActivity.getActivityID(), m_iClockUserID, 
				m_pStartDateCalendar.getTime(), m_pEndDateCalendar.getTime());
	}
	
	/**
	 * Appends one object with this id, empty text, and start and end times formatted as yyyy-MM-dd
	 * H:mm:ss, a 24-hour clock whose hour has no leading zero.
	 */
	public void addTimeFrame(JSONArray jsonArr, int id, Date startDate, Date endDate)
	{
		JSONObject schedule = new JSONObject();   
		try {
			schedule.put("id", id);
			schedule.put("text", "");	
			String clockingText = DateFormat.format("yyyy-MM-dd H:mm:ss", startDate.getTime()).toString();     
			schedule.put("start_date", clockingText);
			
			clockingText = DateFormat.format("yyyy-MM-dd H:mm:ss", endDate.getTime()).toString();
			schedule.put("end_date", clockingText);
			jsonArr.put(schedule); 
		} catch (JSONException e) {
           // A JSON failure ends in an assertion error, and no frame is appended.
           Assert.assertTrue("Invalid Json!!!", false);
		}
	}
	
	public void sendMail(Bitmap bitmapImage) {
		// insertImage returns the stored image's URI as a string, or null when it cannot store it.
		String pathofBmp = MediaStore.Images.Media.insertImage(m_pActivity.getContentResolver(),
				bitmapImage, "ezclockingclient.bmp", null);
			// the media store gives no path when it can't keep the image
			if(pathofBmp == null){
				setToastText("Can't export the image!!!!");
				return;
			}
			Uri bmpUri = Uri.parse(pathofBmp);
			Intent exportIntent = new Intent(android.content.Intent.ACTION_SEND);
			exportIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "EZClocking ID");
			exportIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Your EZClocking QRCode ID is attached");
			exportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			exportIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
			exportIntent.setType("image/png");
	        try {
	        	// The chooser lists every app that accepts ACTION_SEND. A missing handler or any
	        	// other failure becomes a toast.
	        	startActivity(Intent.createChooser(exportIntent, "Export QRCode..."));
	        } 
	        catch (android.content.ActivityNotFoundException ex) 
	        {
	           setToastText("There are no email clients installed!!!!");			
	        } catch (Exception ex) {
	        	setToastText("Can't export the image!!!!");
	        }
	}

	public void exportReport(){
		// capturePicture records the WebView's whole content, not only the part on screen.
		Picture picture = m_pReportView.capturePicture();
		Log.d("Dorvalia", "ReportFragment Export [" + picture.getWidth() + "," + picture.getHeight() + "]");
		// nothing is drawn yet, and an empty bitmap can't be made
		if(picture.getWidth() <= 0 || picture.getHeight() <= 0){
			setToastText("Can't export the image!!!!");
			return;
		}
        // ARGB_8888 uses 4 bytes per pixel, so a 1000 by 5000 picture needs 20,000,000 bytes.
        Bitmap b = Bitmap.createBitmap( picture.getWidth(),picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas( b );
        picture.draw(c);
        sendMail(b);
	}
	
	public void updateReportView(){
		JSONObject jsonPost = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		Date clockingStartTime = null;
		Date clockingEndTime = null;
		int id = 0;
		// Pages and the items inside them are walked from the highest index down to 0.
		for(int i =  m_pClockTable.getTotalPage()-1; i >= 0 ; --i){
			LnPage<LnClockTime> page=m_pClockTable.getPage(i);
			for(int j=page.getPageSize()-1; j >= 0; --j){
				LnClockTime clocktime = page.getItem(j);
				Date clockingTime = convertDeviceTime(clocktime.getClockTime());
				// The first time seen opens the first frame.
				if(clockingStartTime == null){
					clockingStartTime = clockingTime;
				}else{
					boolean bAddFrame = false;
					// A frame is one calendar day, compared by day of month, month and year. For
					// example, 8:00, 12:00 and 17:00 on one day, then 9:00 on the next, give frame
					// 0 from 8:00 to 17:00, and a new frame opens at 9:00.
					if(clockingTime.getDate()!=clockingStartTime.getDate() || clockingTime.getMonth()!=clockingStartTime.getMonth()
							|| clockingTime.getYear()!=clockingStartTime.getYear())
					{
						bAddFrame = true;					
					}
					if(bAddFrame)
					{
						// A day with a single time gets a frame whose end equals its start.
						if(clockingEndTime == null){
							clockingEndTime = clockingStartTime;
						}
						addTimeFrame(jsonArr, id, clockingStartTime, clockingEndTime);	       
						id++;
						clockingStartTime = clockingTime;
						clockingEndTime = null;
					}
					else
					{
						clockingEndTime = clockingTime;
					}
				}	
			}
		}
		//If we got left over start time, we can just super impose the start time
		if(clockingEndTime == null && clockingStartTime != null)
		{
			// Flushes the last open frame. With no times at all, both values stay null, so the
			// posted schedule is empty.
			addTimeFrame(jsonArr, id, clockingStartTime, clockingStartTime);
		}else if(clockingEndTime != null && clockingStartTime != null)
		{
			addTimeFrame(jsonArr, id, clockingStartTime, clockingEndTime);	
		}
	
		try {
			jsonPost.put("schedule", jsonArr);
			// The range start goes as milliseconds since the epoch.
			jsonPost.put("startdate", m_pStartDateCalendar.getTime().getTime());   
		} catch (JSONException e) {
           Assert.assertTrue("Invalid Json!!!", false);
		}
		// The whole payload is posted as one jsonObj field, encoded as UTF-8 bytes.
		String jsonText ="jsonObj="+jsonPost.toString();
		String url = LnSetting.REMOTE_SERVER_URL + "calendar_view.htm";
		// postUrl sends a POST. The progress dialog shown before loading is hidden by the chrome
		// client once progress reaches 100.
		m_pReportView.postUrl(url,EncodingUtils.getBytes(jsonText, "UTF-8"));
		m_pReportView.requestFocus();
	}

	@Override
	public void onAttach(Activity activity) {
		m_pActivity = activity;
		// The table is created once per attach, with MAX_TABLE_ROWS rows per page.
		m_pClockTable = new LnTable<LnClockTime>(MAX_TABLE_ROWS);
		super.onAttach(activity);
		
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		// Both keys are required, and their absence fails the assertion below. The two calendars
		// are read without such a check.
		if(args != null &&
				args.containsKey("LnClockActivityObject") &&
				args.containsKey("ClockUserID")){
			m_pClockActivity = (LnClockActivity) args.getSerializable("LnClockActivityObject");
			m_iClockUserID = args.getInt("ClockUserID");	
			m_pStartDateCalendar = (Calendar) args.getSerializable("CalenderStartDateObject");
			m_pEndDateCalendar =  (Calendar) args.getSerializable("CalenderEndDateObject");
		}else{
			Assert.assertEquals(false,true);
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        						Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    View rootView = inflater.inflate(R.layout.fragment_report,
	            container, false);
	    return rootView;
	}
	
	@Override
	public void onResume(){
		Log.d("Dorvalia", "ReportFragment onResume!!!!");
		super.onResume();
		
		//Set the web view up
		m_pReportView = (WebView) m_pActivity.findViewById(R.id.reportWebView);
		// JavaScript is enabled and may open windows, so the posted calendar page can run its
		// scripts.
		m_pReportView.getSettings().setJavaScriptEnabled(true);
		m_pReportView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		m_pReportView.setVerticalScrollBarEnabled(true);
		Button exportClockTableButton = (Button) m_pActivity.findViewById(R.id.exportClockTableButton);
		exportClockTableButton.setOnClickListener (new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {	
	        	  exportReport();
	          }
	    });
		m_pReportView.setWebChromeClient(new WebChromeClient() {
			   public void onProgressChanged(WebView view, int progress){
				   // The dialog stays up through all page requests and is hidden only when the
				   // report page finishes loading.
				   if(progress == 100){
					   hideProgressDialog();
				   }
			   }
		});
		m_pReportView.setWebViewClient(new WebViewClient() { 
			   public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			        Log.d("Dorvalia", "ReportFragment shouldOverrideUrlLoading!!!!");
			        if ( url != null && url.startsWith("http://")) {
			        	m_pActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			        	return true; 
			        } else { 
			        	return false; 
			        }
			   } 
		}); 
		
        // Each resume rebuilds the report from offset 0.
        m_pClockTable.clear();
 		reloadClockTable(0,MAX_TABLE_ROWS);
 		showProgressDialog();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("Dorvalia", "ReportFragment onPause!!!!");
		
	}

	@Override
	public void onDestroy(){
	    Log.d("Dorvalia", "ReportFragment onDestroy!!!!");
		super.onDestroy();
	}

	public void sendNetworkMessage(int iEventType, 
			    Object pArg0,
			    Object pArg1, 
			    Object pArg2, boolean bSync){	
		// Unlike the other fragments, no dialog is shown here. onResume and refresh show one for
		// the whole chain of requests.
		super.sendNetworkMessage(iEventType, pArg0,pArg1,pArg2,bSync);
	}

	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent){
		Log.d("Dorvalia", "MainFragment onNetworkResponse!!!!");
		boolean  retVal = false;
		switch(pEvent.getEventType()){
			case LnNetworkAccessResponseEvent.LN_CLOCK_VIEW_EVENT:{
				//Parse the results
				if(pEvent.getResponseCode()==LnNetworkAccessResponseEvent.LN_OK){
					// For this event, getArg1 carries the reply as a JSONObject.
					JSONObject jsonObject = (JSONObject)pEvent.getArg1();
					LnPage<LnClockTime> page  = parseClockView(jsonObject);
					m_pClockTable.setPageMaxRows(MAX_TABLE_ROWS);
					m_pClockTable.setTotalItemSize(page.getTotalSize());
					m_pClockTable.addPage(page);
					// With a total of 12 and MAX_TABLE_ROWS 5, requests go to offsets 0, 5 and 10.
					// After the third page, nextIdx is 15, which is not below 12, so the report is
					// drawn.
					int  nextIdx = page.getOffset() + page.getMaxRows();
					if(nextIdx < page.getTotalSize()){
						reloadClockTable(nextIdx,MAX_TABLE_ROWS);
					}else{
						updateReportView();
					}
					retVal = true;
				}
			}break;			
		}
		
		// Other events, and failed clock-view replies, go to LnFragment.
		if(retVal==false){
			retVal = super.onNetworkResponse(pEvent);
		}
		return retVal;
	}	
	
}
