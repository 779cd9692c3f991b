/*
 * Base fragment that every screen extends to share dialogs, toasts, fragment navigation, time-zone
 * shifts and the building and parsing of requests to the clocking server. onAttach creates the
 * settings object and the progress and alert dialogs. onResume starts a new network thread with
 * this fragment as its listener, and onPause asks that thread to stop and blocks until it has
 * ended, so requests can only be sent after the first onResume. Each request method fills GET and
 * POST name/value lists, appends platform and app version, and passes them with an endpoint URL to
 * sendNetworkMessage. Replies return through onNetworkResponse, and the parse methods turn reply
 * JSON into LnUser or LnPage objects.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnClockRule;
import com.dorvalia.ezclocking.core.LnClockTime;
import com.dorvalia.ezclocking.core.LnSetting;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessListener;
import com.dorvalia.ezclocking.network.LnNetworkAccessRequestEvent;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;
import com.dorvalia.ezclocking.network.LnNetworkAccessThread;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the network listener for its own thread. onNetworkResponse returns true when it handled
 * an event here, so an overriding method can tell whether a shared case was already dealt with.
 */
public abstract class LnFragment extends Fragment implements LnNetworkAccessListener{
	
	/**
	 * Inclusive bounds for isValidInputTextLength: a text of 1 to 128 characters passes.
	 */
	public static int MIN_INPUT_TEXT_LENGTH = 1;
	public static int MAX_INPUT_TEXT_LENGTH = 128;
	
	private LnSetting m_pSetting;
	/**
	 * Host activity saved in onAttach; the dialogs, toasts, intents and fragment manager are all
	 * built from it.
	 */
	private Activity m_pActivity;
	private Dialog m_pBannerDialog;
	private Handler  m_pUIHandler;
	/**
	 * Replaced with a new thread on every onResume and stopped in onPause.
	 */
	private LnNetworkAccessThread m_pNetworkAccessThread;
	
	/**
	 * Created once in onAttach, so the show, hide and isShowing methods need the fragment to be
	 * attached first.
	 */
	private ProgressDialog m_pProgressDialog;
	/**
	 * Replaced by a new dialog on each showAlertDialog; the one made in onAttach only lets
	 * hideAlertDialog and isShowingAlertDialog work before any alert has been shown.
	 */
	private AlertDialog m_pAlertDialog;
	/**
	 * Keeps the last toast so setToastText can cancel it before showing the next one.
	 */
	private Toast m_pToast;
	
