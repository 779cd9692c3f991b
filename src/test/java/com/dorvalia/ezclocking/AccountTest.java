/*
 * Drives the account screens through their widgets against the local TimeClockServer, checking the
 * alert titles, toasts, saved login user and current fragment that each outcome leaves. Users are
 * made directly on the server with register, so each test starts from a known account.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvalia.ezclocking.ui.ClientFragment;
import com.dorvalia.ezclocking.ui.HostFragment;
import com.dorvalia.ezclocking.ui.LoginFragment;
import com.dorvalia.ezclocking.ui.MainFragment;
import com.dorvalia.ezclocking.ui.ModeFragment;
import com.dorvalia.ezclocking.ui.PasswordRecoveryFragment;
import com.dorvalia.ezclocking.ui.RegistrationFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Login, registration, password recovery and the mode screen. */
public class AccountTest extends AppTestBase {
	/**
	 * Fills both fields, then clicks; the caller checks the alert or fragment change that follows.
	 */
	private void login(String email, String password) {
		type(R.id.emailTextField, email);
		type(R.id.passwordTextField, password);
		click(R.id.loginButton);
	}

	@Test
	public void loginSavesTheUserAndOpensTheModeScreen() throws Exception {
		register("Ann", "ann@x.io");
		show(new LoginFragment());
		login("ann@x.io", "pw");
		// The login goes through the network thread, so the move to ModeFragment is awaited
		// instead of asserted at once.
		waitFor(() -> current() instanceof ModeFragment);
		assertEquals("Ann", setting().loadLoginUser().getUserName());
		assertEquals("Wecome!! Ann", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginRefusals() throws Exception {
		register("Ann", "ann@x.io");
		show(new LoginFragment());
		// An empty password and a malformed email are refused at once, without waitFor; the wrong
		// password and the unknown email need a server reply and so are awaited.
		login("ann@x.io", "");
		assertEquals(text(R.string.dialog_invalid_input_title), alertTitle());
		login("ann-at-x.io", "pw");
		assertEquals(text(R.string.dialog_invalid_email_title), alertTitle());
		login("ann@x.io", "wrong");
		waitFor(() -> text(R.string.dialog_password_mismatch_title).equals(alertTitle()));
		login("bob@x.io", "pw");
		waitFor(() -> text(R.string.dialog_unregistered_user_title).equals(alertTitle()));
		assertTrue(current() instanceof LoginFragment);
		// After all four refusals, no login user has been saved.
		assertNull(setting().loadLoginUser());
	}

	@Test
	public void registrationOpensTheSplashAndRefusesATakenEmail() throws Exception {
		show(new RegistrationFragment());
		type(R.id.usernameTextField, "Ann");
		type(R.id.emailTextField, "ann@x.io");
		type(R.id.passwordTextField, "pw");
		type(R.id.confirmPasswordTextField, "other");
		click(R.id.registerButton);
		// A confirmation that differs from the password is refused at once, with no waiting.
		assertEquals(text(R.string.dialog_password_mismatch_title), alertTitle());
		type(R.id.confirmPasswordTextField, "pw");
		click(R.id.registerButton);
		waitFor(() -> current() instanceof MainFragment);
		// The new account is checked on the server: a login with it replies with code 100.
		assertTrue(post("login.php", null, "email", "ann@x.io", "password", "pw").contains("\"code\":100"));

		show(new RegistrationFragment());
		type(R.id.usernameTextField, "Ann");
		type(R.id.emailTextField, "ann@x.io");
		type(R.id.passwordTextField, "pw");
		type(R.id.confirmPasswordTextField, "pw");
		click(R.id.registerButton);
		// Registering the same email a second time is refused by the server.
		waitFor(() -> text(R.string.dialog_registered_email_error_title).equals(alertTitle()));
	}

	@Test
	public void passwordRecovery() throws Exception {
		register("Ann", "ann@x.io");
		show(new PasswordRecoveryFragment());
		type(R.id.emailTextField, "ann@x.io");
		click(R.id.passwordRecoverButton);
		waitFor(() -> "Password has been sent to your email".equals(ShadowToast.getTextOfLatestToast()));
		type(R.id.emailTextField, "bob@x.io");
		click(R.id.passwordRecoverButton);
		// For an unknown email the toast shows the server's error code name as its text.
		waitFor(() -> "LN_UNREGISTERED_EMAIL_ERROR".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void modeButtonsOpenHostAndClient() throws Exception {
		String session = register("Ann", "ann@x.io");
		addActivity(session, "Shop");
		loginApp("Ann", "ann@x.io");
		show(new ModeFragment());
		click(R.id.hostButton);
		assertTrue(current() instanceof HostFragment);
		// Popping the back stack returns to ModeFragment, so the host screen was put on top of it.
		activity.getSupportFragmentManager().popBackStackImmediate();
		assertTrue(current() instanceof ModeFragment);
		click(R.id.clientButton);
		assertTrue(current() instanceof ClientFragment);
	}
}
