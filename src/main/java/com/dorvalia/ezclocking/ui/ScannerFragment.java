/*
 * Scans QR codes from the camera preview to clock users into the activity passed in the fragment
 * arguments. The camera opens in surfaceCreated, or in onResume when a surface holder was kept,
 * and closeCamera runs on every pause. The decoder thread delivers results to onDecoderResponse,
 * which decrypts and splits the payload, checks its expiry and sends a clock-add request.
 * onNetworkResponse then reports the result, logs in again on an invalid session and resends the
 * clock-in after login. Two fields are shared between these paths: the pending user id and the
 * timestamp that spaces out scans.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.zxing.Result;
import com.dorvalia.camera.CameraManager;
import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnPreference;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;
import com.dorvalia.qrdecoder.LnDecoderListener;
import com.dorvalia.qrdecoder.LnDecoderResponseEvent;
import com.dorvalia.qrdecoder.LnDecoderThread;
import com.dorvalia.security.MCrypt;

import java.util.Calendar;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerFragment extends LnFragment implements LnDecoderListener, SurfaceHolder.Callback {

	public static int MAX_TABLE_ROWS = 5;
	/**
	 * Minimum gap in milliseconds before another decoded code is handled, measured from onResume
	 * or from the last scan that decrypted and split correctly.
	 */
	public static int DEFAULT_RECLOCK_IN_ELASPED_TIME = 3000; // ms

	private Activity m_pActivity;
	private SurfaceHolder m_pSurfaceHolder;
	private CameraManager m_pCameraManager;
	private LnDecoderThread m_pDecoderThread;
	/**
	 * Start of the current scan gap; set in onResume and after each scan that parses, but not
	 * after one that throws.
	 */
	private long m_lReClockInElapsedStartTime;
	/**
	 * User id of the clock-in in progress; 0 means none, so a login response sends no clock-in.
	 */
	private int m_iClockUserID;
	private ImageButton m_pCamSwitchButton;
	private LnClockActivity m_pClockActivity;
	private WebView m_pWebView;
	
	
	
	/**
	 * Enables JavaScript, storage and file access, loads the page and attaches the chrome client
	 * for console logging and geolocation prompts; unlike WebAppFragment, no WebViewClient or
	 * JavaScript interface is added here.
	 */
	public void initWebView(WebView pWebView, String url)
	{
		pWebView.getSettings().setJavaScriptEnabled(true);
		pWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		pWebView.getSettings().setDomStorageEnabled(true);
		pWebView.getSettings().setAllowFileAccess(true);
		pWebView.getSettings().setGeolocationEnabled(true);
		pWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		pWebView.setVerticalScrollBarEnabled(true);
		pWebView.loadUrl(url);
		pWebView.requestFocus();
		pWebView.setFocusableInTouchMode(true);
		pWebView.setWebChromeClient(new WebAppChromeClient());
	}
	
	/**
	 * Toggles the saved camera index and persists it: 1 becomes 0 and any other value becomes 1 (0
	 * → 1, 2 → 1).
	 */
	public void switchCamera(LnPreference preference)
	{		
		if(preference.getCameraIdx()==1)
			preference.setCameraIdx(0);
		else
			preference.setCameraIdx(1);		
		getSetting().savePreferrence(preference);
	}
	
	/**
	 * Any failure while creating the manager, opening the driver or starting the preview shows an
	 * alert whose button pops this fragment. The holder is stored even then, so the switch button
	 * and onResume can retry with it.
	 */
	public void openCamera(SurfaceHolder surfaceHolder)
	{
		try {		
			m_pCameraManager = new CameraManager(m_pActivity);			
			LnPreference preference = getSetting().loadPreferrence();
			// Only one toggle is tried; if the other index is also missing, openDriver can throw
			// and the error alert appears.
			if(m_pCameraManager.hasCameraDevice(preference.getCameraIdx())==false)							
				switchCamera(preference);					
			m_pCameraManager.openDriver(surfaceHolder, preference.getCameraIdx());			
			m_pCameraManager.startPreview();			
			// The decoder thread is built on the manager only after the preview has started.
			m_pDecoderThread = new LnDecoderThread(m_pCameraManager);
			m_pDecoderThread.registerDecoderListener(this);
			m_pDecoderThread.start();					
		} catch (Exception e) {		
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					popUpFragment();
				}
			};						
			showAlertDialog(getResources().getString(R.string.dialog_open_camera_error_title), "", false, false, positiveListener, null);			
		}				
		m_pSurfaceHolder = surfaceHolder;	
	}
	
	/**
	 * Stops the decoder before releasing the camera and nulls both fields, so a second call only
	 * logs.
	 */
	public void closeCamera()
	{
		if(m_pDecoderThread!=null)
		{
			// ask the decoder thread to stop and wait for it
			m_pDecoderThread.sendMessage(1, null, null, true);
			// Blocks the calling thread, polling every 100 ms, so the decoder has ended before
			// stopPreview and closeDriver run.
			while(m_pDecoderThread.isAlive())
			{
				try {
					Thread.sleep(100);
				} catch (Exception e) {
		    		Assert.assertEquals(false, true);
				}				
			}
		}
		 
		
		m_pDecoderThread = null;
		Log.d("Dorvalia", "Scanner Decoder Thread Destroyed!!!!");		
		if(m_pCameraManager!=null)
		{
			m_pCameraManager.stopPreview();		
			m_pCameraManager.closeDriver();		
			m_pCameraManager = null;	
		}							
	}
	
	/**
	 * The LnClockActivityObject argument is required; its activity ID goes into every clock-add
	 * request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null && args.containsKey("LnClockActivityObject")) {
			m_pClockActivity = (LnClockActivity) args.getSerializable("LnClockActivityObject");           
		}				
		else
    		Assert.assertEquals(false, true);		
	}
	
    @Override
    public void onAttach(Activity activity) {    
    	m_pActivity = activity;
        super.onAttach(activity);        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_scanner, container, false);        
        return rootView;
    }
    
    @Override
    public void onResume() {
    	Log.d("Dorvalia", "Scanner onResume!!!!");
        super.onResume();                
        // The button is looked up again on each resume. Its listener closes the camera, toggles
        // the index and reopens on the same holder, and does nothing once surfaceDestroyed has
        // cleared the holder.
        m_pCamSwitchButton = (ImageButton)m_pActivity.findViewById(R.id.camera_switch_button);        
        m_pCamSwitchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 if(m_pSurfaceHolder!=null)
				 {
				 	closeCamera();
					LnPreference preference = getSetting().loadPreferrence();
					switchCamera(preference);
			     	openCamera(m_pSurfaceHolder);
				 }				 			 
			}
        });
        SurfaceView surfaceView = (SurfaceView)m_pActivity.findViewById(R.id.preview_view);     
        // With no holder, registering the callback defers opening to surfaceCreated; a kept holder
        // means the surface survived the pause, so the camera reopens at once.
        if(m_pSurfaceHolder==null)
        {
        	SurfaceHolder surfaceHolder = surfaceView.getHolder();        	
        	surfaceHolder.addCallback(this);
        }
        else
        {        	
			openCamera(m_pSurfaceHolder);			
       	 	// The switch button is shown only when the device has more than one camera.
       	 	if(m_pCameraManager!=null)
			{
				if(m_pCameraManager.getNumberOfCameras()>1)
					m_pCamSwitchButton.setVisibility(View.VISIBLE);
			}	
				
        }        
        
        // Restarting the gap means codes decoded in the first 3000 ms after a resume are ignored.
        m_lReClockInElapsedStartTime = System.currentTimeMillis();                
		LnUser user = getSetting().loadLoginUser();
		// no clock-in waits for this login
		m_iClockUserID = 0;
		if(user!=null)
			requestLogin(user.getEmail(), user.getPassword());
				
    	String url = "file:///android_asset/scanner/index.html";	
    	// An existing WebView keeps its current page; a different WebView from the layout is
    	// initialised with that URL.
    	if(m_pWebView!=null)
    		url = m_pWebView.getUrl().toString(); 
        WebView webView = (WebView)m_pActivity.findViewById(R.id.webView);             
        if(webView!=m_pWebView)
        {
        	m_pWebView = webView;
        	initWebView(webView, url);
        }        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Log.d("Dorvalia", "Scanner onPause!!!!");        
		// Only the camera is released here; the surface holder stays set until surfaceDestroyed.
		closeCamera();       
    }
    
    @Override
    public void onDestroy() {
    	Log.d("Dorvalia", "Scanner onDestroy!!!!");
		super.onDestroy();				
    }
    
	/**
	 * Only decode events carrying a zxing Result are handled, and they are dropped while an alert
	 * is showing or inside the scan gap.
	 */
	@Override
	public void onDecoderResponse(LnDecoderResponseEvent pEvent) 
	{		
		boolean hasError;
		switch(pEvent.getEventType())
		{
			case LnDecoderResponseEvent.LN_DECODE_EVENT:
				if(pEvent.getArg0()!=null && (pEvent.getArg0() instanceof Result)	) 
				{
					
					Result rawResult = (Result) pEvent.getArg0();
					if(isShowingAlertDialog()==false)
					{					
						String clock_tag="", clock_uid="", clock_expiry_datetime="";
						
						long elaspedtime = System.currentTimeMillis() - m_lReClockInElapsedStartTime;
						
						// Example: gap started at 10000 ms, decode at 12500 gives 2500, which is
						// ignored; a decode at 13200 gives 3200 and is handled.
						if(elaspedtime > DEFAULT_RECLOCK_IN_ELASPED_TIME)
						{
						    m_iClockUserID =  0;
							
							MCrypt mcrypt = new MCrypt();
							try {								 
								hasError = true;														
								// decrypted payload: L2=1:UID=<user id>:exp=<expiry millis>, as ClientFragment
								// writes it
								String decodedvalue = new String(mcrypt.decrypt(rawResult.getText()));
								// Example: "L2=1:UID=42:exp=5000" gives tag "1", uid "42" and
								// expiry 5000. Fewer than three ':' tokens or a token without '='
								// throws an index error, which the catch below turns into the
								// invalid-code alert. The tag itself is never checked.
								String []token = decodedvalue.split(":");
								String []token1 = token[0].split("=");
								clock_tag = token1[1];
								token1 = token[1].split("=");
								clock_uid = token1[1];
								token1 = token[2].split("=");
								clock_expiry_datetime = token1[1];
								
								Log.d("Dorvalia", "Scanner tag ->"+clock_tag+
										" uid="+clock_uid+
										" exp="+clock_expiry_datetime);	
																	
								// Cleared before parseInt and parseLong, so a non-numeric uid or
								// expiry still jumps to the catch.
								hasError = false;																					
								 m_iClockUserID =  Integer.parseInt(clock_uid);
								Calendar expiryCalendar = Calendar.getInstance();
								Calendar currCalendar = Calendar.getInstance();
								expiryCalendar.setTimeInMillis(Long.parseLong(clock_expiry_datetime));
								Log.d("Dorvalia", "expiry = " + expiryCalendar.getTime());									
								// an expired code clocks no one in
								if(expiryCalendar.before(currCalendar))
								{
									m_iClockUserID = 0;
									hasError = true;
									showAlertDialog(getResources().getString(R.string.dialog_qrcode_expired_title), "", true, true, null, null);
								}
								if(hasError==false)
									requestClockAdd( m_iClockUserID, m_pClockActivity.getActivityID());
									
								// Runs for expired codes too, so a rescan of the same expired code
								// waits a full gap.
								m_lReClockInElapsedStartTime = System.currentTimeMillis();
								
							}
							catch(Exception e)
							{
								// The listener does nothing, so the alert just closes.
								DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								};
								showAlertDialog(getResources().getString(R.string.dialog_invalid_qrcode_title), "", true, true, positiveListener, null);
							}
						}
					}
				}
			break;
			
			default:
			break;
		}	
	}		
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {	
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("Dorvalia", "Scanner surfaceCreated!!!!");
		Assert.assertEquals(m_pSurfaceHolder==null, true);
		Assert.assertEquals(m_pCameraManager==null, true);
		Assert.assertEquals(holder!=null, true);
		openCamera(holder);
		if(m_pCameraManager!=null)
		{
			if(m_pCameraManager.getNumberOfCameras()>1)
				m_pCamSwitchButton.setVisibility(View.VISIBLE);	
		}	
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		holder.removeCallback(this);
		m_pSurfaceHolder = null;		
		Log.d("Dorvalia", "Scanner surfaceDestroyed!!!!");	
	}
	
	
	/**
	 * Each request shows the progress dialog; onNetworkResponse hides it for every response type.
	 */
	@Override
	public void sendNetworkMessage(int iEventType, Object pArg0, Object pArg1, Object pArg2, boolean bSync)
	{
		showProgressDialog();
		super.sendNetworkMessage(iEventType, pArg0, pArg1, pArg2, bSync);
	}
	
	/**
	 * Returns true when the response was handled here; anything else goes to the superclass.
	 */
	@Override
	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent)
	{
		boolean retVal=false;		
		hideProgressDialog();		
		switch(pEvent.getEventType())
		{
			// after a successful login, send again the clock-in that was answered 104
			case LnNetworkAccessResponseEvent.LN_LOGIN_EVENT:						
				switch(pEvent.getResponseCode())
				{
					case LnNetworkAccessResponseEvent.LN_OK:
						// Resends the clock-in kept in m_iClockUserID, which is the case after an
						// invalid-session re-login; the login from onResume finds it at 0.
						if(m_iClockUserID!=0)
							requestClockAdd(m_iClockUserID, m_pClockActivity.getActivityID());
						retVal = true;
					break;
					
					default:						
					break;	
				}
				break;
				
			// clock-in result
			case LnNetworkAccessResponseEvent.LN_CLOCK_ADD_EVENT:						
				switch(pEvent.getResponseCode())
				{
					case LnNetworkAccessResponseEvent.LN_OK:						
						JSONObject jsonObject = (JSONObject)pEvent.getArg1();
						// Shown as the name when the response has no "username" key.
						String clock_username = "user";					
						try {
							clock_username = jsonObject.getString("username");
						} catch (JSONException e) {
						}		
						retVal = true;						
						showAlertDialog(getResources().getString(R.string.dialog_clock_add_title), clock_username, true, true, null, null);	
						break;
					
					case LnNetworkAccessResponseEvent.LN_UNREGISTERED_USER_ERROR:
						setToastText("Unregistered user error!!!");
						retVal = true;						
					break;
						
					case LnNetworkAccessResponseEvent.LN_INVALID_USER_ID:
						setToastText("Invalid User ID!!!");
						retVal = true;						
					break;	
					
					case LnNetworkAccessResponseEvent.LN_INVALID_SESSION:
						// Without a saved user, retVal stays false and the superclass handles the
						// error.
						LnUser user = getSetting().loadLoginUser();
						if(user!=null)
						{
							requestLogin(user.getEmail(), user.getPassword());	
							retVal = true;										
						}
					break;
					
					default:
						break;					
				}
				break;	
				
			default:
				break;
		}//eof case		
		if(retVal==false)
			retVal = super.onNetworkResponse(pEvent);		
		return retVal;
	}
	

}
