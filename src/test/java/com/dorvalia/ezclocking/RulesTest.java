/*
 * Unit checks, without the server, of the pieces the screens rest on. They cover LnTable and
 * LnPage paging, LnClockActivity's rule list, ModeFragment's JSON parsers and input checks, the
 * MCrypt round trip and hex helper, and LnDecoderThread's frame loop over a shadowed camera. The
 * code under test signals a broken precondition with AssertionFailedError, which several checks
 * expect.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.dorvalia.camera.CameraManager;
import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnClockRule;
import com.dorvalia.ezclocking.core.LnClockTime;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.ui.LnPage;
import com.dorvalia.ezclocking.ui.LnTable;
import com.dorvalia.ezclocking.ui.ModeFragment;
import com.dorvalia.qrdecoder.LnDecoderResponseEvent;
import com.dorvalia.qrdecoder.LnDecoderThread;
import com.dorvalia.security.MCrypt;

import java.util.ArrayList;
import java.util.List;

import junit.framework.AssertionFailedError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on: paging, an activity's rules, the reply parsers, input checks, the QR cipher and decoder. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Builds a page of size 5 at the given offset, holding the items in order.
	 */
	private static LnPage<String> page(int offset, String... items) {
		LnPage<String> page = new LnPage<>(5);
		page.setOffset(offset);
		for (String item : items)
			page.addItem(item);
		return page;
	}

	@Test
	public void tablesHoldPagesOfTheirSizeOncePerOffset() {
		// A table of size 5 takes only pages of size 5 with distinct offsets, so a size-3 page or
		// a second page at offset 0 is refused. removeItem returns the index of the page it took
		// the item from, or -1 if no page has it.
		LnTable<String> table = new LnTable<>(5);
		LnPage<String> first = page(0, "a", "b");
		table.addPage(first);
		table.addPage(page(5, "c"));
		assertEquals(2, table.getTotalPage());
		assertThrows(AssertionFailedError.class, () -> table.addPage(new LnPage<String>(3)));
		assertThrows(AssertionFailedError.class, () -> table.addPage(page(0)));
		String b = first.getItem(1);
		assertEquals(0, table.removeItem(b));
		// getPageSize counts the items left on the page, here only "a".
		assertEquals(1, first.getPageSize());
		assertEquals(-1, table.removeItem("zz"));
		// removePage returns the removed page's index, and the later page moves down, so "c" is
		// then on page 0.
		assertEquals(0, table.removePage(first));
		assertEquals("c", table.getPage(0).getItem(0));
		table.clear();
		assertEquals(0, table.getTotalPage());
	}

	private static LnClockRule rule(int activity, int user) {
		LnClockRule rule = new LnClockRule();
		rule.setActivityID(activity);
		LnUser u = new LnUser();
		u.setUserID(user);
		rule.setRuleUser(u);
		return rule;
	}

	@Test
	public void anActivityKeepsOneRuleOfItsOwnPerUser() {
		LnClockActivity activity = new LnClockActivity();
		activity.setActivityID(4);
		assertThrows(AssertionFailedError.class, () -> activity.addRule(rule(5, 1)));
		LnClockRule ann = rule(4, 1);
		activity.addRule(ann);
		activity.addRule(rule(4, 2));
		assertThrows(AssertionFailedError.class, () -> activity.addRule(rule(4, 1)));
		assertEquals(1, activity.getRuleIndex(2));
		assertSame(ann, activity.getRule(1));
		activity.delRule(ann);
		assertNull(activity.getRule(1));
		assertThrows(AssertionFailedError.class, () -> activity.delRule(rule(4, 9)));
	}

	@Test
	public void repliesAreParsedIntoPages() throws Exception {
		ModeFragment f = new ModeFragment();
		LnPage<LnClockActivity> activities = f.parseActivityView(new JSONObject("{\"total_activities\":7,\"offset\":5,\"maxrows\":5,"
				+ "\"activities\":[{\"activity_id\":4,\"activity_owner_id\":1,\"activity_owner_username\":\"Bob\",\"title\":\"Shop\","
				+ "\"default_clock_in\":\"12:30:00\",\"default_clock_out\":\"18:00:00\",\"default_expiry\":-1,"
				+ "\"default_location_clock_in_en\":1,\"default_payment_type\":0,\"user_id\":2,\"username\":\"Ann\",\"email\":\"a@x.io\","
				+ "\"clock_in\":\"08:30:00\",\"clock_out\":\"17:00:00\",\"expiry\":30,\"permission\":3}]}"));
		assertEquals(7, activities.getTotalSize());
		assertEquals(5, activities.getOffset());
		// Each activity row also carries a rule for its user, here user 2 with permission 3,
		// reached by getRule(2).
		LnClockActivity shop = activities.getItem(0);
		assertEquals("Bob", shop.getActivityOwnerName());
		assertEquals("12:30:00", shop.getDefaultClockIn().toString());
		assertEquals("18:00:00", shop.getDefaultClockOut().toString());
		assertTrue(shop.getDefaultLocationClockInEn());
		assertEquals(3, shop.getRule(2).getPermission());
		assertEquals("08:30:00", shop.getRule(2).getExpectClockIn().toString());

		LnPage<LnClockRule> rules = f.parseRuleView(new JSONObject("{\"total_rules\":1,\"activity_owner\":1,\"permission\":1,\"offset\":0,"
				+ "\"maxrows\":5,\"rules\":[{\"rule_id\":9,\"activity_id\":4,\"permission\":3,\"clock_in\":\"09:00:00\",\"clock_out\":\"18:00:00\","
				+ "\"clock_time\":\"2026-12-01 12:15:00\",\"expiry\":-1,\"location_clock_in_en\":0,\"payment_type\":0,\"user_id\":2,"
				+ "\"username\":\"Ann\",\"email\":\"a@x.io\"}]}"));
		assertEquals(1, rules.getItem(0).getActivityOwnerID());
		assertEquals("Ann", rules.getItem(0).getRuleUser().getUserName());
		assertFalse(rules.getItem(0).getExpectLocationClockInEn());
		// The clock_time "2026-12-01 12:15:00" is parsed into a date whose hour is 12.
		assertEquals(12, rules.getItem(0).getLastClockingTime().getHours());

		LnPage<LnClockTime> clocks = f.parseClockView(new JSONObject("{\"total_clocks\":2,\"offset\":0,\"maxrows\":5,\"clocks\":["
				+ "{\"clock_id\":3,\"user_id\":2,\"activity_id\":4,\"clock_time\":\"2026-12-01 12:45:00\",\"latitude\":\"1.5\",\"longitude\":\"-2.25\"},"
				+ "{\"clock_id\":4,\"user_id\":2}]}"));
		assertEquals(1, clocks.getPageSize());
		assertEquals(-2.25f, clocks.getItem(0).getLongitude(), 0);
		assertEquals(12, clocks.getItem(0).getClockTime().getHours());
		assertEquals(2, clocks.getTotalSize());

		// A null reply parses to null, and a user row with only an id fails an assertion.
		assertNull(f.parseUserView(null));
		assertThrows(AssertionFailedError.class, () -> f.parseUserView(new JSONObject("{\"user_id\":2}")));
	}

	@Test
	public void inputChecks() {
		ModeFragment f = new ModeFragment();
		// Valid lengths run from 1 to 128 characters. Null, empty and 129 characters fail.
		assertFalse(f.isValidInputTextLength(""));
		assertFalse(f.isValidInputTextLength(null));
		// A 128-character string of NUL chars, each replaced by 'x'.
		assertTrue(f.isValidInputTextLength(new String(new char[128]).replace('\0', 'x')));
		assertFalse(f.isValidInputTextLength(new String(new char[129]).replace('\0', 'x')));
		assertTrue(f.isValidEmail("ann@x.io"));
		assertFalse(f.isValidEmail("ann@"));
	}

	@Test
	public void theQrCipherRoundTripsAndRefusesOtherText() throws Exception {
		MCrypt mcrypt = new MCrypt();
		String text = "L2=1:UID=12:exp=1781234567890";
		// The encrypted bytes are hex-encoded in lowercase and decrypt back to the same text.
		String hex = MCrypt.bytesToHex(mcrypt.encrypt(text));
		assertTrue(hex.matches("[0-9a-f]+"));
		assertEquals(text, new String(mcrypt.decrypt(hex)));
		// bytesToHex keeps two digits per byte, so 0x0f becomes "0f" rather than "f".
		assertEquals("0fa0", MCrypt.bytesToHex(new byte[] { 0x0f, (byte) 0xa0 }));
		// A block of hex that this cipher did not produce is refused with an exception.
		assertThrows(Exception.class, () -> mcrypt.decrypt("00112233445566778899aabbccddeeff"));
	}

	@Test
	public void theDecoderArmsOneFrameAtATimeAndStops() throws Exception {
		// Registers one camera for the shadow so that openDriver has a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraManager manager = new CameraManager(null);
		manager.openDriver(null, 0);
		manager.startPreview();
		// The camera is read from the manager's private field so that its shadow can deliver a
		// frame.
		Camera camera = ReflectionHelpers.getField(manager, "m_pCamera");
		List<LnDecoderResponseEvent> events = new ArrayList<>();
		LnDecoderThread decoder = new LnDecoderThread(manager);
		decoder.registerDecoderListener(events::add);
		decoder.start();
		// The first event is a frame update, before any frame has arrived.
		await(events, 1);
		assertEquals(LnDecoderResponseEvent.LN_FRAME_UPDATED_EVENT, events.get(0).getEventType());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// One blank frame of width × height × 3/2 bytes, the YUV 4:2:0 size. Decoding it gives a
		// null result, followed by the next frame update, so one frame is handled at a time.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		await(events, 3);
		assertEquals(LnDecoderResponseEvent.LN_DECODE_EVENT, events.get(1).getEventType());
		assertNull(events.get(1).getArg0());
		assertEquals(LnDecoderResponseEvent.LN_FRAME_UPDATED_EVENT, events.get(2).getEventType());
		// This message ends the decoder thread, which must be gone within 5 s.
		decoder.sendMessage(1, null, null, true);
		decoder.join(5000);
		assertFalse(decoder.isAlive());
		manager.stopPreview();
		manager.closeDriver();
		assertTrue(shadowOf(camera).isReleased());
		// Removes the added camera info so that it does not carry into other tests.
		ShadowCamera.clearCameraInfo();
	}

	/**
	 * Polls for up to 10 s, idling the main looper each turn so anything posted to it runs. It
	 * then asserts the exact count, so an extra event fails too.
	 */
	private static void await(List<?> events, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (events.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(count, events.size());
	}
}
