/*
 * Covers the client screen: the user's details, the encrypted QR code and its expiry date,
 * exporting the code image, and the paged list of activities the user is clocked into. Accounts
 * and clock records are made on the server first; loginApp and openClient then put the app in the
 * logged-in state with CODE_EXPIRY stored, and shownCode reads the image back through zxing and
 * MCrypt so the plain text can be compared.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.ui.ClientFragment;
import com.dorvalia.ezclocking.ui.ClockFragment;
import com.dorvalia.ezclocking.ui.ModeFragment;
import com.dorvalia.security.MCrypt;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ClientTest extends AppTestBase {
	/**
	 * Set by showClient to the user saved as the app's login.
	 */
	private LnUser ann;

	private ViewGroup list() {
		return activity.findViewById(R.id.activityListLayout);
	}

	/**
	 * Bob registers first, so lastUserId holds Ann's id after the second register, and each of
	 * Bob's activities gets one clock-in for Ann. The list has one child more than rows, a pager
	 * row at the end: 6 activities at 5 per page give 6 children.
	 */
	private void showClient(int activities, int rows) throws Exception {
		String bob = register("Bob", "bob@x.io");
		register("Ann", "ann@x.io");
		for (int i = 0; i < activities; i++) {
			int id = addActivity(bob, "Shop" + i);
			post("clock_in.php", bob, "clock_user_id", "" + lastUserId, "activity_id", "" + id);
		}
		ann = loginApp("Ann", "ann@x.io");
		openClient();
		assertTrue(current() instanceof ClientFragment);
		waitFor(() -> list().getChildCount() == rows + 1);
	}

	/** Reads the QR image on screen as the scanner would: zxing's reader, then MCrypt. */
	static String readCode(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		// The QR text is the hex cipher text that MCrypt.decrypt expects, so the result is the
		// plain code string.
		return new String(new MCrypt().decrypt(new QRCodeReader().decode(image).getText()));
	}

	private String shownCode() throws Exception {
		ImageView image = activity.findViewById(R.id.clientQRCodeImageView);
		return readCode(((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	@Test
	public void showsTheUserAndACodeOfTheStoredExpiry() throws Exception {
		showClient(1, 1);
		assertEquals("Ann", ((TextView) activity.findViewById(R.id.usernameTextView)).getText().toString());
		assertEquals("ann@x.io", ((TextView) activity.findViewById(R.id.emailTextView)).getText().toString());
		// The code text is L2=1, then the user id, then the expiry in epoch milliseconds.
		assertEquals("L2=1:UID=" + ann.getUserID() + ":exp=" + CODE_EXPIRY, shownCode());

		Calendar next = Calendar.getInstance();
		next.add(Calendar.DAY_OF_MONTH, 10);
		pickDate(R.id.clientExpiryQRCodeButton, next);
		long stored = setting().loadPreferrence().getQRCodeExpiry().getTime();
		Calendar kept = Calendar.getInstance();
		kept.setTimeInMillis(stored);
		// Only the day is compared, since the stored time of day need not match the calendar's.
		assertEquals(next.get(Calendar.DAY_OF_YEAR), kept.get(Calendar.DAY_OF_YEAR));
		assertEquals("L2=1:UID=" + ann.getUserID() + ":exp=" + stored, shownCode());

		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -2);
		pickDate(R.id.clientExpiryQRCodeButton, past);
		// A date two days back is refused with the expired alert, and the stored expiry and the
		// code both keep their previous value.
		assertEquals(text(R.string.dialog_qrcode_expired_title), alertTitle());
		answer(0);
		assertEquals(stored, setting().loadPreferrence().getQRCodeExpiry().getTime());
		assertEquals("L2=1:UID=" + ann.getUserID() + ":exp=" + stored, shownCode());

		// a later start reads the kept expiry back
		activity.getSupportFragmentManager().popBackStackImmediate();
		// Reopening the screen from ModeFragment rebuilds the code from the saved preference.
		click(R.id.clientButton);
		assertEquals("L2=1:UID=" + ann.getUserID() + ":exp=" + stored, shownCode());
	}

	@Test
	public void theFirstOpenStoresAnExpiryAboutAYearOn() throws Exception {
		register("Ann", "ann@x.io");
		loginApp("Ann", "ann@x.io");
		show(new ModeFragment());
		click(R.id.clientButton);
		// With no expiry stored beforehand, the first open saves one more than 300 days ahead.
		assertTrue(setting().loadPreferrence().getQRCodeExpiry().getTime() > System.currentTimeMillis() + 300L * 24 * 3600 * 1000);
		// the scanner's first camera stays chosen
		assertEquals(0, setting().loadPreferrence().getCameraIdx());
	}

	@Test
	public void exportOffersTheCodeImage() throws Exception {
		showClient(1, 1);
		// A refusing MediaStore provider makes the export fail with a toast and start nothing;
		// with a working provider, a chooser wraps an ACTION_SEND of a PNG whose stream points to
		// a non-empty file.
		Robolectric.setupContentProvider(MediaStoreProvider.Refusing.class, MediaStore.AUTHORITY);
		click(R.id.clientExportQRCodeButton);
		assertEquals("Can't export the image!!!!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		click(R.id.clientExportQRCodeButton);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertTrue(MediaStoreProvider.file(activity, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).length() > 0);
	}

	@Test
	public void activitiesArePagedAndOpenTheirClocks() throws Exception {
		showClient(6, 5);
		TextView info = (TextView) ((ViewGroup) list().getChildAt(5)).getChildAt(1);
		// Child 5 is the pager row; its second child is the page label and its third the next-page
		// button.
		assertEquals("Page :1/2", info.getText().toString());
		((ViewGroup) list().getChildAt(5)).getChildAt(2).performClick();
		// Page 2 holds the sixth activity plus the pager row, and refresh goes back to page 1 with
		// 5 rows plus the pager.
		waitFor(() -> list().getChildCount() == 2);
		assertEquals("Shop5", ((TextView) list().getChildAt(0).findViewById(R.id.activityTitleTextView)).getText().toString());
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		waitFor(() -> list().getChildCount() == 6);
		assertEquals("Bob", ((TextView) list().getChildAt(0).findViewById(R.id.activityOwnernameTextView)).getText().toString());
		((ViewGroup) list().getChildAt(0)).getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClockFragment clocks = (ClockFragment) current();
		// The clock screen gets the activity and the client's user id as its arguments.
		assertEquals("Shop0", ((LnClockActivity) clocks.getArguments().getSerializable("LnClockActivityObject")).getTitle());
		assertEquals(ann.getUserID(), clocks.getArguments().getInt("ClockUserID"));
	}
}
