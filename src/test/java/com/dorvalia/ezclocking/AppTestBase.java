package com.dorvalia.ezclocking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;

import com.dorvalia.ezclocking.core.LnPreference;
import com.dorvalia.ezclocking.core.LnSetting;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.ui.MainActivity;
import com.dorvalia.ezclocking.ui.ModeFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.TimeClockServer;

/**
 * Runs the app under Robolectric against the server stand-in started in the test's process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected TimeClockServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		server = new TimeClockServer(0, minAppVersion());
		server.start();
		LnSetting.REMOTE_SERVER_URL = "http://127.0.0.1:" + server.port() + "/php/";
	}

	protected String minAppVersion() {
		return null;
	}

	@After
	public void stopServer() {
		if (controller != null)
			controller.pause();
		server.stop();
	}

	protected LnSetting setting() {
		return new LnSetting(RuntimeEnvironment.getApplication());
	}

	/** Posts name/value pairs to a page of the stand-in, as the given session. */
	protected String post(String page, String session, String... pairs) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(LnSetting.REMOTE_SERVER_URL + page).openConnection();
		c.setDoOutput(true);
		if (session != null)
			c.setRequestProperty("Cookie", "PHPSESSID=" + session);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i > 0 ? "&" : "").append(pairs[i]).append("=").append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		String cookie = c.getHeaderField("Set-Cookie");
		String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return cookie != null ? text + "\nSet-Cookie: " + cookie : text;
	}

	protected static String field(String reply, String name) {
		Matcher m = Pattern.compile("\"?" + name + "\"?[:=]\"?([^\",;}]*)").matcher(reply);
		return m.find() ? m.group(1) : null;
	}

	/** The id of the user registered last. */
	protected int lastUserId;

	/** Registers a user and returns the session of its login. */
	protected String register(String name, String email) throws Exception {
		lastUserId = Integer.parseInt(field(post("user_add.php", null, "username", name, "email", email, "password", "pw", "confirm_password", "pw"), "user_id"));
		return field(post("login.php", null, "email", email, "password", "pw"), "PHPSESSID");
	}

	protected int addActivity(String session, String title) throws Exception {
		return Integer.parseInt(field(post("activity_add.php", session, "activity_title", title), "activity_id"));
	}

	/** Saves the user as the app's login user, password "pw", with no session cookie. */
	protected LnUser saveUser(int id, String name, String email) {
		LnUser user = new LnUser();
		user.setUserID(id);
		user.setUserName(name);
		user.setEmail(email);
		user.setPassword("pw");
		setting().saveLoginUser(user);
		return user;
	}

	/** The app's state after a login: the user saved and the session cookie stored. */
	protected LnUser loginApp(String name, String email) throws Exception {
		String reply = post("login.php", null, "email", email, "password", "pw");
		LnUser user = saveUser(Integer.parseInt(field(reply, "user_id")), name, email);
		LnSetting setting = setting();
		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", field(reply, "PHPSESSID"));
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		setting.saveCookie(cookie);
		return user;
	}

	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Starts the app and runs it past the splash, whose delayed move to the web app would otherwise come later. */
	protected void startPastSplash() {
		start();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
	}

	/** Starts the app and puts the fragment in R.id.container, as moveToFragment does. */
	protected <T extends Fragment> T show(T fragment) {
		if (activity == null)
			startPastSplash();
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	/** The QR expiry stored before the client screen opens, so that every run shows the same codes. */
	protected static final long CODE_EXPIRY = 4102444799000L;

	/** Opens the client screen from the mode screen, with CODE_EXPIRY stored. */
	protected void openClient() {
		LnPreference preference = setting().loadPreferrence();
		preference.setQRCodeExpiry(new java.util.Date(CODE_EXPIRY));
		setting().savePreferrence(preference);
		show(new ModeFragment());
		click(R.id.clientButton);
	}

	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until the condition holds, while the network thread works. */
	protected void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected void click(int id) {
		((Button) activity.findViewById(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alert shown last, when it is showing and is not the progress dialog. */
	protected AlertDialog alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	protected String alertTitle() {
		AlertDialog d = alert();
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}

	protected void answer(int which) {
		alert().getButton(which == 0 ? DialogInterface.BUTTON_POSITIVE : which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a date in the date picker that the button opens. */
	protected void pickDate(int button, java.util.Calendar date) {
		click(button);
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.get(java.util.Calendar.YEAR), date.get(java.util.Calendar.MONTH), date.get(java.util.Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String text(int id) {
		return activity.getString(id);
	}
}
