/*
 * Outcome of one network request: its type is copied from the request, its code comes from the
 * server's JSON reply or is set locally on failure, and its arguments hold the request and the
 * parsed reply. The constants name server codes, event codes that mirror the request codes, and
 * the values 0 to 4 under the LN_ACTIVITY_* and LN_SYSTEM_ADMIN names.
 */
package com.dorvalia.ezclocking.network;

import com.dorvalia.ezclocking.core.LnEvent;

public class LnNetworkAccessResponseEvent extends LnEvent {
	public static final int LN_ERROR = 101;
	public static final int LN_INVALID_PARAM = 102;
	public static final int LN_INVALID_ACTIVITY_ID = 106;
	public static final int LN_INVALID_USER_ID = 105;
	public static final int LN_INVALID_SESSION = 104;
	public static final int LN_OK = 100;
	public static final int LN_UNMATCHED_PASSWORD_ERROR = 510;
	public static final int LN_UNREGISTERED_USER_ERROR = 507;
	public static final int LN_UNREGISTERED_EMAIL_ERROR = 508;
	public static final int LN_REGISTERED_EMAIL_ERROR = 509;
	public static final int LN_SEARCH_KEY_NOT_FOUND_ERROR = 511;
	/**
	 * Set by submitJSONRequest itself when the body lacks a readable response element, a field is
	 * missing, or the request throws.
	 */
	public static final int LN_NETWORK_CONNECTION_ERROR = 50000;
	
	public static final int LN_EXCEED_MAX_FILE_SIZE_ERROR = 612;
	public static final int LN_APP_UPDATE_REQUEST = 108;
	public static final int LN_PERMISSION_ERROR = 107;
	
	public static final int LN_UNDEFINED_EVENT = -1;
	public static final int LN_UNDEFINED_CODE = -1;
	
    public static final int LN_LOGIN_EVENT = 1000;
    public static final int LN_LOGOUT_EVENT = 1001;
    public static final int LN_PASSWORD_RECOVERY_EVENT = 500;
    
    
    public static final int LN_ACTIVITY_ADD_EVENT = 2000;
    public static final int LN_ACTIVITY_DEL_EVENT = 2001;
    public static final int LN_ACTIVITY_UPDATE_EVENT = 2003;
    public static final int LN_ACTIVITY_VIEW_EVENT = 2004;
    
    
    public static final int LN_CLOCK_ADD_EVENT = 3000;
    public static final int LN_CLOCK_DEL_EVENT = 3001;
    public static final int LN_CLOCK_UPDATE_EVENT = 3002;
    public static final int LN_CLOCK_VIEW_EVENT = 3003;
    
    public static final int LN_PICTURE_ADD_EVENT = 6000;
    public static final int LN_PICTURE_DEL_EVENT = 6001;
    public static final int LN_PICTURE_UPDATE_EVENT = 6002;
    public static final int LN_PICTURE_VIEW_EVENT = 6003;

	public static final int LN_USER_ADD_EVENT 	 			= 700;
    public static final int LN_USER_DEL_EVENT 	 			= 701;
    public static final int LN_USER_UPDATE_EVENT 	 		= 702;
    public static final int LN_USER_VIEW_EVENT 	 			= 703;
	
    public static final int LN_RULE_ADD_EVENT                      = 5000;
	public static final int LN_RULE_DEL_EVENT                      = 5001;
	public static final int LN_RULE_UPDATE_EVENT                   = 5002;
	public static final int LN_RULE_VIEW_EVENT                     = 5003;
    
	public static final int LN_ACTIVITY_OWNER = 0x01;
	public static final int LN_ACTIVITY_MANAGER = 0x02;
	public static final int LN_ACTIVITY_USER = 0x03;
	public static final int LN_ACTIVITY_GUEST = 0x04;
	public static final int LN_SYSTEM_ADMIN = 0x00;
	
    /**
     * Stays -1 when the HTTP reply has no entity, since submitJSONRequest then sets neither code
     * nor arguments.
     */
    private int m_iResponseCode = LN_UNDEFINED_CODE;
    
    /**
     * Starts with both type and code undefined; submitJSONRequest sets the type from the request
     * right away.
     */
    public LnNetworkAccessResponseEvent() 
    {
    	super(LN_UNDEFINED_EVENT, false, null, null, null);
    }
    
    public LnNetworkAccessResponseEvent(int iEventType, int iResponseCode, Object pArg0, Object pArg1, Object pArg2) 
    {
    	// Responses are always created with bSync false.
    	super(iEventType, false, pArg0, pArg1, pArg2);
    	m_iResponseCode = iResponseCode;
    }
    
    /**
     * Compare with LN_OK (100) for success; 50000 means the reply couldn't be obtained or read.
     */
    public int getResponseCode()
    {
    	return m_iResponseCode;
    }
    
    public void setResponseCode(int code)
    {
        m_iResponseCode = code;
    }
}
