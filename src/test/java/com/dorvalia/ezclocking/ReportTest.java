/*
 * Opens ReportFragment for an activity, a user and a date range from 30 days back to the end of
 * today. It checks the calendar JSON the fragment posts to its web view, then the image export.
 * ShadowPostingWebView records the posted url and body instead of loading them, and it paints a
 * fixed 200x100 picture while drawn is true. The export is tried three times: with an empty
 * picture, with a media store that keeps nothing, and with MediaStoreProvider. Only the last try
 * starts a share.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Picture;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.webkit.WebView;

import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnSetting;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.ui.ReportFragment;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs the shadow for every WebView in these tests, so the fragment's post can be read back.
 */
@Config(shadows = ReportTest.ShadowPostingWebView.class)
public class ReportTest extends AppTestBase {
	/** The device's web engine: keeps what is posted and paints a picture of the page. */
	@Implements(WebView.class)
	public static class ShadowPostingWebView extends ShadowWebView {
		String postedUrl;
		byte[] postedData;
		/**
		 * When false, capturePicture returns a picture with nothing recorded in it.
		 */
		boolean drawn = true;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = data;
		}

		@Implementation
		protected Picture capturePicture() {
			Picture picture = new Picture();
			if (drawn) {
				picture.beginRecording(200, 100).drawColor(0xff336699);
				picture.endRecording();
			}
			return picture;
		}
	}

	@Test
	public void allPagesAreJoinedIntoADailyFramePostedToTheCalendar() throws Exception {
		String bob = register("Bob", "bob@x.io");
		int shop = addActivity(bob, "Shop");
		register("Ann", "ann@x.io");
		// Seven clock-ins made today are joined into a single schedule entry, as asserted below.
		for (int i = 0; i < 7; i++)
			post("clock_in.php", bob, "clock_user_id", "" + lastUserId, "activity_id", "" + shop);
		LnUser ann = loginApp("Ann", "ann@x.io");

		LnClockActivity act = new LnClockActivity();
		act.setActivityID(shop);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, -30);
		Calendar end = Calendar.getInstance();
		// The range ends at 23:59 today so that today's clock-ins fall inside it.
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		ReportFragment report = new ReportFragment();
		Bundle args = new Bundle();
		args.putSerializable("LnClockActivityObject", act);
		args.putInt("ClockUserID", ann.getUserID());
		args.putSerializable("CalenderStartDateObject", start);
		args.putSerializable("CalenderEndDateObject", end);
		report.setArguments(args);
		show(report);

		WebView web = activity.findViewById(R.id.reportWebView);
		// Shadow.extract returns this WebView's shadow, whose fields the fragment's post fills in.
		ShadowPostingWebView engine = Shadow.extract(web);
		waitFor(() -> engine.postedUrl != null);
		assertEquals(LnSetting.REMOTE_SERVER_URL + "calendar_view.htm", engine.postedUrl);
		String posted = new String(engine.postedData);
		// The body is the form field jsonObj= followed by the JSON, which is parsed after the
		// prefix.
		assertTrue(posted.startsWith("jsonObj="));
		JSONObject json = new JSONObject(posted.substring("jsonObj=".length()));
		assertEquals(start.getTimeInMillis(), json.getLong("startdate"));
		JSONArray schedule = json.getJSONArray("schedule");
		assertEquals(1, schedule.length());
		String today = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
		// start_date begins with today's date and does not sort after end_date. Both strings share
		// one format, so string order matches time order.
		assertTrue(schedule.getJSONObject(0).getString("start_date").startsWith(today));
		assertTrue(schedule.getJSONObject(0).getString("start_date").compareTo(schedule.getJSONObject(0).getString("end_date")) <= 0);
		// Posting the same JSON to the server page renders a table cell that starts with the end
		// date.
		assertTrue(post("calendar_view.htm", null, "jsonObj", json.toString()).contains("<td>" + schedule.getJSONObject(0).getString("end_date")));

		// nothing drawn yet, then a media store that keeps no image: neither is exported
		engine.drawn = false;
		click(R.id.exportClockTableButton);
		assertEquals("Can't export the image!!!!", ShadowToast.getTextOfLatestToast());
		engine.drawn = true;
		ShadowToast.reset();
		// Registers the refusing provider under the media store authority, so the export's insert
		// gets null.
		Robolectric.setupContentProvider(MediaStoreProvider.Refusing.class, MediaStore.AUTHORITY);
		click(R.id.exportClockTableButton);
		assertEquals("Can't export the image!!!!", ShadowToast.getTextOfLatestToast());
		// A failed export starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		click(R.id.exportClockTableButton);
		// With a keeping store the export starts a chooser whose wrapped intent has type
		// image/png.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
	}
}