	/**
	 * Closes the progress dialog and any current alert before it builds a new one, so at most one
	 * of them is on screen. A button is added only for a non-null listener, so passing two null
	 * listeners gives a dialog with no buttons, which the user can close only if bCancelable is
	 * true.
	 */
	public void showAlertDialog(String title, String message, boolean bAutoCloseEn, boolean bCancelable,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		hideProgressDialog();
		hideAlertDialog();
		m_pAlertDialog = new AlertDialog.Builder(m_pActivity).create();
		m_pAlertDialog.setCancelable(bCancelable);
		if(title != null)
			m_pAlertDialog.setTitle(title);
		if(message != null)
			m_pAlertDialog.setMessage(message);
		if(positiveListener != null)
			m_pAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
					getResources().getString(R.string.dialog_confirm_yes), positiveListener);
		if(negativeListener != null)
			m_pAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
					getResources().getString(R.string.dialog_confirm_no), negativeListener);
		m_pAlertDialog.show();
		
		// With auto-close on, a one-shot Timer hides the alert after 2000 ms. Calling cancel
		// inside run ends the Timer's own thread once its single task has run.
		if(bAutoCloseEn)
		{
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					hideAlertDialog();
					t.cancel();
				}
			}, 2000);
		}
	}
	
	public void hideAlertDialog()
	{
		// isShowing is false when the dialog was never shown or was already dismissed, so calling
		// this twice does nothing the second time.
		if(m_pAlertDialog.isShowing())
    		m_pAlertDialog.dismiss();
	}
	
	public boolean isShowingAlertDialog()
	{
		return m_pAlertDialog.isShowing();
	}


	/**
	 * Does nothing while the fragment is not visible. The dialog is set up and dismissed before
	 * show, so a dialog that is already open is re-shown instead of being stacked.
	 */
	public void showProgressDialog() {
		if(isVisible() == true)
		{
			m_pProgressDialog.setCancelable(false);
			m_pProgressDialog.setTitle("Connect to Server ...");
			hideProgressDialog();
			m_pProgressDialog.show();
		}
	}
	
	public void hideProgressDialog(){
		if(isShowingProgressDialog())
			m_pProgressDialog.dismiss();
	}
	
	public boolean isShowingProgressDialog()
	{
		return m_pProgressDialog.isShowing();
	}
	
	/**
	 * Opens a chooser to share an invitation that names the logged-in user, or "A friend" when no
	 * user is stored. The body carries a store link built from the host's package name.
	 */
	public void sendInvitation() {
		String username = "A friend";
		LnUser user = this.getSetting().loadLoginUser();
		if( user != null)
			username = user.getUserName();
		String androidAppURL = "http://play.google.com/store/apps/details?id="+m_pActivity.getPackageName();
		String subject = username + " invites you to join EZClocking";
	    String body = "Download android app : "+ androidAppURL;
	 
	    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    // The message/rfc822 type limits the chooser to apps that handle email-style messages.
	    intent.setType("message/rfc822");
	    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	    // Both catch blocks show the same toast, so any failure to start the chooser is reported
	    // as no email client.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    try 
	    {
		 	startActivity(Intent.createChooser(intent, "Invite Your Friends..."));
	    }
	    catch(ActivityNotFoundException ex) 
	    {
	    	setToastText("There are no email clients installed!!!!");
	    }
	    catch (Exception e) 
	    {
	    	setToastText("There are no email clients installed!!!!");
		}
	}
	
	public LnSetting getSetting(){
		return m_pSetting;
	}
	
	/**
	 * Forwards to the thread created in onResume. Every request method below passes bSync false,
	 * and only onPause passes true, when it asks the thread to stop.
	 */
	public void sendNetworkMessage(int iEventType, Object pArg0, Object pArg1, Object pArg2, boolean bSync)
	{
		m_pNetworkAccessThread.sendMessage(iEventType, pArg0, pArg1, pArg2, bSync);
	}
	
	/**
	 * This adds the default zone's offset in force at the given date, so a date on the other side
	 * of a daylight-saving change gets its own offset. At UTC+2 it adds 7,200,000 ms.
	 */
	public Date convertDeviceTime(Date gmtTime)
	{
		Date deviceDate = new Date(gmtTime.getTime() + TimeZone.getDefault().getOffset(gmtTime.getTime()));
		return deviceDate;
	}
	
	/**
	 * Does the reverse of convertDeviceTime: it subtracts the default zone's offset, looked up at
	 * the given instant. At UTC+2, 09:00 becomes 07:00 because 7,200,000 ms is taken off.
	 */
	public Date convertGMTTime(Date gmtTime)
	{
		Date deviceDate = new Date(gmtTime.getTime() - TimeZone.getDefault().getOffset(gmtTime.getTime()));
		return deviceDate;
	}
	
	/**
	 * Swaps the view in R.id.container for the given fragment. The host must be a FragmentActivity
	 * or the cast throws a ClassCastException. With bAddToBackStack false the replaced fragment
	 * cannot be reached with Back.
	 */
	public void moveToFragment(Fragment fragment, boolean bAddToBackStack) {
		FragmentManager fragmentManager = ((FragmentActivity)m_pActivity).getSupportFragmentManager();
        // Update the main content by replacing fragments
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The four fade animations cover enter, exit, pop-enter and pop-exit, so a Back press also
        // fades.
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        if(bAddToBackStack)
        	ft.addToBackStack(null);
        ft.replace(R.id.container, fragment);
        ft.commit();
        
        // commit only schedules the transaction, so the logged count may not include the entry
        // just added.
        Log.d("AppLog", "move fragment = "+fragmentManager.getBackStackEntryCount());
	}
	
	/**
	 * Pops only the top back-stack entry. The pop is asynchronous, so the logged count may still
	 * include it.
	 */
	public void popUpFragment() {
		FragmentManager fragmentManager = ((FragmentActivity)m_pActivity).getSupportFragmentManager();
		fragmentManager.popBackStack();
        Log.d("AppLog", "pop fragment = "+fragmentManager.getBackStackEntryCount());
	}
	
	public void popUpAllFragments() {
		FragmentManager fragmentManager = ((FragmentActivity)m_pActivity).getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only the fragment
		// that was last committed without a back-stack entry.
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	/**
	 * Cancels any earlier toast first so that quick messages replace each other instead of queuing
	 * up.
	 */
	public void setToastText(String text) {
		if(m_pToast != null)
		{
			m_pToast.cancel();
			m_pToast = null;
		}

		m_pToast = Toast.makeText(m_pActivity, text, Toast.LENGTH_SHORT);
		m_pToast.show();
	}
	
	public boolean isValidEmail(String email)
	{
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		// matches() needs the whole string to fit the platform's email pattern, not just part of
		// it.
		return pattern.matcher(email).matches();
	}
	
	/**
	 * Null gives false. Otherwise the length is checked against both bounds inclusively: "" (0)
	 * fails, 128 characters pass, 129 fail.
	 */
	public boolean isValidInputTextLength(String text)
	{
		boolean isValid = false;
		if(text != null && text.length() >= MIN_INPUT_TEXT_LENGTH && text.length() <= MAX_INPUT_TEXT_LENGTH)
			isValid = true;
		return isValid;
	}
	
	/**
	 * The credentials go only in the POST body and the GET list stays empty. The reply comes back
	 * through onNetworkResponse.
	 */
	public void requestLogin(String email, String password)
	{
		List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
    	List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
    	
        postPairs.add(new BasicNameValuePair("email", email));
        postPairs.add(new BasicNameValuePair("password", password));
        postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
      
        String url = LnSetting.REMOTE_SERVER_URL + "login.php"; 
        sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_SERVER_LOGIN, getPairs, postPairs, url, false);
	}
	
	/**
	 * Sends no user fields, only platform and version. onNetworkResponse clears the stored user
	 * when a LN_LOGOUT_EVENT comes back with LN_OK.
	 */
	public void requestLogout()
	{
		List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
    	List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
    	
        postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
      
        String url = LnSetting.REMOTE_SERVER_URL + "logout.php"; 
        sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_SERVER_LOGOUT, getPairs, postPairs, url, false);
	}
	
	/**
	 * Asks the server to recover the password for the given email. Like login, it needs no stored
	 * user.
	 */
	public void requestPassword(String email)
	{
		List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
    	List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
    	
        postPairs.add(new BasicNameValuePair("email", email));
        postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
      
        String url = LnSetting.REMOTE_SERVER_URL + "recover.php"; 
        sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_PASSWORD, getPairs, postPairs, url, false);
	}
	
	/**
	 * Needs a stored login user, otherwise Assert throws an AssertionFailedError and nothing is
	 * sent. Paging goes in GET as "offset,maxrows": offset 20 and maxrows 10 send "20,10".
	 */
	public void requestActivityView(int offset, int maxrows)
	{
		LnUser user = getSetting().loadLoginUser();
		if(user != null)
		{
			List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
			getPairs.add(new BasicNameValuePair("id", ""+ user.getUserID()));
			getPairs.add(new BasicNameValuePair("limit", offset + "," + maxrows));
			
			List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
			postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
	        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
			String url = LnSetting.REMOTE_SERVER_URL + "activity_view.php"; 
			sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_ACTIVITY_VIEW, getPairs, postPairs, url, false);
		}
		else
			Assert.assertTrue("Not Login", false);
	}
	
	/**
	 * Uses the user id passed in, not the stored user, so it runs without a login check. The fixed
	 * activity type 1, share position 0, payment type 0 and coordinates are sent every time.
	 */
	public void requestActivityAdd(int userID, String activity_title, String default_clock_in, String default_clock_out, boolean location_clock_in_en, int default_access_expiry)
	{
		List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
		getPairs.add(new BasicNameValuePair("id", ""+ userID));
		// The limit pair is always "0,2" here, whatever is being added.
		getPairs.add(new BasicNameValuePair("limit", "0" + "," + "2"));
		
		List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
		postPairs.add(new BasicNameValuePair("activity_type", ""+1));
		postPairs.add(new BasicNameValuePair("activity_title", activity_title));
		postPairs.add(new BasicNameValuePair("share_position", ""+0));
		postPairs.add(new BasicNameValuePair("activity_latitude", ""+77.011));
		postPairs.add(new BasicNameValuePair("activity_longitude",""+ 55.011));
		postPairs.add(new BasicNameValuePair("activity_default_clock_in", default_clock_in));
		postPairs.add(new BasicNameValuePair("activity_default_clock_out",default_clock_out));
		postPairs.add(new BasicNameValuePair("activity_default_payment_type", ""+ 0));
		// The boolean goes out as the text "1" or "0".
		String default_location_clock_in_en = "0";
		if(location_clock_in_en)
			default_location_clock_in_en = "1";
		postPairs.add(new BasicNameValuePair("default_location_clock_in_en", default_location_clock_in_en));
		postPairs.add(new BasicNameValuePair("activity_default_access_expiry", default_access_expiry + ""));
		postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
		String url = LnSetting.REMOTE_SERVER_URL + "activity_add.php"; 
		sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_ACTIVITY_ADD, getPairs, postPairs, url, false);
	}
	
	/**
	 * Reads the id from the stored login user and sends the activity to delete in the POST body.
	 */
	public void requestActivityDel(int activity_id)
	{
		LnUser user = getSetting().loadLoginUser();
	
		List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
		getPairs.add(new BasicNameValuePair("id", ""+ user.getUserID()));
		getPairs.add(new BasicNameValuePair("limit", "0" + "," + "2"));

		List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
		postPairs.add(new BasicNameValuePair("activity_id", ""+activity_id));
		postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
		String url = LnSetting.REMOTE_SERVER_URL + "activity_del.php"; 
		sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_ACTIVITY_DEL, getPairs, postPairs, url, false);
	}
	
	/**
	 * Sends the same field set as requestActivityAdd plus activity_id. Here the expiry arrives as
	 * a String and is passed through unchanged, while requestActivityAdd takes an int.
	 */
	public void requestActivityUpdate(int activity_id, String activity_title,  
			  String activity_default_clock_in,
			  String activity_default_clock_out,
			  boolean default_location_clock_in_en,  
			  String activity_default_access_expiry)
	{
		LnUser user = getSetting().loadLoginUser();
		if(user != null)
		{
			List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
			getPairs.add(new BasicNameValuePair("id", ""+user.getUserID()));
			getPairs.add(new BasicNameValuePair("limit", "0" + "," + "2"));

			List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
			postPairs.add(new BasicNameValuePair("activity_id", ""+activity_id));
			postPairs.add(new BasicNameValuePair("activity_type", ""+1));
			postPairs.add(new BasicNameValuePair("activity_title", activity_title));
			postPairs.add(new BasicNameValuePair("share_position", ""+0));
			postPairs.add(new BasicNameValuePair("activity_latitude", ""+77.011));
			postPairs.add(new BasicNameValuePair("activity_longitude",""+ 55.011));
			postPairs.add(new BasicNameValuePair("activity_default_clock_in", activity_default_clock_in));
			postPairs.add(new BasicNameValuePair("activity_default_clock_out",activity_default_clock_out));
			postPairs.add(new BasicNameValuePair("activity_default_payment_type", ""+ 0));
			
			if(default_location_clock_in_en)
				postPairs.add(new BasicNameValuePair("default_location_clock_in_en", "1"));
			else
				postPairs.add(new BasicNameValuePair("default_location_clock_in_en", "0"));
			postPairs.add(new BasicNameValuePair("activity_default_access_expiry", activity_default_access_expiry));
			
			postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
	        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
			String url = LnSetting.REMOTE_SERVER_URL + "activity_update.php"; 
			sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_ACTIVITY_UPDATE, getPairs, postPairs, url, false);
		}
		else
			Assert.assertTrue("Invalid access", false);
	}
	
	/**
	 * Always sends permission 3. Note the key mapping: expect_access_expiry goes out as
	 * "expect_expiry", while the other expect_ values keep their names.
	 */
	public void requestRuleAdd(int activity_id,  
							  int rule_user_id,  
							  String expect_clock_in,
							  String expect_clock_out,
							  boolean expect_location_clock_in_en, 
							  int expect_access_expiry,
							  int expect_payment_type)
	{
		LnUser user = getSetting().loadLoginUser();
		if(user != null)
		{
			List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
			getPairs.add(new BasicNameValuePair("id", ""+user.getUserID()));
			getPairs.add(new BasicNameValuePair("limit", "0" + "," + "2"));

			List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
			postPairs.add(new BasicNameValuePair("rule_user_id", ""+rule_user_id));
			postPairs.add(new BasicNameValuePair("activity_id", ""+activity_id));
			postPairs.add(new BasicNameValuePair("permission", "" + 3));
			postPairs.add(new BasicNameValuePair("expect_clock_in", expect_clock_in));
			postPairs.add(new BasicNameValuePair("expect_clock_out", expect_clock_out));
			
			// Maps the boolean to "1" or "0", the same encoding the activity requests use.
			postPairs.add(new BasicNameValuePair("expect_location_clock_in_en", 
												expect_location_clock_in_en ? "1":"0"));
			
			postPairs.add(new BasicNameValuePair("expect_payment_type", ""+expect_payment_type));
			postPairs.add(new BasicNameValuePair("expect_expiry", ""+expect_access_expiry));
			
			postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
	        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
			String url = LnSetting.REMOTE_SERVER_URL + "rule_add.php"; 
			sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_RULE_ADD, getPairs, postPairs, url, false);
		}
		else
			Assert.assertTrue("Not Login", false);
	}
	
	/**
	 * Unlike requestActivityView, the activity id goes in GET next to the id and the
	 * "offset,maxrows" limit.
	 */
	public void requestRuleView(int offset, int maxrows, int activty_id)
	{
		LnUser user = getSetting().loadLoginUser();
		if(user != null)
		{
			List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
			getPairs.add(new BasicNameValuePair("id", ""+user.getUserID()));
			getPairs.add(new BasicNameValuePair("activity_id", ""+ activty_id));
			getPairs.add(new BasicNameValuePair("limit", offset + "," + maxrows));
			
			List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
			postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
	        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
			String url = LnSetting.REMOTE_SERVER_URL + "rule_view.php"; 
			sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_RULE_VIEW, getPairs, postPairs, url, false);
		}
		else
			Assert.assertTrue("Not Login", false);
	}
	
	/**
	 * The caller supplies the id sent as "id", and there is no stored-user check, so any user id
	 * can be put in.
	 */
	public void requestRuleDel(int offset, int maxrows, int activity_id,  int user_id,  int rule_user_id)
	{
		List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
		getPairs.add(new BasicNameValuePair("id", ""+user_id));
		getPairs.add(new BasicNameValuePair("limit", offset + "," + maxrows));
		
		List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
		postPairs.add(new BasicNameValuePair("activity_id", ""+activity_id));
		postPairs.add(new BasicNameValuePair("rule_user_id", ""+rule_user_id));
		postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
		String url = LnSetting.REMOTE_SERVER_URL + "rule_del.php"; 
		sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_RULE_DEL, getPairs, postPairs, url, false);
	}
	
	/**
	 * Clocks in clock_user_id on the activity through clock_in.php, always with latitude and
	 * longitude 0.
	 */
	public void requestClockAdd(int clock_user_id,  int activity_id)
	{
		LnUser user = getSetting().loadLoginUser();
		if(user != null)
		{
			List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
			getPairs.add(new BasicNameValuePair("id", ""+user.getUserID()));
			getPairs.add(new BasicNameValuePair("limit", "0" + "," + "2"));

			List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
			postPairs.add(new BasicNameValuePair("clock_user_id", ""+clock_user_id));
			postPairs.add(new BasicNameValuePair("activity_id", ""+activity_id));
			postPairs.add(new BasicNameValuePair("clock_latitude", "" + 0));
			postPairs.add(new BasicNameValuePair("clock_longitude", "" +0));
			postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
	        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
			String url = LnSetting.REMOTE_SERVER_URL + "clock_in.php"; 
			sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_CLOCK_ADD, getPairs, postPairs, url, false);
		}
		else
			Assert.assertTrue("Not Login", false);
	}
	
	/**
	 * The filter id is added only when it is non-zero. The date range is added only when both
	 * dates are given, so a single start or end date is dropped.
	 */
	public void requestClockView(int offset, int maxrows, int activityID, int filterUserID, Date pStartDate, Date pEndDate)
	{
		LnUser user = getSetting().loadLoginUser();
		if(user != null)
		{
			List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
			getPairs.add(new BasicNameValuePair("id", ""+user.getUserID()));
			getPairs.add(new BasicNameValuePair("activity_id", ""+activityID));
			
			// Filter dates are shifted by the zone offset at each date, and DateFormat then prints them
			// in the default zone. So 09:00 at UTC+2 is sent as "7:00:00", with the hour unpadded
			// and "_" between date and time.
			Date startDate = pStartDate != null ? convertGMTTime(pStartDate) : null;
			Date endDate = pEndDate != null ? convertGMTTime(pEndDate) : null;
			if(filterUserID != 0)
				getPairs.add(new BasicNameValuePair("filter_id", ""+ filterUserID));
			if(startDate != null && endDate != null)
			{
				String startDateText = DateFormat.format("yyyy-MM-dd_H:mm:ss", startDate.getTime()).toString();
				String endDateText = DateFormat.format("yyyy-MM-dd_H:mm:ss", endDate.getTime()).toString();
				getPairs.add(new BasicNameValuePair("filter_startdate", ""+startDateText));
				getPairs.add(new BasicNameValuePair("filter_enddate", ""+endDateText));
			}
			// The limit pair is added last, after the optional filters, in the same
			// "offset,maxrows" form.
			getPairs.add(new BasicNameValuePair("limit", offset + "," + maxrows));
			
			List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
			postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
	        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
			String url = LnSetting.REMOTE_SERVER_URL + "clock_view.php"; 
			sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_CLOCK_VIEW, getPairs, postPairs, url, false);
		}
		else
			Assert.assertTrue("Not Login", false);
	}
	
	/**
	 * Sends the clock entry and its activity in POST and the stored user's id with paging in GET.
	 */
	public void requestClockDel(int offset, int maxrows, int clockID, int activityID)
	{
		LnUser user = getSetting().loadLoginUser();
		if(user != null)
		{
			List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
			getPairs.add(new BasicNameValuePair("id", ""+user.getUserID()));
			getPairs.add(new BasicNameValuePair("limit", offset + "," + maxrows));

			List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
			postPairs.add(new BasicNameValuePair("clock_id", ""+clockID));
			postPairs.add(new BasicNameValuePair("activity_id", ""+activityID));
			postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
	        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
			String url = LnSetting.REMOTE_SERVER_URL + "clock_del.php"; 
			sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_CLOCK_DEL, getPairs, postPairs, url, false);
		}
		else
			Assert.assertTrue("Not Login", false);
	}
	
	/**
	 * The stored user is checked only to assert a login; the id sent is the user_id argument, so
	 * another user's record can be asked for.
	 */
	public void requestUserView(int user_id)
	{
		LnUser user = getSetting().loadLoginUser();
		if(user == null)
			Assert.assertTrue("Not Login", false);
	
		List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
		getPairs.add(new BasicNameValuePair("id", ""+user_id));

		List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
		postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
		String url = LnSetting.REMOTE_SERVER_URL + "user_view.php"; 
		sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_USER_VIEW, getPairs, postPairs, url, false);
	}
	
	/**
	 * Sends both password fields as given; this method does not compare them.
	 */
	public void requestUserAdd(String username, String email, String password, String confirm_password)
	{
		List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
		List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
		postPairs.add(new BasicNameValuePair("username", username));
		postPairs.add(new BasicNameValuePair("email", email));
		postPairs.add(new BasicNameValuePair("password", password));
		postPairs.add(new BasicNameValuePair("confirm_password", confirm_password));
		postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
		String url = LnSetting.REMOTE_SERVER_URL + "user_add.php"; 
		sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_USER_ADD, getPairs, postPairs, url, false);
	}
	
	/**
	 * The new password goes out under the key "new_password", unlike "password" in requestUserAdd.
	 */
	public void requestUserUpdate(int user_id, String username, String password, String confirm_password)
	{
		List<NameValuePair> getPairs = new ArrayList<NameValuePair>();
		getPairs.add(new BasicNameValuePair("id", ""+user_id));
		List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
		postPairs.add(new BasicNameValuePair("username", username));
		postPairs.add(new BasicNameValuePair("new_password", password));
		postPairs.add(new BasicNameValuePair("confirm_password", confirm_password));
		postPairs.add(new BasicNameValuePair("platform", "ANDROID"));
        postPairs.add(new BasicNameValuePair("appversion", ""+getSetting().getAppVersionName()));
		String url = LnSetting.REMOTE_SERVER_URL + "user_update.php"; 
		sendNetworkMessage(LnNetworkAccessRequestEvent.REQ_USER_UPDATE, getPairs, postPairs, url, false);
	}
	
	/**
	 * Returns null for a null object. A missing or mistyped key throws a JSONException, which the
	 * catch turns into an AssertionFailedError. That is an Error, so it is not caught and leaves
	 * the method.
	 */
	public LnUser parseUserView(JSONObject jsonObject)
	{
		LnUser user = null;
		if(jsonObject != null)
		{
			try {
				user = new LnUser();
				user.setUserID(jsonObject.getInt("user_id"));
				user.setPictureID(jsonObject.getInt("picture_id"));
				user.setUserName(jsonObject.getString("username"));
				user.setEmail(jsonObject.getString("email"));
			} catch (Exception e) {
				Assert.assertTrue(e.toString(), false);
			}
		}
		return user;
	}
	
	/**
	 * Builds a page sized by the reply's maxrows and sets the total and offset before adding rows.
	 * Each row also carries rule fields, which become one LnClockRule attached to that activity.
	 * Any parse error ends in an AssertionFailedError, which neither catch block traps because it
	 * is not an Exception.
	 */
	public LnPage<LnClockActivity> parseActivityView(JSONObject jsonObject)
	{
		LnPage<LnClockActivity> newPage = null;
		if(jsonObject != null)
		{
			try {
				JSONArray container;
				int iTotalActivity = jsonObject.getInt("total_activities");
		 		int offset = jsonObject.getInt("offset");
		 		int maxrows = jsonObject.getInt("maxrows");
		        
		 		newPage = new LnPage<LnClockActivity>(maxrows);
		 		newPage.setTotalSize(iTotalActivity);
		 		newPage.setOffset(offset);
		 		container = jsonObject.getJSONArray("activities");
		        // An empty array still returns a page with its total and offset set and no items.
		        if(container.length() <= 0)
		        	return newPage;
		        else
		        {
		        	for(int i=0; i < container.length(); i++)
		        	{
		        		LnClockActivity pClockActivity;
		        		LnClockRule pClockRule;
		        		JSONObject activity;
		        		SimpleDateFormat formatter;
		        		
		        		pClockActivity = new LnClockActivity();
		        		pClockRule = new LnClockRule();
		        		activity = container.getJSONObject(i);

		        		pClockActivity.setActivityID(activity.getInt("activity_id"));
			        	pClockActivity.setActivityOwnerID(activity.getInt("activity_owner_id"));
			        	pClockActivity.setTitle(activity.getString("title"));
			        	pClockActivity.setActivityOwnerName(activity.getString("activity_owner_username"));
			        	
			        	// Times are parsed in the default zone onto 1 January 1970, so "08:30:00"
			        	// becomes that day at 08:30 local before it is wrapped in a java.sql.Time.
			        	formatter = new SimpleDateFormat("HH:mm:ss");
			        	try {
							Date utilDate = formatter.parse(activity.getString("default_clock_in"));
							pClockActivity.setDefaultClockIn(new Time(utilDate.getTime()));
							utilDate = formatter.parse(activity.getString("default_clock_out"));
							pClockActivity.setDefaultClockOut(new Time(utilDate.getTime()));
							utilDate = formatter.parse(activity.getString("clock_in"));
							pClockRule.setExpectClockIn(new Time(utilDate.getTime()));
							utilDate = formatter.parse(activity.getString("clock_out"));
							pClockRule.setExpectClockOut(new Time(utilDate.getTime()));
						} catch (Exception e) {
							Assert.assertTrue(e.toString(), false);
						}
			        	
			        	pClockActivity.setDefaultExpiry(activity.getInt("default_expiry"));
			        	// Any non-zero value means enabled: 1 and 2 both give true.
			        	pClockActivity.setDefaultLocationClockInEn(activity.getInt("default_location_clock_in_en") != 0 ? true:false);
			        	pClockActivity.setDefaultPaymentType(activity.getInt("default_payment_type"));
			        	
			        	
			        	LnUser ruleUser = new LnUser();
			        	ruleUser.setUserName(activity.getString("username"));
			        	ruleUser.setUserID(activity.getInt("user_id"));
			        	ruleUser.setEmail(activity.getString("email"));
			        	pClockRule.setRuleUser(ruleUser);
			        	pClockRule.setActivityID(activity.getInt("activity_id"));
			        	pClockRule.setExpectExpiry(activity.getInt("expiry"));
			        	pClockRule.setPermission(activity.getInt("permission"));
			        	
			        	pClockActivity.addRule(pClockRule);
			        	newPage.addItem(pClockActivity);
		        	}
		        }	
			} catch (Exception e) {
				Assert.assertTrue(e.toString(), false);
			}
		}
		
		return newPage;
	}
	
	/**
	 * Copies the top-level activity owner onto every rule on the page. Rule times use HH:mm:ss,
	 * and the last clocking time uses a full date-time parsed in the default zone.
	 */
	public LnPage<LnClockRule> parseRuleView(JSONObject jsonObject)
	{
		LnPage<LnClockRule> newPage = null;
		if(jsonObject != null)
		{
			try {
				JSONArray container;
				int total_rules = jsonObject.getInt("total_rules");
		 		int activity_owner_id = jsonObject.getInt("activity_owner");
		 		// The value is discarded, but getInt still throws if "permission" is missing or
		 		// not a number.
		 		jsonObject.getInt("permission");
		        int offset = jsonObject.getInt("offset");
		        int maxrows = jsonObject.getInt("maxrows");
		        
		        newPage = new LnPage<LnClockRule>(maxrows);
		        newPage.setTotalSize(total_rules);
		        newPage.setOffset(offset);
		        container = jsonObject.getJSONArray("rules");
		        for(int i=0; i< container.length(); i++)
		        {
		        	JSONObject rule;
		        	LnClockRule pClockRule;
		        	SimpleDateFormat formatter;
		        	
		        	rule = container.getJSONObject(i);
		        	pClockRule = new LnClockRule();
		        	
		        	pClockRule.setRuleID(rule.getInt("rule_id"));
		        	pClockRule.setActivityID(rule.getInt("activity_id"));
		        	pClockRule.setActivityOwnerID(activity_owner_id);
		        	pClockRule.setPermission(rule.getInt("permission"));
		        	
		        	formatter = new SimpleDateFormat("HH:mm:ss");
		        	try {
						Date utilDate = formatter.parse(rule.getString("clock_in"));
						pClockRule.setExpectClockIn(new Time(utilDate.getTime()));
						utilDate = formatter.parse(rule.getString("clock_out"));
						pClockRule.setExpectClockOut(new Time(utilDate.getTime()));
						
						SimpleDateFormat formatterDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						utilDate = formatterDateTime.parse(rule.getString("clock_time"));
						pClockRule.setLastClockingTime(utilDate);
					} catch (Exception e) {
						Assert.assertTrue(e.toString(), false);
					}
		        	
		        	pClockRule.setExpectExpiry(rule.getInt("expiry"));
		        	pClockRule.setExpectLocationClockInEn(rule.getInt("location_clock_in_en") != 0 ? true : false);
		        	pClockRule.setExpectPaymentType(rule.getInt("payment_type"));
		        	
		        	LnUser ruleUser = new LnUser();
		        	ruleUser.setUserName(rule.getString("username"));
		        	ruleUser.setUserID(rule.getInt("user_id"));
		        	ruleUser.setEmail(rule.getString("email"));
		        	pClockRule.setRuleUser(ruleUser);
		        	
		        	newPage.addItem(pClockRule);
		        }
			} catch (Exception e) {
				Assert.assertTrue(e.toString(), false);
			}
		}
		return newPage;
	}
	
	/**
	 * Rows with fewer than 6 keys are skipped without error. A row with only 5 keys adds nothing,
	 * though it is still counted in the reply's total.
	 */
	public LnPage<LnClockTime> parseClockView(JSONObject jsonObject)
	{
		LnPage<LnClockTime> newPage = null;
		if(jsonObject != null)
		{
			try {
		     	JSONArray container;
		     	int total_clocks = jsonObject.getInt("total_clocks");
		     	int offset = jsonObject.getInt("offset");
		     	int maxrows = jsonObject.getInt("maxrows");
		     	
		     	newPage = new LnPage<LnClockTime>(maxrows);
		     	newPage.setTotalSize(total_clocks);
		     	newPage.setOffset(offset);
		     	container = jsonObject.getJSONArray("clocks");
		     	for(int i=0; i< container.length(); i++)
		     	{
		     		JSONObject clock = container.getJSONObject(i);
		     		if(clock.length() >= 6)
		     		{
		     			LnClockTime pClockTime = new LnClockTime();
			     		pClockTime.setClockID(clock.getInt("clock_id"));
			     		pClockTime.setUserID(clock.getInt("user_id"));
			     		pClockTime.setActivityID(clock.getInt("activity_id"));

			     		SimpleDateFormat formatter;
			        	formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        	try {
							Date utilDate = formatter.parse(clock.getString("clock_time"));
							pClockTime.setClockTime(utilDate);
						} catch (Exception e) {
							Assert.assertTrue(e.toString(), false);
						}
			        	
			        	// Coordinates arrive as strings. A non-numeric value throws a
			        	// NumberFormatException, which the outer catch turns into an assertion
			        	// failure.
			        	pClockTime.setLatitude(Float.parseFloat(clock.getString("latitude")));
			        	pClockTime.setLongitude(Float.parseFloat(clock.getString("longitude")));
			     
			        	newPage.addItem(pClockTime);
		     		}	
		     	}
			} catch (Exception e) {
				Assert.assertTrue(e.toString(), false);
			}
		}
		return newPage;
	}
	
	/**
	 * Hides every item already in the menu, so a subclass that wants items shown must make them
	 * visible again after calling super.
	 */
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		for (int i = 0; i < menu.size(); i++) {
		    MenuItem item = menu.getItem(i);
		    item.setVisible(false);
		}
	}
	
	/**
	 * Profile and About push a new fragment onto the back stack, Invite opens the share chooser,
	 * and Logout sends the request. Any other id goes to the superclass. Handled items return
	 * false, which lets the usual menu handling go on.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
		Log.d("AppLog", "LnFragment onOptionsItemSelected!!!!");
        switch (item.getItemId()) {
            case R.id.action_profile:
            	ProfileFragment fragment = new ProfileFragment();
            	moveToFragment(fragment, true);
                return false;
            case R.id.action_invite:
            	sendInvitation();
            	break;
            case R.id.action_about:
            	AboutFragment about = new AboutFragment();
            	moveToFragment(about, true);
                return false;
            case R.id.action_logout:
            	requestLogout();
            	break;	
            default:
                return super.onOptionsItemSelected(item);
        }
  
        return false;
    }

	/**
	 * Opting in to the options menu is what makes the two menu callbacks above run.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
	
	/**
	 * Sets up the activity-bound objects before calling super, so the settings and dialogs exist
	 * before any later lifecycle step uses them.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		m_pActivity = activity;
		m_pSetting = new LnSetting(activity);
		m_pProgressDialog = new ProgressDialog(activity);
		m_pAlertDialog = new AlertDialog.Builder(m_pActivity).create();
		super.onAttach(activity);
	}
	
	 /**
	  * A new thread is made on each resume because a Java Thread cannot be started again after it
	  * ends. The listener is registered before start.
	  */
	 @Override
	 public void onResume() {
		 Log.d("AppLog", "LnFragment onResume!!!!");
	     m_pNetworkAccessThread = new LnNetworkAccessThread(m_pSetting);
	     m_pNetworkAccessThread.registerNetworkAccessListener(this);
	     m_pNetworkAccessThread.start();
	     super.onResume();
	 }
	 
	 /**
	  * Sends the stop request synchronously, then polls every 100 ms on the calling thread until
	  * the thread has ended. An interrupt is ignored and the loop keeps waiting.
	  */
	 @Override
     public void onPause() {
         super.onPause();
         Log.d("AppLog", "LnFragment onPause!!!!");
         // event type -1 asks the network thread to exit
         m_pNetworkAccessThread.sendMessage(LnNetworkAccessRequestEvent.REQ_DESTORY_THREAD, 
        		 						null, null, null, true);
         while(m_pNetworkAccessThread.isAlive() == true)
         {
        	 try {
        		 Log.d("AppLog", "wait thread to terminate!!!!");
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
         }
         Log.d("AppLog", "LnFragment NetworkAccessThread Destroyed!!!!");
     }
	 
	
	/**
	 * Returns true when this class handled the event, either as a shared error code or as a logout
	 * reply.
	 */
	@Override
	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent) {
		Log.d("AppLog", "LnFragment onNetworkResponse!!!!");
		boolean retVal = false;
		final LnNetworkAccessResponseEvent pEventHolder;
		
		 // The first switch handles error codes that are the same for every request. Each one
		 // shows a toast or a dialog and marks the event handled. The second switch then looks at
		 // the event type.
		 switch(pEvent.getResponseCode())
         {
	         case LnNetworkAccessResponseEvent.LN_INVALID_PARAM:
	        	 setToastText("LN_INVALID_PARAM");
	        	 retVal = true;
	        	 break;
	         case LnNetworkAccessResponseEvent.LN_INVALID_SESSION:
	        	 setToastText("LN_INVALID_SESSION");
	        	 retVal = true;
	        	 break;
	         case LnNetworkAccessResponseEvent.LN_PERMISSION_ERROR:
	        	 setToastText("LN_PERMISSION_ERROR");
	        	 retVal = true;
	        	 break;
	         // Shows a dialog that cannot be cancelled and has only a Yes button, which opens the
	         // app's store page.
	         case LnNetworkAccessResponseEvent.LN_APP_UPDATE_REQUEST:
	        	 //open play store  && remain in current screen
	        	 Log.d("AppLog", "LN_APP_UPDATE_REQUEST");
	        	 DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							// Tries the store app's market URI first and, if no app can open it,
							// falls back to a web page for the same package.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ m_pActivity.getPackageName())));
						}
						catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+ m_pActivity.getPackageName())));  
						}
						catch (Exception e) {
							setToastText("Can't invoke GooglePlay");
						}
					}
				};
				
	        	 showAlertDialog(getResources().getString(R.string.dialog_new_app_version_available), 
	        			 "update the program ?", 
	        			 false, 
	        			 false, 
	        			 positiveListener, 
	        			 null);
	        	 retVal = true;
	        	 break;
	         case LnNetworkAccessResponseEvent.LN_NETWORK_CONNECTION_ERROR:
	        	pEventHolder = pEvent;
	        	// A retry is offered only when arg0 holds the original request event. Otherwise
	        	// the error is still marked handled, but no dialog appears.
	        	if(pEvent.getArg0() instanceof LnNetworkAccessRequestEvent)
	        	{
	        		positiveListener = new DialogInterface.OnClickListener() {
	        			@Override
						public void onClick(DialogInterface arg0, int arg1) {
							LnNetworkAccessRequestEvent pRequstEvent = (LnNetworkAccessRequestEvent)pEventHolder.getArg0();
							// Resends the saved event type and arguments unchanged,
							// asynchronously, through the current network thread.
							sendNetworkMessage(pRequstEvent.getEventType(), pRequstEvent.getArg0(), pRequstEvent.getArg1(), pRequstEvent.getArg2(), false);
						}
					};
					
					showAlertDialog(getResources().getString(R.string.dialog_network_connection_error), 
										  getResources().getString(R.string.dialog_confirm_network_reconnect) + " ?", 
										  false, 
										  false, 
										  positiveListener, 
										  null);
	          
	        	}
	        	
	        	retVal = true;
	        	break;
	        default:
	        	break;
         }
		 
		 // The logout case marks the event handled for every response code, not only for success.
		 switch(pEvent.getEventType())
		 {
		 	case LnNetworkAccessResponseEvent.LN_LOGOUT_EVENT:
		 		// On success the stored user is deleted, the back stack is cleared, and the login
		 		// screen replaces the content without a back-stack entry, so Back cannot return to
		 		// a logged-in screen.
		 		if(pEvent.getResponseCode() == LnNetworkAccessResponseEvent.LN_OK)
	            {
	               setToastText("Logout !!!!");
	               this.getSetting().deleteLoginUser();
	               popUpAllFragments();
	               LoginFragment fragment = new LoginFragment();
	               moveToFragment(fragment, false);
	            }
	            else
	               setToastText("Logout error!!!!");
		 			retVal = true;
		 			break;
		 	default:
		 		break;
		 }
		 return retVal;
	}
}
