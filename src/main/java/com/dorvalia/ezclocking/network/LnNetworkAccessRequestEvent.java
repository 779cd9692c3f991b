/*
 * Request codes for the network thread, carried in an LnEvent whose type picks the action and
 * whose three arguments feed the HTTP request.
 */
package com.dorvalia.ezclocking.network;

import com.dorvalia.ezclocking.core.LnEvent;

public class LnNetworkAccessRequestEvent extends LnEvent {
	
    /**
     * Only this code stops the thread and gets no response; every other value, listed here or not,
     * is sent to the server.
     */
    public static final int REQ_DESTORY_THREAD 	    			= -1;
    
    public static final int REQ_PASSWORD 						= 500;
	
	public static final int REQ_USER_ADD    	 				= 700;
    public static final int REQ_USER_DEL    	 				= 701;
    public static final int REQ_USER_UPDATE    	 				= 702;
    public static final int REQ_USER_VIEW    	 				= 703;
     
    /**
     * Codes equal the matching LN_*_EVENT values in LnNetworkAccessResponseEvent, since the
     * server's reply must echo the request type.
     */
    public static final int REQ_ACTIVITY_ADD    	 			= 2000;
    public static final int REQ_ACTIVITY_DEL    	 			= 2001;
    public static final int REQ_ACTIVITY_UPDATE   	 			= 2003;
    public static final int REQ_ACTIVITY_VIEW   	 			= 2004;
    
	public static final int REQ_SERVER_LOGIN 					= 1000;
	public static final int REQ_SERVER_LOGOUT 					= 1001;
	
	public static final int REQ_CLOCK_ADD   	 				= 3000;
    public static final int REQ_CLOCK_DEL   	 				= 3001;
    public static final int REQ_CLOCK_UPDATE   	 				= 3002;
    public static final int REQ_CLOCK_VIEW   	 				= 3003;
	
	public static final int REQ_RULE_ADD                      = 5000;
	public static final int REQ_RULE_DEL                      = 5001;
	public static final int REQ_RULE_UPDATE                   = 5002;
	public static final int REQ_RULE_VIEW                     = 5003;

    /**
     * For server requests, pArg0 holds the query pairs, pArg1 the form pairs and pArg2 the URL
     * string, as submitJSONRequest reads them.
     */
    public LnNetworkAccessRequestEvent(int iEventType, boolean bSync, Object pArg0, Object pArg1, Object pArg2) 
    {
    	super(iEventType, bSync, pArg0, pArg1, pArg2);
    }


}
