/*
 * Persists app state in Android SharedPreferences stores and rebuilds it as objects: the logged-in
 * user, the app preferences and HTTP cookies. Constructing it runs loadSetting, which compares the
 * package name and version code saved in the APP_VERSION store with the running package. When they
 * differ it wipes the cookie, user and security stores, then reloads cookies into the in-memory
 * list. Cookies are saved one per key as JSON-like text built by saveCookie and turned back into
 * BasicClientCookie objects by parseCookie, and loadCookies and deleteExpiredCookies both depend
 * on that format. Most persistence methods are synchronized on the instance so reads and writes
 * from different threads do not interleave.
 */
package com.dorvalia.ezclocking.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

public class LnSetting {
	/**
	 * In-memory copy of the stored cookies. loadCookies clears and refills it and returns this
	 * same list, so every caller shares one list.
	 */
	private List<Cookie> m_pCookieList;
	private Context m_pContext;
	public static String DEFAULT_CLOCK_IN_TIME = "09:00:00";
	public static String DEFAULT_CLOCK_OUT_TIME = "18:00:00";
	public static int DEFAULT_ACCESS_EXPIRY = -1;
	public static int DEFAULT_USER_PERMISSION = 3;
	public static String REMOTE_SERVER_URL = "https://www.timeclock.example/clocking/v2/php/";
	
