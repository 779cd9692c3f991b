/*
 * Tests the JavaScript bridge and WebAppFragment without a page. Requests go as JSON strings to
 * the object registered under "Android", and the main looper is idled so the work they post runs.
 * The checks then read the current fragment, its arguments, the saved login user and the WebView's
 * last loaded URL. Both choose tests feed the same ACTIVITIES list.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnEvent;
import com.dorvalia.ezclocking.ui.AboutFragment;
import com.dorvalia.ezclocking.ui.LoginFragment;
import com.dorvalia.ezclocking.ui.ScannerFragment;
import com.dorvalia.ezclocking.ui.WebAppFragment;
import com.dorvalia.ezclocking.ui.WebAppInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class WebAppTest extends AppTestBase {
	/**
	 * selectedIdx 1 picks the second entry, so the opened activity must be 9, "Bar".
	 */
	private static final String ACTIVITIES = "{\"activities\":[{\"activity_id\":7,\"activity_owner_id\":3,"
			+ "\"activity_owner_username\":\"Bob\",\"title\":\"Shop\"},{\"activity_id\":9,\"activity_owner_id\":3,"
			+ "\"activity_owner_username\":\"Bob\",\"title\":\"Bar\"}],\"selectedIdx\":1,\"total_activities\":2}";

	private WebView webView() {
		return activity.findViewById(R.id.webView);
	}

	private WebAppInterface bridge() {
		return (WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
	}

	@Test
	public void choosingAnActivitySavesTheUserAndOpensTheScanner() {
		show(new WebAppFragment());
		// Event 2 carries the user in param1 and the activity list in param2.
		bridge().sendAndroidReqest("{\"event\":2,\"param1\":{\"username\":\"Bob\",\"email\":\"bob@x.io\",\"userID\":3,"
				+ "\"password\":\"pw\"},\"param2\":" + ACTIVITIES + "}");
		shadowOf(Looper.getMainLooper()).idle();
		ScannerFragment scanner = (ScannerFragment) current();
		LnClockActivity chosen = (LnClockActivity) scanner.getArguments().getSerializable("LnClockActivityObject");
		assertEquals(9, chosen.getActivityID());
		assertEquals("Bar", chosen.getTitle());
		assertEquals("bob@x.io", setting().loadLoginUser().getEmail());
		assertEquals(3, setting().loadLoginUser().getUserID());
	}

	@Test
	public void loginFragmentOpensTheScannerForTheChosenActivity() throws Exception {
		LoginFragment login = show(new LoginFragment());
		login.onWebAppResponse(new LnEvent(2, false, null, new JSONObject(ACTIVITIES), null));
		shadowOf(Looper.getMainLooper()).idle();
		LnClockActivity chosen = (LnClockActivity) current().getArguments().getSerializable("LnClockActivityObject");
		assertEquals(9, chosen.getActivityID());
	}

	@Test
	public void bridgeEventsBackKeyAndReplies() throws Exception {
		WebAppFragment fragment = show(new WebAppFragment());
		// Events 3 and 4 and a string that is not JSON must all leave WebAppFragment shown without
		// throwing.
		bridge().sendAndroidReqest("{\"event\":3,\"param1\":{\"value\":true}}");
		bridge().sendAndroidReqest("{\"event\":4}");
		bridge().sendAndroidReqest("not json");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current() instanceof WebAppFragment);
		assertEquals("1.0", new JSONObject(bridge().getSystemProperty()).optString("versionName"));
		// the key as View.dispatchKeyEvent hands it to the view's key listener
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(webView(), "getListenerInfo"), "mOnKeyListener");
		// Back is consumed and handed to the page as javascript:backRedirection().
		assertTrue(keys.onKey(webView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:backRedirection()", shadowOf(webView()).getLastLoadedUrl());
		// The reply to a request ends with hideProgressBar being called in the page, even for an
		// unknown email.
		fragment.requestPassword("nobody@x.io");
		waitFor(() -> "javascript:hideProgressBar()".equals(shadowOf(webView()).getLastLoadedUrl()));
	}

	@Test
	public void aboutShowsTheGuide() {
		show(new WebAppFragment());
		// The about menu item replaces the screen with AboutFragment showing the bundled guide.
		shadowOf(activity).clickMenuItem(R.id.action_about);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current() instanceof AboutFragment);
		assertEquals("file:///android_asset/guide/index.html", shadowOf((WebView) activity.findViewById(R.id.guideWebView)).getLastLoadedUrl());
	}
}
