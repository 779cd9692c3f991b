/*
 * Checks the clock record screen reached from the client's activity list (paging, date filters,
 * deletion by the activity's owner and the report button), plus the form that adds an activity.
 * Records are made on the server with clock_in.php under Bob's session before the app opens them,
 * and results are checked both on screen and by posting to the server again.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalia.ezclocking.ui.ClientFragment;
import com.dorvalia.ezclocking.ui.ClockActivityAddFragment;
import com.dorvalia.ezclocking.ui.ClockFragment;
import com.dorvalia.ezclocking.ui.HostFragment;
import com.dorvalia.ezclocking.ui.ReportFragment;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Clock records (reached from the client's activity list) and adding an activity. */
public class ClockTest extends AppTestBase {
	/**
	 * Bob's session cookie, used to clock users in.
	 */
	private String bob;
	/**
	 * Id of the activity Bob owns.
	 */
	private int shop;

	private ViewGroup clocks() {
		return activity.findViewById(R.id.clockListLinearLayout);
	}

	/** Bob owns Shop and clocks Ann in n times; the given user opens their records of it. */
	private void openClocks(String name, String email, int n, int rows) throws Exception {
		// Ann registers after Bob, so lastUserId is hers in the clock-in loop. The client list
		// then has one activity plus the pager row, hence two children, and the third child of
		// that row opens the clock screen; the clock list also ends with a pager row, so the wait
		// is for rows + 1.
		bob = register("Bob", "bob@x.io");
		shop = addActivity(bob, "Shop");
		register("Ann", "ann@x.io");
		for (int i = 0; i < n; i++)
			post("clock_in.php", bob, "clock_user_id", "" + lastUserId, "activity_id", "" + shop);
		loginApp(name, email);
		openClient();
		ViewGroup list = activity.findViewById(R.id.activityListLayout);
		waitFor(() -> list.getChildCount() == 2);
		((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current() instanceof ClockFragment);
		waitFor(() -> clocks().getChildCount() == rows + 1);
	}

	@Test
	public void aUserPagesTheirRecordsAndCannotDelete() throws Exception {
		openClocks("Ann", "ann@x.io", 6, 5);
		assertEquals("Ann", ((TextView) activity.findViewById(R.id.usernameTextView)).getText().toString());
		TextView info = (TextView) ((ViewGroup) clocks().getChildAt(5)).getChildAt(1);
		assertEquals("Page :1/2", info.getText().toString());
		// Ann is clocked in but does not own Shop, so the delete button on her record is disabled.
		assertFalse(((ViewGroup) clocks().getChildAt(0)).getChildAt(2).isEnabled());
		((ViewGroup) clocks().getChildAt(5)).getChildAt(2).performClick();
		// Six records at five per page leave one on page 2, plus the pager row.
		waitFor(() -> clocks().getChildCount() == 2);
	}

	@Test
	public void dateFiltersRefuseAStartAfterTheEnd() throws Exception {
		openClocks("Ann", "ann@x.io", 2, 2);
		Button start = activity.findViewById(R.id.activityStartDateFilterButton);
		String from = start.getText().toString();
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, 3);
		pickDate(R.id.activityStartDateFilterButton, later);
		// A start date three days ahead falls after the end filter, so it is refused and the start
		// button keeps its old text.
		assertEquals(text(R.string.dialog_invalid_input_title), alertTitle());
		answer(0);
		assertEquals(from, start.getText().toString());
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(R.id.activityEndDateFilterButton, yesterday);
		// An end of yesterday leaves out both of today's records, so only the pager row remains;
		// moving the end three days on brings them back as two rows plus the pager.
		waitFor(() -> clocks().getChildCount() == 1);
		pickDate(R.id.activityEndDateFilterButton, later);
		waitFor(() -> clocks().getChildCount() == 3);
		click(R.id.reportButton);
		ReportFragment report = (ReportFragment) current();
		// The report screen gets the same activity, matched by its id.
		assertEquals(shop, ((com.dorvalia.ezclocking.core.LnClockActivity) report.getArguments().getSerializable("LnClockActivityObject")).getActivityID());
	}

	@Test
	public void theOwnerDeletesARecord() throws Exception {
		bob = register("Bob", "bob@x.io");
		int bobId = lastUserId;
		shop = addActivity(bob, "Shop");
		// Bob clocks himself in twice, so as owner he sees two records with delete enabled.
		post("clock_in.php", bob, "clock_user_id", "" + bobId, "activity_id", "" + shop);
		post("clock_in.php", bob, "clock_user_id", "" + bobId, "activity_id", "" + shop);
		loginApp("Bob", "bob@x.io");
		openClient();
		ViewGroup list = activity.findViewById(R.id.activityListLayout);
		waitFor(() -> list.getChildCount() == 2);
		((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
		waitFor(() -> current() instanceof ClockFragment && clocks().getChildCount() == 3);
		Button delete = (Button) ((ViewGroup) clocks().getChildAt(0)).getChildAt(2);
		assertTrue(delete.isEnabled());
		delete.performClick();
		assertEquals(text(R.string.dialog_clock_delete_title), alertTitle());
		answer(0);
		waitFor(() -> "clock view deleted".equals(ShadowToast.getTextOfLatestToast()) && clocks().getChildCount() == 2);
		// The server confirms the deletion: one record is left for the activity.
		assertTrue(post("clock_view.php", bob, "activity_id", "" + shop).contains("\"total_clocks\":1"));
	}

	@Test
	public void addingAnActivityChecksTheTitleAndExpiryThenOpensTheHost() throws Exception {
		register("Ann", "ann@x.io");
		loginApp("Ann", "ann@x.io");
		show(new ClockActivityAddFragment());
		click(R.id.activityCreateButton);
		// An empty title is refused, and so is a title with an empty expiry.
		assertEquals(text(R.string.dialog_invalid_input_title), alertTitle());
		answer(0);
		type(R.id.activityTitleEditText, "Depot");
		type(R.id.activityAccessExpiryEditText, "");
		click(R.id.activityCreateButton);
		assertEquals(text(R.string.dialog_invalid_input_title), alertTitle());
		answer(0);
		// An expiry of -1 passes the check.
		type(R.id.activityAccessExpiryEditText, "-1");
		click(R.id.activityDefaultClockOutButton);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(16, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The picked time 16:30 is shown with seconds, the same form the server later returns as
		// default_clock_out.
		assertEquals("16:30:00", ((Button) activity.findViewById(R.id.activityDefaultClockOutButton)).getText().toString());
		type(R.id.activityTitleEditText, "Depot");
		click(R.id.activityCreateButton);
		waitFor(() -> current() instanceof HostFragment && "Activity added".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh login session reads the activity list back, to check that the title and the
		// clock-out time were stored.
		String list = post("activity_view.php", field(post("login.php", null, "email", "ann@x.io", "password", "pw"), "PHPSESSID"));
		assertTrue(list.contains("\"title\":\"Depot\"") && list.contains("\"default_clock_out\":\"16:30:00\""));
	}
}
