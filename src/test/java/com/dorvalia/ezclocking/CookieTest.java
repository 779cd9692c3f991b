/*
 * Checks the session cookie's path between the server, LnNetworkAccessThread and the store behind
 * LnSetting. A login saves it, later requests send it back and a logout drops it. The store alone
 * prunes expired cookies and clears all of them. After the stored app version is changed, a new
 * LnSetting starts with no user and no cookie. The first test sends real requests through one
 * thread built on one setting, so that thread and setting share the same cookie store for the
 * whole test.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvalia.ezclocking.core.LnSetting;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessCookieStore;
import com.dorvalia.ezclocking.network.LnNetworkAccessRequestEvent;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;
import com.dorvalia.ezclocking.network.LnNetworkAccessThread;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The session cookie kept through LnSetting. */
public class CookieTest extends AppTestBase {
	/**
	 * Reads pairs two at a time as name then value, so callers must pass an even count. Sends them
	 * as the POST body with an empty query list to the given server page and returns only the
	 * response code.
	 */
	private int request(LnNetworkAccessThread thread, int event, String page, String... pairs) {
		ArrayList<NameValuePair> post = new ArrayList<>();
		for (int i = 0; i < pairs.length; i += 2)
			post.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		return thread.submitJSONRequest(new LnNetworkAccessRequestEvent(event, false, new ArrayList<NameValuePair>(), post,
				LnSetting.REMOTE_SERVER_URL + page)).getResponseCode();
	}

	@Test
	public void theSessionCookieIsSavedSentBackAndDeleted() throws Exception {
		register("Ann", "ann@x.io");
		LnSetting setting = setting();
		LnNetworkAccessThread thread = new LnNetworkAccessThread(setting);
		// The same page answers 104 before login and 100 after it, with only the login in between.
		assertEquals(104, request(thread, 2004, "activity_view.php"));
		assertEquals(100, request(thread, 1000, "login.php", "email", "ann@x.io", "password", "pw"));
		// The cookie saved by the login is read back through the same setting the thread was built
		// on.
		assertEquals("PHPSESSID", setting.loadCookies().get(0).getName());
		assertEquals(100, request(thread, 2004, "activity_view.php"));
		// a query value with a space goes encoded
		ArrayList<NameValuePair> query = new ArrayList<>();
		// The value "0, 1" holds a comma and a space, and the maxrows of 1 in the reply shows the
		// server received it as sent.
		query.add(new BasicNameValuePair("limit", "0, 1"));
		LnNetworkAccessResponseEvent page = thread.submitJSONRequest(new LnNetworkAccessRequestEvent(2004, false, query,
				new ArrayList<NameValuePair>(), LnSetting.REMOTE_SERVER_URL + "activity_view.php"));
		assertEquals(1, ((JSONObject) page.getArg1()).getInt("maxrows"));
		// Logout leaves the store empty, so the next request to the page again answers 104.
		assertEquals(100, request(thread, 1001, "logout.php"));
		assertTrue(setting.loadCookies().isEmpty());
		assertEquals(104, request(thread, 2004, "activity_view.php"));
	}

	@Test
	public void expiredCookiesAreDroppedAndClearEmptiesTheStore() {
		LnSetting setting = setting();
		LnNetworkAccessCookieStore store = new LnNetworkAccessCookieStore(setting);
		BasicClientCookie old = new BasicClientCookie("old", "1");
		old.setExpiryDate(new Date(System.currentTimeMillis() - 60000));
		BasicClientCookie live = new BasicClientCookie("live", "2");
		live.setExpiryDate(new Date(System.currentTimeMillis() + 3600000));
		store.addCookie(old);
		store.addCookie(live);
		// The value is stored percent-encoded, and the assertion below reads it back with %22 as a
		// double quote and %5C as a backslash.
		store.addCookie(new BasicClientCookie("session", "a%22b%5Cc"));
		assertEquals(3, store.getCookies().size());
		store.clearExpired(new Date());
		assertEquals(2, store.getCookies().size());
		assertTrue(store.getCookies().stream().noneMatch(c -> c.getName().equals("old")));
		assertTrue(store.getCookies().stream().anyMatch(c -> c.getValue().equals("a\"b\\c")));
		store.clear();
		assertTrue(store.getCookies().isEmpty());
	}

	@Test
	public void aNewAppVersionClearsTheStoredUserAndCookies() {
		Context context = RuntimeEnvironment.getApplication();
		LnSetting setting = setting();
		LnUser user = new LnUser();
		user.setUserName("Ann");
		user.setEmail("ann@x.io");
		user.setPassword("pw");
		setting.saveLoginUser(user);
		setting.saveCookie(new BasicClientCookie("PHPSESSID", "abc"));
		// A second LnSetting still reads the saved user while the version is unchanged.
		assertEquals("Ann", setting().loadLoginUser().getUserName());
		context.getSharedPreferences("APP_VERSION", 0).edit().putString("version", "0").commit();
		LnSetting next = setting();
		assertNull(next.loadLoginUser());
		assertTrue(next.loadCookies().isEmpty());
	}
}
