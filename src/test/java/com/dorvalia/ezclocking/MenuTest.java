/*
 * Checks the options menu from a logged-in app. It covers the profile screen's prefill, its
 * validation and its saving, the invite chooser's email intent, and logout from a client screen
 * and from the start screen. After logout, both the saved user and the back stack must be empty.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dorvalia.ezclocking.ui.ClientFragment;
import com.dorvalia.ezclocking.ui.LoginFragment;
import com.dorvalia.ezclocking.ui.ModeFragment;
import com.dorvalia.ezclocking.ui.ProfileFragment;
import com.dorvalia.ezclocking.ui.WebAppFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The options menu: profile, invite and logout. */
public class MenuTest extends AppTestBase {
	/**
	 * Idles the main looper after the click, so the fragment change the item starts is done before
	 * current() is read.
	 */
	private void menu(int item) {
		shadowOf(activity).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profileIsPrefilledCheckedAndUpdatesTheSavedUser() throws Exception {
		register("Ann", "ann@x.io");
		loginApp("Ann", "ann@x.io");
		show(new ModeFragment());
		menu(R.id.action_profile);
		assertTrue(current() instanceof ProfileFragment);
		assertEquals("Ann", ((EditText) activity.findViewById(R.id.usernameTextField)).getText().toString());
		// The saved password "pw" is prefilled along with the name.
		assertEquals("pw", ((EditText) activity.findViewById(R.id.passwordTextField)).getText().toString());
		type(R.id.usernameTextField, "");
		click(R.id.updateButton);
		assertEquals(text(R.string.dialog_invalid_input_title), alertTitle());
		type(R.id.usernameTextField, "Annie");
		type(R.id.passwordTextField, "new");
		click(R.id.updateButton);
		assertEquals(text(R.string.dialog_password_mismatch_title), alertTitle());
		type(R.id.confirmPasswordTextField, "new");
		click(R.id.updateButton);
		waitFor(() -> text(R.string.dialog_profile_updated_title).equals(alertTitle()));
		assertEquals("Annie", setting().loadLoginUser().getUserName());
		assertEquals("new", setting().loadLoginUser().getPassword());
		// The new name and password are checked both in the saved user and by a server login with
		// the new password.
		assertTrue(post("login.php", null, "email", "ann@x.io", "password", "new").contains("\"username\":\"Annie\""));
		// Closing the updated dialog returns to ModeFragment.
		answer(0);
		assertTrue(current() instanceof ModeFragment);
	}

	@Test
	public void inviteOffersAnEmailChooser() throws Exception {
		register("Ann", "ann@x.io");
		loginApp("Ann", "ann@x.io");
		show(new ModeFragment());
		menu(R.id.action_invite);
		// The started activity is a chooser, and its EXTRA_INTENT holds the email intent with type
		// message/rfc822.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", send.getType());
		assertEquals("Ann invites you to join EZClocking", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void logoutDeletesTheUserAndShowsTheLogin() throws Exception {
		register("Ann", "ann@x.io");
		loginApp("Ann", "ann@x.io");
		openClient();
		assertTrue(current() instanceof ClientFragment);
		menu(R.id.action_logout);
		waitFor(() -> current() instanceof LoginFragment);
		assertEquals("Logout !!!!", ShadowToast.getTextOfLatestToast());
		assertNull(setting().loadLoginUser());
		assertTrue(setting().loadCookies().isEmpty());
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void logoutFromTheStartScreen() throws Exception {
		register("Ann", "ann@x.io");
		loginApp("Ann", "ann@x.io");
		startPastSplash();
		assertTrue(current() instanceof WebAppFragment);
		menu(R.id.action_logout);
		waitFor(() -> current() instanceof LoginFragment);
		assertNull(setting().loadLoginUser());
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}
}