	private String[] m_pStorageList;
	/**
	 * Loading happens at once, so the stored cookies are in memory as soon as the object exists.
	 * The Context must be able to reach its own package info and preferences.
	 */
	public LnSetting(Context pContext){
		m_pStorageList = new String[] {
				"APP_VERSION", 
				"COOKIES", 
				"USERINFO", 
				"PREFERENCE"
		};
		m_pContext = pContext;
		m_pCookieList = new ArrayList<Cookie>();
		loadSetting();
	}
	/**
	 * Reads versionCode from the package manager. A missing package fails the assertion and throws
	 * instead of returning 0.
	 */
	public int getAppVersionCode(){
		int version = 0;
		try {
			version = m_pContext.getPackageManager().getPackageInfo(m_pContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Assert.assertTrue("loadSetting error " + e.toString(), false);
		}
		return version;
	}
	public String getAppVersionName(){
		String name = "";
		try {
			name = m_pContext.getPackageManager().getPackageInfo(m_pContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Assert.assertTrue("loadSetting error " + e.toString(), false);
		}
		return name;
	}
	public void loadSetting(){
		// check app version 
		int version = getAppVersionCode();
		// Mode 0 is Context.MODE_PRIVATE, as in every store opened here.
		SharedPreferences settings = m_pContext.getSharedPreferences("APP_VERSION", 0);
		SharedPreferences.Editor editor = settings.edit();
	    Map<String,?> loadedMap = settings.getAll();
	    // Starts true so a first run, with nothing saved yet, also clears the stores.
	    boolean bClearPreference = true;
		String appname = (String) loadedMap.get("appname");
		// Both values are stored as strings, so the casts hold. The version code is compared as
		// its decimal text: code 12 is saved and compared as "12".
		String verCode = (String) loadedMap.get("version");

		// only do preference clean while app package changed or version code be change. 
		if(appname != null && verCode != null){ // first check null (maybe never save data)
			if(appname.equals(m_pContext.getPackageName())){
				if(verCode.equals(""+version)){// no need to clean preference, doesn't chagned version
					bClearPreference = false;
				}
			}
		}
		
		// The current package and version are written on every start, so the next start compares
		// against this run.
		editor.putString("appname", m_pContext.getPackageName() );
		editor.putString("version", ""+version );
		editor.commit();

		
		// PREFERENCE is not cleared, so the camera index and QR-code expiry survive an update.
		if(bClearPreference){ // different app or different version. but reserved preference
			Log.d("TimeClock", "Unsync app version remove preference !!!!!");
			settings = m_pContext.getSharedPreferences("COOKIES", 0); settings.edit().clear().commit();
			settings = m_pContext.getSharedPreferences("USERINFO", 0); settings.edit().clear().commit();
			settings = m_pContext.getSharedPreferences("SECURITY", 0); settings.edit().clear().commit();
		}
		
		
		// Runs after any clearing, so after a version change the cookie list comes back empty.
		loadCookies();
	}	

	/**
	 * Values stored as strings by savePreferrence are parsed back here. A missing camera index
	 * becomes 0 rather than LnPreference's -1, a missing expiry leaves the current time, and a
	 * non-numeric stored value throws NumberFormatException.
	 */
	synchronized public LnPreference loadPreferrence(){
		SharedPreferences settings = m_pContext.getSharedPreferences("PREFERENCE", 0);
	    Map<String,?> loadedMap = settings.getAll();
	    String cameraIdx = (String) loadedMap.get("cameraidx");
	    int iCameraIdx = 0;
	    if(cameraIdx != null){
	    	iCameraIdx = Integer.parseInt(cameraIdx);
	    }
	    LnPreference preference = new LnPreference();        		
	    preference.setCameraIdx(iCameraIdx);
	    String qrcodeExpiry = (String) loadedMap.get("qrcodeexpiry");
	    if(qrcodeExpiry != null){
	    	preference.setQRCodeExpiry(new Date(Long.parseLong(qrcodeExpiry)));
	    }
		return preference;        		

	}
	synchronized public void savePreferrence(LnPreference preference){
		SharedPreferences settings = m_pContext.getSharedPreferences("PREFERENCE", 0);
		SharedPreferences.Editor editor = settings.edit();				
		// The expiry is saved as milliseconds since the epoch in decimal text, the form
		// loadPreferrence parses with Long.parseLong. A null expiry date throws here.
		editor.putString("qrcodeexpiry", preference.getQRCodeExpiry().getTime() + "");
		editor.putString("cameraidx", preference.getCameraIdx() + "");
		editor.commit();
	}
	/**
	 * Stores the user ID as text next to the name, e-mail and password. On Android, putString with
	 * a null value removes the key, so a user with any null field is not reloaded by
	 * loadLoginUser.
	 */
	synchronized public void saveLoginUser(LnUser user){
		SharedPreferences settings = m_pContext.getSharedPreferences("USERINFO", 0);
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putString("userID", user.getUserID() + "");
		editor.putString("username", user.getUserName() );
		editor.putString("email", user.getEmail() );
		editor.putString("password", user.getPassword() );
		editor.commit();
	}
	
	synchronized public LnUser loadLoginUser(){
		LnUser user = new LnUser();
		SharedPreferences settings = m_pContext.getSharedPreferences("USERINFO", 0);
        Map<String,?> loadedMap = settings.getAll();
        String email = (String) loadedMap.get("email");
        String password = (String) loadedMap.get("password");
        String userID = (String) loadedMap.get("userID");
        String username = (String) loadedMap.get("username");
        int iUserID = 0;
        // Any missing key yields null rather than a half-filled user, so callers must check for
        // null.
        if(email == null || password == null ||
        		userID == null || username == null){
        	user = null;
        } else {
        
	        iUserID = Integer.parseInt(userID);
	        user.setUserID(iUserID);
	        user.setUserName(username);
	        user.setEmail(email);
	        user.setPassword(password);
        }
        return user;        
	}	

	synchronized public void deleteLoginUser(){
		SharedPreferences	settings = m_pContext.getSharedPreferences("USERINFO", 0);
		SharedPreferences.Editor editor = settings.edit(); 
		editor.clear().commit();
		
	}
	/**
	 * Writes one entry per cookie name, so a later cookie with the same name replaces the earlier
	 * one.
	 */
	synchronized public void saveCookie(Cookie cookie){
		SharedPreferences settings = m_pContext.getSharedPreferences("COOKIES", 0);
		SharedPreferences.Editor editor = settings.edit(); 
		String jsonCookie = "";
		// A PHPSESSID cookie whose value is "deleted" removes the stored session cookie instead of
		// being stored.
		if(cookie.getName().equals("PHPSESSID") 
				&& cookie.getValue().equals("deleted")){
			Log.d("TimeClock", "delete cookie ->" + cookie);
			editor.remove("PHPSESSID");
			editor.commit();	
			return;
		}
		
		
        // The text uses unquoted keys, which org.json's JSONObject parser in parseCookie accepts.
        // The name, domain and path go between plain quotes as they are.
        jsonCookie += "{version:"+ cookie.getVersion();
        jsonCookie += ","; 
        jsonCookie += "name:"+ "\"" +  cookie.getName() + "\"";
        jsonCookie += ","; 
        // The value is URL-decoded before saving, so a cookie value a%20b is saved as "a b", and
        // parseCookie returns the decoded form.
        try {
			// quoted as JSON, so a decoded quote or backslash is read back as it was
			jsonCookie += "value:"+ JSONObject.quote(URLDecoder.decode(cookie.getValue(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the platform, so this branch is not expected to run; if
			// it did, it would throw before the value is appended.
			Assert.assertTrue(e.toString(), false);
		}
        jsonCookie += ","; 
        jsonCookie += "domain:"+ "\"" +  cookie.getDomain() + "\"";
        jsonCookie += ","; 
        jsonCookie += "path:"+ "\"" +  cookie.getPath() + "\"";
        jsonCookie += ","; 
        // A cookie without an expiry is written with the quoted text null, which parseCookie
        // checks for.
        String expireDateString = "null";
        Date expiryDate = cookie.getExpiryDate();
        if(expiryDate != null){
	        Timestamp sq = new Timestamp(expiryDate.getTime());
	        // Formatted to whole seconds in the default time zone, so milliseconds are lost on the
	        // round trip. parseCookie reads it back with the same pattern and zone.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);  
	        expireDateString = sdf.format(sq);   
        }
        jsonCookie += "expiry:"+ "\"" +  expireDateString + "\"}";
        editor.putString(cookie.getName(), jsonCookie);
		editor.commit();
	}
	/**
	 * Rebuilds the list from every stored entry. An entry that fails to parse makes parseCookie
	 * throw rather than add null.
	 */
	synchronized public List<Cookie> loadCookies(){
		m_pCookieList.clear();
		SharedPreferences settings = m_pContext.getSharedPreferences("COOKIES", 0);
        Map<String,?> loadedMap = settings.getAll();
        Set<String> keys = loadedMap.keySet();
        for (String key : keys) {
			String jsonObject = (String) loadedMap.get(key);
			BasicClientCookie cookie = parseCookie(jsonObject);
			m_pCookieList.add(cookie);
		}
        return m_pCookieList;
	}
	synchronized public void deleteCookies(){
		Log.d("TimeClock", "deleteCookies ->");
		SharedPreferences settings = m_pContext.getSharedPreferences("COOKIES", 0);
		settings.edit().clear().commit();
		
	}	
	/**
	 * Removes stored cookies whose expiry is strictly before the given date and keeps cookies
	 * without an expiry. Removals go through the editor and are committed after the loop, so the
	 * map being iterated is not changed during iteration. Returns false in every case.
	 */
	synchronized public boolean deleteExpiredCookies(Date date){
		SharedPreferences settings = m_pContext.getSharedPreferences("COOKIES", 0);
		SharedPreferences.Editor editor = settings.edit(); 
        Map<String,?> loadedMap = settings.getAll();
        Set<String> keys = loadedMap.keySet();
        for (String key : keys) {
			String jsonObject = (String) loadedMap.get(key);
			BasicClientCookie cookie = parseCookie(jsonObject);
			if(cookie.getExpiryDate() == null){
				
			} else {
				if(date.after(cookie.getExpiryDate())){
					editor.remove(key);
				}				
			}
		}
        editor.commit();
        return false;
	}

	
	/**
	 * Parses the text written by saveCookie, and every key must be present. Any failure fails the
	 * assertion, whose AssertionFailedError is an Error and escapes the catch, so the method never
	 * returns null.
	 */
	public BasicClientCookie parseCookie(String jsonCookie){
		BasicClientCookie cookie = null;
		try {
			 JSONObject jObject = new JSONObject(jsonCookie);

		     int 	  cookieVersion 	= jObject.getInt("version");
		     String   cookieName 		= jObject.getString("name");
		     String   cookieValue 		= jObject.getString("value");
		     String   cookieDomain 		= jObject.getString("domain");
		     String   cookiePath 		= jObject.getString("path");
		     String   cookieExpiry 		= jObject.getString("expiry");
		     cookie = new BasicClientCookie(cookieName, cookieValue );	
		     cookie.setDomain(cookieDomain);
		     cookie.setPath(cookiePath);
		     cookie.setVersion(cookieVersion);
		     // "null" is the marker saveCookie writes for no expiry. Leaving the expiry unset
		     // keeps the cookie a session cookie.
		     if(cookieExpiry.equals("null")){

		     } else {
			     SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			     cookie.setExpiryDate(format.parse(cookieExpiry));
		     }
		     
		} catch (Exception e) {
			Assert.assertTrue(e.toString(), false);
		}
		return cookie;
	}
}
