/*
 * Lets the logged-in user manage the clocking activities they own and the per-user rules of the
 * one picked in a spinner. onResume binds the panel views through the host activity, wires their
 * buttons and starts a fresh request for the activity list. onNetworkResponse keeps each returned
 * page's owned activities and requests the next page until the total is reached. It then fills the
 * spinner and asks for the selected activity's rules, whose response redraws the rule list.
 * Handlers find their activity by indexing m_pActivityList with the spinner's selected position,
 * so the list and the spinner must be filled in the same order before any button is used.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnClockRule;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class HostFragment extends LnFragment {

	/* attributes */
	public static int MAX_TABLE_ROWS = 5;
	/**
	 * Host activity saved in onAttach; every view in onResume is looked up through it, so the
	 * fragment's layout must already be in the activity's hierarchy by then.
	 */
	private Activity m_pActivity;
	/**
	 * Owned activities in spinner order, so spinner position i is list index i. Cleared when a new
	 * list walk starts and appended to for each later page of that walk.
	 */
	private ArrayList<LnClockActivity> m_pActivityList;
	/**
	 * Created in onAttach with MAX_TABLE_ROWS rows per page; each rule response clears it and
	 * stores only the returned page.
	 */
	private LnTable<LnClockRule> m_pRuleTable;
	/**
	 * ID of the activity whose rules were last requested, set in reloadRuleTable and read by the
	 * spinner listener.
	 */
	private int m_iRuleActivityID;

	/* Activity view related */
	private View m_pActivityViewLayout;
	private EditText m_pActivityTitleEditText;
	private EditText m_pActivityAccessExpiryEditText;
	private Button m_pActivityDefaultClockInButton;
	private Button m_pActivityDefaultClockOutButton;
	private ToggleButton m_pActivityAccessTypeToggleButton;
	private Button m_pActivityQRScannerButton;
	private Button m_pActivityUpdateButton;
	private Button m_pActivityCreateButton;
	private Button m_pActivityDeleteButton;
	/**
	 * Container that updateRuleLayoutTable empties and refills with rule rows and a page control
	 * row.
	 */
	private LinearLayout m_pRuleListLayout;
	private Spinner m_pActivityIDSpinner;

	/* UI related methods */
	private void updateRuleLayoutTable(LinearLayout layout, LnPage<LnClockRule> pPage) {
		// Redraws the rule list from one page: an inflated row per rule with user name, time since
		// last clocking, a view button and a delete button, then a row with page info and
		// previous/next buttons.
		LinearLayout ll;
		TextView text;
		Button btn;
		LnClockRule pRule;
		LnUser pUser;
		String strLastUpdate;
		LinearLayout ctrll;

		// Old rows go first so a redraw replaces the list instead of appending to it.
		layout.removeAllViews();
		layout.removeAllViewsInLayout();
		for (int i = 0; i < pPage.getPageSize(); i++) {
			ll = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_rule_view, null, false);

			pRule = pPage.getItem(i);
			pUser = pRule.getRuleUser();

			text = (TextView) ll.findViewById(R.id.ruleUsernameTextView);
			text.setText(pUser.getUserName());
			Date localTime = convertDeviceTime(pRule.getLastClockingTime());
			long diff = System.currentTimeMillis() - localTime.getTime();
			// The elapsed milliseconds are split into days, hours and minutes. 90061000 ms (1 day,
			// 1 h, 1 min) is shown as days only. Anything under a minute shows 0 minutes.
			long diffMinutes = diff / (60 * 1000) % 60;
			long diffHours = diff / (60 * 60 * 1000) % 24;
			long diffDays = diff / (24 * 60 * 60 * 1000);
			// The largest non-zero unit wins: 7200000 ms gives 0 days and 2 hours, so the text is
			// hours.
			if (diffDays > 0) {
				strLastUpdate = diffDays + " " + getResources().getString(R.string.textview_days) + " " + getResources().getString(R.string.textview_ago);
			} else if (diffHours > 0) {
				strLastUpdate = diffHours + " " + getResources().getString(R.string.textview_hours) + " " + getResources().getString(R.string.textview_ago);
			} else {
				strLastUpdate = diffMinutes + " " + getResources().getString(R.string.textview_mins) + " " + getResources().getString(R.string.textview_ago);
			}
			text = (TextView) ll.findViewById(R.id.ruleLastaccessTextView);
			text.setText(strLastUpdate);
			btn = (Button) ll.findViewById(R.id.ruleViewButton);
			// The row index is stored as the button's id so the shared listener can find its rule;
			// the button is looked up before its id is changed.
			btn.setId(i);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Row id split into page and row: with 5 rows per page, id 3 gives page 0, row
					// 3.
					int pageIdx = v.getId() / m_pRuleTable.getPageMaxRows();
					int offset = v.getId() % m_pRuleTable.getPageMaxRows();
					ClockFragment fragment = new ClockFragment();
					Bundle bundle = new Bundle();
					LnPage<LnClockRule> pRulePage = m_pRuleTable.getPage(pageIdx);
					// The activity is taken from the spinner at click time and passed with the
					// rule user's ID to the clock screen.
					LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());
					LnClockRule pRule = pRulePage.getItem(offset);
					LnUser pRuleUser = pRule.getRuleUser();
					bundle.putSerializable("LnClockActivityObject", pActivity);
					bundle.putInt("ClockUserID", pRuleUser.getUserID());
					fragment.setArguments(bundle);
					moveToFragment(fragment, true);
				}
			});
			btn = (Button) ll.findViewById(R.id.ruleDeleteButton);
			btn.setId(i);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copied into a final local so the dialog's listener can read the clicked
					// button's id.
					final View v_inner = v;
					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int pageIdx = v_inner.getId() / m_pRuleTable.getPageMaxRows();
							int offset = v_inner.getId() % m_pRuleTable.getPageMaxRows();
							LnPage<LnClockRule> pRulePage = m_pRuleTable.getPage(pageIdx);
							LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());
							LnClockRule pRule = pRulePage.getItem(offset);
							LnUser pRuleUser = pRule.getRuleUser();
							// The logged-in user's ID is sent with the rule's activity and user
							// IDs; a successful delete reloads the whole activity list.
							LnUser user = getSetting().loadLoginUser();
							requestRuleDel(offset, m_pRuleTable.getPageMaxRows(), pActivity.getActivityID(), user.getUserID(), pRuleUser.getUserID());
						}
					};

					// Cancel takes no action.
					DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					};

					// The delete request is sent only from the positive listener.
					showAlertDialog(getResources().getString(R.string.dialog_rule_delete_title), "", false, false, positiveListener, negativeListener);
				}
			});
			// At this point btn is the delete button; it is disabled on the row of the activity
			// owner's own rule, so that rule can't be deleted here.
			LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());
			if (pUser.getUserID() == pActivity.getActivityOwnerID()) {
				btn.setEnabled(false);
			} else {
				btn.setEnabled(true);
			}

			layout.addView(ll);
		}

		// Pages are numbered from 1 and the total rounds up: offset 10, 5 rows, 12 items gives
		// "Page :3/3".
		int currentPage = (pPage.getOffset() / pPage.getMaxRows()) + 1;
		int totalPage = (pPage.getTotalSize() / pPage.getMaxRows());

		if (pPage.getTotalSize() % pPage.getMaxRows() != 0) {
			totalPage = totalPage + 1;
		}
		String pageInfo = "Page :" + currentPage + "/" + totalPage;
		ctrll = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_page_control, null, false);
		text = (TextView) ctrll.findViewById(R.id.pageInfoTextView);
		text.setText(pageInfo);

		Button previousButton = (Button) ctrll.findViewById(R.id.button_previous);
		// Each page button stores its target offset as its id. Previous can go negative, e.g. -5
		// from offset 0, but is then left disabled below.
		previousButton.setId(pPage.getOffset() - pPage.getMaxRows());
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The offset read back from the id becomes the new request's offset for the
				// selected activity.
				reloadRuleTable(v.getId(), MAX_TABLE_ROWS, m_pActivityIDSpinner.getSelectedItemPosition());
			}
		});

		Button nextButton = (Button) ctrll.findViewById(R.id.button_next);
		nextButton.setId(pPage.getOffset() + pPage.getMaxRows());
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadRuleTable(v.getId(), MAX_TABLE_ROWS, m_pActivityIDSpinner.getSelectedItemPosition());
			}
		});

		// Both start disabled and are enabled only inside range. With offset 10, 5 rows, 12 items,
		// next stays off (15 is not below 12) and previous is on (5 >= 0).
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);
		if ((pPage.getOffset() + pPage.getMaxRows()) < pPage.getTotalSize()) {
			nextButton.setEnabled(true);
		}
		if ((pPage.getOffset() - pPage.getMaxRows()) >= 0) {
			previousButton.setEnabled(true);
		}

		// The control row always follows the rule rows.
		layout.addView(ctrll);
	}

	/**
	 * Records the chosen activity's ID before requesting, so the spinner listener can see which
	 * activity's rules are already loaded; the request always uses MAX_TABLE_ROWS.
	 */
	public void reloadRuleTable(int offset, int maxrows, int activityIdx) {
		m_iRuleActivityID = m_pActivityList.get(activityIdx).getActivityID();
		requestRuleView(offset, HostFragment.MAX_TABLE_ROWS, m_iRuleActivityID);
	}

	/**
	 * True starts a new walk by dropping the gathered activities; follow-up pages pass false so
	 * they append.
	 */
	public void reloadActivityTable(int offset, int maxrows, boolean bNewListReq) {
		if (bNewListReq) {
			m_pActivityList.clear();
		}

		requestActivityView(offset, maxrows);
	}

	/**
	 * Labels are "id - title" in list order, keeping spinner positions aligned with
	 * m_pActivityList; an empty list leaves the spinner as it was. The first entry is selected
	 * without animation.
	 */
	public void buildSpinner(ArrayList<LnClockActivity> pActivityList) {
		if (pActivityList.size() > 0){
			String[] array_spinner = new String[pActivityList.size()];

			for (int i = 0; i < array_spinner.length; i++) {
				array_spinner[i] = pActivityList.get(i).getActivityID() + " - " + pActivityList.get(i).getTitle();
			}
			ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this.m_pActivity, R.layout.support_simple_spinner_dropdown_item, array_spinner);
			m_pActivityIDSpinner.setAdapter(adapter);
			m_pActivityIDSpinner.setSelection(0, false);
		}
	}

	/**
	 * Fills the panel from the selected activity and shows it. With an empty list or no selection
	 * (negative position), nothing is changed and the panel stays as it was.
	 */
	public void updateUIView(ArrayList<LnClockActivity> pActivityList) {
		LnClockActivity pActivity;

		if (pActivityList.size() > 0){
			if (m_pActivityIDSpinner.getSelectedItemPosition() >= 0) {
				pActivity = pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());

				m_pActivityTitleEditText.setText(pActivity.getTitle());
				m_pActivityDefaultClockInButton.setText(pActivity.getDefaultClockIn().toString());
				m_pActivityDefaultClockOutButton.setText(pActivity.getDefaultClockOut().toString());
				m_pActivityAccessExpiryEditText.setText(String.valueOf(pActivity.getDefaultExpiry()));
				if (pActivity.getDefaultLocationClockInEn()) {
					m_pActivityAccessTypeToggleButton.setChecked(true);
				} else {
					m_pActivityAccessTypeToggleButton.setChecked(false);
				}

				m_pActivityViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/* Override function */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ClockApp", "HostFragment onOptionsItemSelected!!!!");

		// Refresh restarts the activity walk from offset 0 with a cleared list; the item still
		// goes on to the parent.
		switch (item.getItemId()) {
		case R.id.action_refresh:
			reloadActivityTable(0, HostFragment.MAX_TABLE_ROWS, true);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttach(Activity activity) {
		// List and table are created here so they exist before onResume starts any request.
		m_pActivity = activity;
		m_pActivityList = new ArrayList<LnClockActivity>();
		m_pRuleTable = new LnTable<LnClockRule>(HostFragment.MAX_TABLE_ROWS);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Views are bound in onResume, not here.
		View rootView = inflater.inflate(R.layout.fragment_host, container, false);

		return rootView;
	}

	@Override
	public void onResume() {
		Log.d("ClockApp", "HostFragment onResume!!!!");
		super.onResume();

		m_pActivityIDSpinner = (Spinner) m_pActivity.findViewById(R.id.activityIDSpinner);
		m_pActivityIDSpinner.setSelection(Integer.MIN_VALUE, false);
		m_pActivityIDSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each selection refreshes the panel from the activity at the new position.
				updateUIView(m_pActivityList);
				// Another activity shows its own rules, from the first page; a reload of the list
				// has already asked for the selected activity's rules.
				if (position < m_pActivityList.size() && m_pActivityList.get(position).getActivityID() != m_iRuleActivityID)
					reloadRuleTable(0, HostFragment.MAX_TABLE_ROWS, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected updateUIView makes no change.
				updateUIView(m_pActivityList);
			}

		});

		m_pActivityViewLayout = m_pActivity.findViewById(R.id.activityViewLayout);
		// Hidden until updateUIView has an activity to show.
		m_pActivityViewLayout.setVisibility(View.GONE);
		m_pActivityTitleEditText = (EditText) m_pActivity.findViewById(R.id.activityTitleEditText);
		m_pActivityDefaultClockInButton = (Button) m_pActivity.findViewById(R.id.activityDefaultClockInButton);
		m_pActivityDefaultClockInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the current default clock-in in 24-hour mode.
				LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());
				int iHour = pActivity.getDefaultClockIn().getHours();
				int iMinute = pActivity.getDefaultClockIn().getMinutes();
				TimePickerDialog tpd = new TimePickerDialog(m_pActivity, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// The chosen time changes the selected activity object in place; it
						// reaches the server only through the update button.
						LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());
						pActivity.getDefaultClockIn().setHours(hourOfDay);
						pActivity.getDefaultClockIn().setMinutes(minute);
						updateUIView(m_pActivityList);
					}

				}, iHour, iMinute, true);

				tpd.show();
			}
		});
		m_pActivityDefaultClockOutButton = (Button) m_pActivity.findViewById(R.id.activityDefaultClockOutButton);
		// Same flow as clock-in, for the default clock-out time.
		m_pActivityDefaultClockOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());
				int iHour = pActivity.getDefaultClockOut().getHours();
				int iMinute = pActivity.getDefaultClockOut().getMinutes();
				TimePickerDialog tpd = new TimePickerDialog(m_pActivity, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());
						pActivity.getDefaultClockOut().setHours(hourOfDay);
						pActivity.getDefaultClockOut().setMinutes(minute);
						updateUIView(m_pActivityList);
					}

				}, iHour, iMinute, true);

				tpd.show();
			}
		});
		m_pActivityAccessExpiryEditText = (EditText) m_pActivity.findViewById(R.id.activityAccessExpiryEditText);
		m_pActivityAccessTypeToggleButton = (ToggleButton) m_pActivity.findViewById(R.id.activityAccessTypeToggleButton);

		m_pActivityQRScannerButton = (Button) m_pActivity.findViewById(R.id.activityQRScannerButton);
		m_pActivityQRScannerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScannerFragment fragment = new ScannerFragment();
				Bundle bundle = new Bundle();
				// The scanner screen receives the selected activity as a serialized argument.
				LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());
				bundle.putSerializable("LnClockActivityObject", pActivity);
				fragment.setArguments(bundle);
				moveToFragment(fragment, true);
			}
		});

		m_pActivityCreateButton = (Button) m_pActivity.findViewById(R.id.activityCreateButton);
		m_pActivityCreateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClockActivityAddFragment fragment = new ClockActivityAddFragment();

				// Opens the screen for adding a new activity.
				moveToFragment(fragment, true);
			}
		});

		m_pActivityUpdateButton = (Button) m_pActivity.findViewById(R.id.activityUpdateButton);
		m_pActivityUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());

				// The update sends what the panel shows; the pickers have already set the times.
				// Empty or non-numeric expiry text is refused and nothing is sent.
				pActivity.setTitle(m_pActivityTitleEditText.getText().toString());
				// The title has already been written to the object, so a refused expiry still
				// leaves the new title in the local object until the list reloads.
				try {
					pActivity.setDefaultExpiry(Integer.parseInt(m_pActivityAccessExpiryEditText.getText().toString()));
				} catch (NumberFormatException e) {
					showAlertDialog(getResources().getString(R.string.dialog_invalid_input_title), "", true, true, null, null);
					return;
				}
				// The toggle's state becomes the location clock-in flag.
				pActivity.setDefaultLocationClockInEn(m_pActivityAccessTypeToggleButton.isChecked());
				int activity_id = pActivity.getActivityID();
				String activity_title = pActivity.getTitle();
				String activity_default_clock_in = pActivity.getDefaultClockIn().toString();
				String activity_default_clock_out = pActivity.getDefaultClockOut().toString();
				boolean default_location_clock_in_en = pActivity.getDefaultLocationClockInEn();
				String activity_default_access_expiry = String.valueOf(pActivity.getDefaultExpiry());

				// A successful update reloads the full activity list.
				requestActivityUpdate(activity_id, activity_title, activity_default_clock_in, activity_default_clock_out,
						default_location_clock_in_en, activity_default_access_expiry);
			}
		});

		m_pActivityDeleteButton = (Button) m_pActivity.findViewById(R.id.activityDeleteButton);
		m_pActivityDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity is resolved when the user confirms, not when the button is
						// tapped.
						LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());

						requestActivityDel(pActivity.getActivityID());
					}
				};

				DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				};

				showAlertDialog(getResources().getString(R.string.dialog_activity_delete_title), "", false, false, positiveListener,
						negativeListener);
			}
		});

		m_pRuleListLayout = (LinearLayout) m_pActivity.findViewById(R.id.ruleListLayout);

		// Every resume starts a new activity walk from offset 0 with a cleared list.
		reloadActivityTable(0, HostFragment.MAX_TABLE_ROWS, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("ClockApp", "HostFragment onPause!!!!");
	}

	@Override
	public void onDestroy() {
		Log.d("ClockApp", "HostFragment onDestroy!!!!");
		super.onDestroy();
	}

	@Override
	public void sendNetworkMessage(int iEventType, Object pArg0, Object pArg1, Object pArg2, boolean bSync) {
		// The progress dialog shown here is hidden at the start of onNetworkResponse.
		showProgressDialog();
		super.sendNetworkMessage(iEventType, pArg0, pArg1, pArg2, bSync);
	}

	@Override
	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent) {
		// True means this fragment fully handled the event. Only the update case's OK and error
		// codes set it, so every other event also reaches the parent.
		boolean retVal = false;

		hideProgressDialog();
		switch (pEvent.getEventType()) {
		case LnNetworkAccessResponseEvent.LN_ACTIVITY_UPDATE_EVENT:
			Log.d("ClockApp", "LN_ACTIVITY_UPDATE_EVENT!!!!");

			// Update codes other than OK and error fall to the parent.
			switch (pEvent.getResponseCode()) {
				case LnNetworkAccessResponseEvent.LN_OK:
					setToastText("Activity updated");
					reloadActivityTable(0, HostFragment.MAX_TABLE_ROWS, true);
					retVal = true;
					break;
				case LnNetworkAccessResponseEvent.LN_ERROR:
					setToastText("Activity can't be updated");
					retVal = true;
					break;
				default:
					break;
			}
			break;
		case LnNetworkAccessResponseEvent.LN_ACTIVITY_VIEW_EVENT:
			Log.d("ClockApp", "LN_ACTIVITY_VIEW_EVENT!!!!");
			if (pEvent.getResponseCode() == LnNetworkAccessResponseEvent.LN_OK) {
				JSONObject jsonObject = (JSONObject) pEvent.getArg1();
				LnPage<LnClockActivity> page = parseActivityView(jsonObject);
				LnUser user = getSetting().loadLoginUser();
				int nextIdx;

				// Only activities owned by the logged-in user are kept.
				for (int i = 0; i < page.getPageSize(); i++) {
					if (page.getItem(i).getActivityOwnerID() == user.getUserID()) {
						m_pActivityList.add(page.getItem(i));
					}
				}
				// Walks pages until the total is reached: with 5 rows and 12 items, offset 0 leads
				// to 5, offset 5 to 10, and offset 10 stops since 15 is not below 12.
				nextIdx = page.getOffset() + page.getMaxRows();
				if (nextIdx < page.getTotalSize()) {
					reloadActivityTable(nextIdx, HostFragment.MAX_TABLE_ROWS, false);
				} else {
					// With no owned activities, this screen is popped and the add-activity screen
					// is opened.
					if (m_pActivityList.size() == 0) {
						ClockActivityAddFragment fragment = new ClockActivityAddFragment();
						popUpFragment();
						moveToFragment(fragment, true);
					} else {

						// After buildSpinner the selection is the first entry.
						buildSpinner(m_pActivityList);
						if (m_pActivityList.size() > 0) {
							int pos = m_pActivityIDSpinner.getSelectedItemPosition();
							int activityID = m_pActivityList.get(pos).getActivityID();
							int offset = 0;
							// Keeps the current rule page if its first rule belongs to the
							// selected activity; otherwise starts at 0. If the table holds offset
							// 5 for activity 12 and activity 12 is selected, rules reload at
							// offset 5, which keeps the page after a rule delete.
							if (m_pRuleTable.getTotalPage() > 0) {
								if (m_pRuleTable.getPage(0).getPageSize() > 0) {
									LnClockRule rule = m_pRuleTable.getPage(0).getItem(0);
									if (rule.getActivityID() == activityID) {
										offset = m_pRuleTable.getPage(0).getOffset();
									}
								}
							}
							reloadRuleTable(offset, HostFragment.MAX_TABLE_ROWS, m_pActivityIDSpinner.getSelectedItemPosition());
						}
					}
				}
			} else {
				// On failure the activities gathered so far are kept and the spinner isn't
				// rebuilt.
				setToastText("Activity can't be viewed error!!!");
			}
			break;
		case LnNetworkAccessResponseEvent.LN_ACTIVITY_DEL_EVENT:
			Log.d("ClockApp", "LN_ACTIVITY_DEL_EVENT!!!!");
			// A successful delete restarts the list walk.
			if (pEvent.getResponseCode() == LnNetworkAccessResponseEvent.LN_OK) {
				setToastText("Activity deleted");
				reloadActivityTable(0, HostFragment.MAX_TABLE_ROWS, true);
			} else {
				setToastText("Activity can't be deleted");
			}
			break;
		case LnNetworkAccessResponseEvent.LN_RULE_DEL_EVENT:
			Log.d("ClockApp", "LN_RULE_DEL_EVENT!!!!");
			// A rule delete reloads the activity list, which in turn re-requests the rules at the
			// kept offset.
			if (pEvent.getResponseCode() == LnNetworkAccessResponseEvent.LN_OK) {
				reloadActivityTable(0, HostFragment.MAX_TABLE_ROWS, true);
			}
			break;
		case LnNetworkAccessResponseEvent.LN_RULE_VIEW_EVENT:
			Log.d("ClockApp", "LN_RULE_VIEW_EVENT!!!!");
			if (pEvent.getResponseCode() == LnNetworkAccessResponseEvent.LN_OK) {
				JSONObject jsonObject = (JSONObject) pEvent.getArg1();
				LnPage<LnClockRule> page = parseRuleView(jsonObject);
				// The table is left holding only this page.
				m_pRuleTable.clear();
				m_pRuleTable.addPage(page);
				LnClockActivity pActivity = m_pActivityList.get(m_pActivityIDSpinner.getSelectedItemPosition());

				// Each returned rule replaces any rule the selected activity already holds for the
				// same user ID.
				for (int i = 0; i < page.getPageSize(); i++){
					LnClockRule rule = page.getItem(i);
					LnUser ruleUser = rule.getRuleUser();
					LnClockRule oldRule = pActivity.getRule(ruleUser.getUserID());
					if (oldRule!=null){
						pActivity.delRule(oldRule);
					}

					pActivity.addRule(rule);
				}

				// The list is redrawn from the new page.
				updateRuleLayoutTable(m_pRuleListLayout, page);
			}
			break;
		default:
			break;
		}

		// Events not fully handled above go to the parent.
		if (retVal == false)
			retVal = super.onNetworkResponse(pEvent);

		return retVal;
	}
}
