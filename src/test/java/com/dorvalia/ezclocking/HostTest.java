/*
 * Drives HostFragment against the server. It covers listing the owner's activities in a spinner,
 * editing and deleting the selected one, paging its rules, opening a user's clocks, and leaving
 * for the scanner or the add screen. Each test first calls seed, which registers users and
 * activities on the server and logs the app in as Ann. It then calls showHost, which waits until
 * the first page of rules is on screen. The fields carry the ids seed creates into the later
 * assertions and direct server posts.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.ui.ClockActivityAddFragment;
import com.dorvalia.ezclocking.ui.ClockFragment;
import com.dorvalia.ezclocking.ui.HostFragment;
import com.dorvalia.ezclocking.ui.ScannerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HostTest extends AppTestBase {
	/**
	 * Ann's session, passed to post to check on the server what the screen did.
	 */
	private String session;
	/**
	 * Id of Ann's first owned activity, Act0. It stays 0 when seed creates no owned activity.
	 */
	private int shop;
	/**
	 * Ids of the extra users in registration order, each clocked into shop.
	 */
	private final java.util.List<Integer> userIds = new java.util.ArrayList<>();

	/**
	 * Registers Ann and then Carl, whose activity gets a rule for Ann, so she also has an activity
	 * she does not own. The spinner counts asserted below equal owned, so Carl's activity is not
	 * among them. It then adds Ann's activities Act0 upward and the extra users.
	 */
	private void seed(int owned, int users) throws Exception {
		session = register("Ann", "ann@x.io");
		// lastUserId is read right after Ann's register, before the next register replaces it.
		int ann = lastUserId;
		String carl = register("Carl", "carl@x.io");
		int foreign = addActivity(carl, "Carl's");
		post("rule_add.php", carl, "activity_id", "" + foreign, "rule_user_id", "" + ann);
		for (int i = 0; i < owned; i++) {
			int id = addActivity(session, "Act" + i);
			if (i == 0)
				shop = id;
		}
		for (int i = 0; i < users; i++) {
			register("User" + i, "u" + i + "@x.io");
			userIds.add(lastUserId);
			// Each clock-in through Ann's session gives that user a rule row under shop, as the
			// rule counts in the tests show.
			post("clock_in.php", session, "clock_user_id", "" + lastUserId, "activity_id", "" + shop);
		}
		loginApp("Ann", "ann@x.io");
	}

	private ViewGroup rules() {
		return activity.findViewById(R.id.ruleListLayout);
	}

	private Spinner spinner() {
		return activity.findViewById(R.id.activityIDSpinner);
	}

	/**
	 * Child 2 of a rule row holds its buttons. As the tests use them, 0 opens the user's clocks
	 * and 1 deletes the rule.
	 */
	private Button rowButton(int row, int which) {
		return (Button) ((ViewGroup) ((ViewGroup) rules().getChildAt(row)).getChildAt(2)).getChildAt(which);
	}

	/**
	 * The rule list holds one view per rule plus a paging row after them, so ruleRows + 1 children
	 * means the page has been drawn.
	 */
	private void showHost(int ruleRows) throws Exception {
		show(new HostFragment());
		waitFor(() -> rules().getChildCount() == ruleRows + 1);
	}

	@Test
	public void ownedActivitiesArePagedIntoTheSpinnerWithDetails() throws Exception {
		// Seven owned activities give seven spinner entries, each shown as "id - title", and the
		// first one is selected with its details visible.
		seed(7, 0);
		showHost(1);
		assertEquals(7, spinner().getAdapter().getCount());
		assertEquals(shop + " - Act0", spinner().getAdapter().getItem(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activityViewLayout).getVisibility());
		assertEquals("Act0", ((EditText) activity.findViewById(R.id.activityTitleEditText)).getText().toString());
		Button clockIn = activity.findViewById(R.id.activityDefaultClockInButton);
		assertEquals("09:00:00", clockIn.getText().toString());
		clockIn.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Picking 7:45 in the time dialog rewrites the button as 07:45:00, the same seconds format
		// as the default 09:00:00.
		picker.updateTime(7, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:45:00", clockIn.getText().toString());
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// Refresh reloads both lists, and the wait passes only once both come back at their
		// earlier sizes.
		waitFor(() -> rules().getChildCount() == 2 && spinner().getAdapter().getCount() == 7);
	}

	@Test
	public void updateAndDeleteTheSelectedActivity() throws Exception {
		seed(2, 0);
		showHost(1);
		// An empty expiry fails the input check and shows the invalid-input alert. The later valid
		// update is then found on the server as the exact JSON fragment in updated.
		type(R.id.activityAccessExpiryEditText, "");
		click(R.id.activityUpdateButton);
		assertEquals(text(R.string.dialog_invalid_input_title), alertTitle());
		alert().dismiss();
		click(R.id.activityDefaultClockInButton);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(R.id.activityAccessTypeToggleButton);
		click(R.id.activityUpdateButton);
		// Waits for the progress dialog to close as well as the toast, so the delete click below
		// is not made while the update is still running.
		waitFor(() -> "Activity updated".equals(ShadowToast.getTextOfLatestToast()) && !((HostFragment) current()).isShowingProgressDialog());
		String updated = "\"title\":\"Act0\",\"default_clock_in\":\"06:15:00\",\"default_clock_out\":\"18:00:00\",\"default_expiry\":-1,\"default_location_clock_in_en\":1";
		assertTrue(post("activity_view.php", session).contains(updated));
		click(R.id.activityDeleteButton);
		assertEquals(text(R.string.dialog_activity_delete_title), alertTitle());
		// Answering with choice 0 confirms the delete. The updated fragment is then gone from the
		// server and one activity is left in the spinner.
		answer(0);
		waitFor(() -> "Activity deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(post("activity_view.php", session).contains(updated));
		waitFor(() -> spinner().getAdapter().getCount() == 1);
	}

	@Test
	public void rulesArePagedAndAnotherUsersRuleIsDeleted() throws Exception {
		// Ann's own rule plus five users make six rules, so the first page shows five and the
		// label reads "Page :1/2".
		seed(1, 5);
		showHost(5);
		// Child 5, after the five rule rows, is the paging row. Its child 1 is the page label and
		// its child 2 moves to the next page.
		TextView info = (TextView) ((ViewGroup) rules().getChildAt(5)).getChildAt(1);
		assertEquals("Page :1/2", info.getText().toString());
		assertEquals("Ann", ((TextView) rules().getChildAt(0).findViewById(R.id.ruleUsernameTextView)).getText().toString());
		// Ann's own row has its delete button disabled, while another user's row has it enabled.
		assertFalse(rowButton(0, 1).isEnabled());
		assertTrue(rowButton(1, 1).isEnabled());
		((ViewGroup) rules().getChildAt(5)).getChildAt(2).performClick();
		// Page 2 holds the sixth rule, User4, plus the paging row. Child 0 of that paging row goes
		// back to page 1.
		waitFor(() -> rules().getChildCount() == 2);
		assertEquals("User4", ((TextView) rules().getChildAt(0).findViewById(R.id.ruleUsernameTextView)).getText().toString());
		((ViewGroup) rules().getChildAt(1)).getChildAt(0).performClick();
		waitFor(() -> rules().getChildCount() == 6);

		// Deletes User0 in row 1. After the reload User1 moves up to row 1 and the page is full
		// again, since the last rule shifts in.
		rowButton(1, 1).performClick();
		assertEquals(text(R.string.dialog_rule_delete_title), alertTitle());
		answer(0);
		waitFor(() -> !post("rule_view.php", session, "activity_id", "" + shop).contains("User0"));
		waitFor(() -> rules().getChildCount() == 6 && "User1".equals(((TextView) rules().getChildAt(1).findViewById(R.id.ruleUsernameTextView)).getText().toString()));

		rowButton(1, 0).performClick();
		// Idling the main looper lets the fragment change finish before current() is read.
		shadowOf(Looper.getMainLooper()).idle();
		ClockFragment clocks = (ClockFragment) current();
		assertEquals((int) userIds.get(1), clocks.getArguments().getInt("ClockUserID"));
	}

	@Test
	public void choosingAnotherActivityListsItsRules() throws Exception {
		// Act0 lists Ann and User0, and the second activity gets Dan through a clock-in. Selecting
		// spinner entry 1 lists the second activity's rules with Dan in row 1, and his button 0
		// opens ClockFragment for his id.
		seed(1, 1);
		int second = addActivity(session, "Second");
		register("Dan", "dan@x.io");
		post("clock_in.php", session, "clock_user_id", "" + lastUserId, "activity_id", "" + second);
		showHost(2);
		spinner().setSelection(1);
		waitFor(() -> "Dan".equals(((TextView) rules().getChildAt(1).findViewById(R.id.ruleUsernameTextView)).getText().toString()));
		rowButton(1, 0).performClick();
		waitFor(() -> current() instanceof ClockFragment && ((ViewGroup) activity.findViewById(R.id.clockListLinearLayout)).getChildCount() == 2);
		assertEquals(lastUserId, current().getArguments().getInt("ClockUserID"));
	}

	@Test
	public void createScannerAndNoOwnedActivity() throws Exception {
		// The scanner receives the selected activity as its argument. Popping back reloads the
		// host screen before the create button opens the add screen.
		seed(1, 0);
		showHost(1);
		click(R.id.activityQRScannerButton);
		ScannerFragment scanner = (ScannerFragment) current();
		assertEquals(shop, ((LnClockActivity) scanner.getArguments().getSerializable("LnClockActivityObject")).getActivityID());
		activity.getSupportFragmentManager().popBackStackImmediate();
		waitFor(() -> current() instanceof HostFragment && rules().getChildCount() == 2);
		click(R.id.activityCreateButton);
		assertTrue(current() instanceof ClockActivityAddFragment);
		activity.getSupportFragmentManager().popBackStackImmediate();
		waitFor(() -> current() instanceof HostFragment && !((HostFragment) current()).isShowingProgressDialog());

		// With its only owned activity deleted on the server, a refresh sends the host screen on
		// to ClockActivityAddFragment.
		post("activity_del.php", session, "activity_id", "" + shop);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		waitFor(() -> current() instanceof ClockActivityAddFragment);
	}
}
