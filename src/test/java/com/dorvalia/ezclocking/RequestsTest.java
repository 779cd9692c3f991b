/*
 * Calls ModeFragment's requestRuleAdd and requestUserView directly, since no screen sends them,
 * and checks their replies. The anonymous ModeFragment records each response before passing it on,
 * so the test can wait for a count of replies and read them by index.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;
import com.dorvalia.ezclocking.ui.ModeFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** LnFragment's requests that no screen sends itself: rule add and user view. */
public class RequestsTest extends AppTestBase {
	@Test
	public void ruleAddAndUserView() throws Exception {
		String bob = register("Bob", "bob@x.io");
		int shop = addActivity(bob, "Shop");
		register("Ann", "ann@x.io");
		int ann = lastUserId;
		loginApp("Bob", "bob@x.io");
		List<LnNetworkAccessResponseEvent> replies = new ArrayList<>();
		ModeFragment mode = show(new ModeFragment() {
			@Override
			public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent) {
				replies.add(pEvent);
				return super.onNetworkResponse(pEvent);
			}
		});
		// Bob, the activity owner, adds a rule for Ann. The server's rule view then shows the two
		// times, expiry 30, and location flag 1 for the true argument.
		mode.requestRuleAdd(shop, ann, "08:00:00", "17:00:00", true, 30, 0);
		waitFor(() -> replies.size() == 1);
		assertEquals(100, replies.get(0).getResponseCode());
		String rules = post("rule_view.php", bob, "activity_id", "" + shop);
		assertTrue(rules, rules.contains("\"clock_in\":\"08:00:00\",\"clock_out\":\"17:00:00\"") && rules.contains("\"expiry\":30,\"location_clock_in_en\":1"));

		mode.requestUserView(ann);
		// Replies are read by index, so this relies on them arriving in request order. Ann's view
		// parses into her id, name and email, and the unknown id 999 answers 105.
		mode.requestUserView(999);
		waitFor(() -> replies.size() == 3);
		LnUser user = mode.parseUserView((JSONObject) replies.get(1).getArg1());
		assertEquals(ann, user.getUserID());
		assertEquals("Ann", user.getUserName());
		assertEquals("ann@x.io", user.getEmail());
		assertEquals(105, replies.get(2).getResponseCode());
	}
}
