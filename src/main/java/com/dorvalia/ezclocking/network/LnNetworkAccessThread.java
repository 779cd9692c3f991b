/*
 * Worker thread that turns each queued request event into an HTTP POST and each outcome into a
 * response event. processEvent calls submitJSONRequest, which appends encoded query pairs to the
 * URL, posts form pairs through a cookie store kept in LnSetting, reads the body and pulls out the
 * JSON between <__Response> markers; the result goes to dispatchEvent, and responseEvent forwards
 * response events to the registered listener. REQ_DESTORY_THREAD is the one request
 * isTerminateEvent flags and that yields no response. Register the listener before queuing
 * requests, or their responses are dropped.
 */
package com.dorvalia.ezclocking.network;

import android.util.Log;

import com.dorvalia.ezclocking.core.LnEvent;
import com.dorvalia.ezclocking.core.LnSetting;
import com.dorvalia.ezclocking.core.LnThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class LnNetworkAccessThread extends LnThread {
	/**
	 * Only one listener; registering again replaces it.
	 */
	private LnNetworkAccessListener m_pNetworkAccessListener = null;
	private LnSetting m_pSettings = null;
	/**
	 * Shared by every request of this thread, so cookies set by one reply go out with later
	 * requests.
	 */
	private CookieStore m_pCookieStore = null;

	public LnNetworkAccessThread(LnSetting pSetting) {
		m_pSettings = pSetting;
		m_pCookieStore = new LnNetworkAccessCookieStore(m_pSettings);
	}

	public void registerNetworkAccessListener(LnNetworkAccessListener pListener) {
		m_pNetworkAccessListener = pListener;
	}

	public void sendMessage(int iEventType, Object pArg0, Object pArg1,
			Object pArg2, boolean bSync) {
		LnNetworkAccessRequestEvent event = new LnNetworkAccessRequestEvent(
				iEventType, bSync, pArg0, pArg1, pArg2);
		// Wraps the arguments in a request event and queues it with the inherited
		// LnThread.sendMessage.
		sendMessage(event);
	}

	public JSONObject parseResponse(String jsonStreamData) {
        JSONObject jObject = null;
        try {
            // get the response element
            String jsonTokens = jsonStreamData.split("<__Response>")[1].split("</__Response>")[0];
            jObject = new JSONObject(jsonTokens);
        }
        catch (Exception e) {
            Log.d("AppLog", "parseResponse jsonStreamData =" + jsonStreamData);
            Log.d("AppLog", "parseResponse parse_error =" +  e.toString() );
        }
        return jObject;
    }
	
	public LnNetworkAccessResponseEvent  submitJSONRequest(LnNetworkAccessRequestEvent pRequestEvent)
	{
		LnNetworkAccessResponseEvent responseEvent = new LnNetworkAccessResponseEvent();
		HttpContext localContext = new BasicHttpContext();
		// A new DefaultHttpClient is built per request, so cookies persist only through this
		// context attribute.
		localContext.setAttribute(ClientContext.COOKIE_STORE, m_pCookieStore);
		responseEvent.setEventType(pRequestEvent.getEventType());
		// These casts run before the try, so an argument of another type throws ClassCastException
		// out of this method instead of becoming an error code.
		List<NameValuePair> getPairs = (List<NameValuePair>)pRequestEvent.getArg0();
		List<NameValuePair> postPairs = (List<NameValuePair>)pRequestEvent.getArg1();
    	String url = (String)pRequestEvent.getArg2();
    	// Pairs (a,1),(b,2) turn base into base?a=1&b=2. Names and values are URL-encoded, so
    	// "0,5" goes as "0%2C5". An empty list leaves the URL unchanged.
		try{
    	for (int i = 0; i < getPairs.size(); i++) {
    		if (i == 0) url += "?";
    		url += URLEncoder.encode(getPairs.get(i).getName(), "UTF-8");
    		url += "=";
    		url += URLEncoder.encode(getPairs.get(i).getValue(), "UTF-8");
    		if (i < getPairs.size() - 1) url += "&";
    	}

        HttpPost httppost = new HttpPost(url);
			HttpClient httpclient = new DefaultHttpClient();
			httppost.setEntity(new UrlEncodedFormEntity(postPairs, "UTF-8"));
			
	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost, localContext);
	        HttpEntity entity = response.getEntity();


	        // With no entity the response keeps LN_UNDEFINED_CODE and no arguments, yet is still
	        // returned and dispatched.
	        if (entity != null) {
	            InputStream instream = entity.getContent();
	            String result= convertStreamToString(instream);
				JSONObject jsonObject = parseResponse(result);
				if(jsonObject != null)
				{
					// Expects {"response":{"event":..,"code":..,"message":..}}; a missing event or
					// code key likewise throws JSONException, caught below as a connection error.
					JSONObject queryResponse = jsonObject.getJSONObject("response");
					int event = queryResponse.getInt("event");
					int code = queryResponse.getInt("code");
					// Throws a JSONException when "message" is missing, so such a reply ends in
					// the generic catch below, as a connection error.
					queryResponse.getString("message");
					if(event != responseEvent.getEventType())
					{
						// Assert failures throw an Error, which neither catch below handles, so a
						// mismatched reply leaves this method.
						Assert.assertTrue("Response/Request not sync", false);
					}
					responseEvent.setResponseCode(code);	
					responseEvent.setArg0(pRequestEvent);	
					// Arg1 is the whole parsed object, not just its "response" part.
					responseEvent.setArg1(jsonObject);	
				}
				else
				{
					responseEvent.setResponseCode(LnNetworkAccessResponseEvent.LN_NETWORK_CONNECTION_ERROR);	
					responseEvent.setArg0(pRequestEvent);	
				}
				
	        }
		} catch (IOException e) {
			// Covers IOException from URL encoding, execute or getContent.
			responseEvent.setResponseCode(LnNetworkAccessResponseEvent.LN_NETWORK_CONNECTION_ERROR);	
			responseEvent.setArg0(pRequestEvent);	
		}catch(Exception e)
		{
			// a reply that can't be read is reported like one that has no response element
			responseEvent.setResponseCode(LnNetworkAccessResponseEvent.LN_NETWORK_CONNECTION_ERROR);	
			responseEvent.setArg0(pRequestEvent);	
		}
		return responseEvent;
	}

	private String convertStreamToString(InputStream inputStream) {
		try {
			// Each line gets "\n", so a body of "a\r\nb" comes back as "a\nb\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			return sb.toString();
			
		} catch (IOException e) {
			e.printStackTrace();
			Assert.assertTrue(e.toString(), false);
		} finally {
			try {
				// Closes the stream whether reading succeeded or not.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				Assert.assertTrue(e.toString(), false);
			}
		}
		Assert.assertTrue("convertStreamToString error", false);
		return null;
	}

	@Override
	public void processEvent(LnEvent pEvent) {
		if (pEvent instanceof LnNetworkAccessRequestEvent) {
			LnNetworkAccessResponseEvent responseEvent = null;
			switch (pEvent.getEventType()) {

			// The stop request makes no response, so the listener hears nothing for it.
			case LnNetworkAccessRequestEvent.REQ_DESTORY_THREAD:
				break;

			default:
				responseEvent = submitJSONRequest((LnNetworkAccessRequestEvent) pEvent);
				break;
			}

			if (responseEvent != null) {
				dispatchEvent(responseEvent);
			}
		} else {
			// Only request events are expected on this queue; anything else fails an assertion.
			Assert.assertTrue("processEvent wrong type" + pEvent.getEventType(), false);
		}
	}

	@Override
	public void responseEvent(LnEvent pEvent) {
		if (pEvent instanceof LnNetworkAccessResponseEvent) {
			// A null listener means the response is dropped without notice.
			if (m_pNetworkAccessListener != null) {
				m_pNetworkAccessListener
						.onNetworkResponse((LnNetworkAccessResponseEvent) pEvent);
			}
		} else {
			Assert.assertTrue("responseEvent wrong type", false);
		}
	}

	@Override
	public boolean isTerminateEvent(LnEvent pEvent) {
		boolean bTerminate = false;
		if (pEvent instanceof LnNetworkAccessRequestEvent) {
			switch (pEvent.getEventType()) {
			case LnNetworkAccessRequestEvent.REQ_DESTORY_THREAD:
				bTerminate = true;
				break;

			default:
				break;
			}
		} else {
			Assert.assertTrue("processEvent wrong type" + pEvent.getEventType(), false);
		}
		return bTerminate;
	}
}
