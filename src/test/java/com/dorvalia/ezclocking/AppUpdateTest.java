/*
 * Runs against a server whose minimum app version is 2.0, so requests are answered with code 108,
 * and checks that the update dialog's positive button opens the app's market page.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvalia.ezclocking.ui.PasswordRecoveryFragment;

import org.junit.Test;

/** A server that wants a newer app answers 108: the update dialog opens the store. */
public class AppUpdateTest extends AppTestBase {
	@Override
	protected String minAppVersion() {
		return "2.0";
	}

	@Test
	public void updateDialogOpensTheStore() throws Exception {
		// Password recovery serves only as a request that reaches the server; the update dialog
		// appears even though this email was never registered.
		show(new PasswordRecoveryFragment());
		type(R.id.emailTextField, "ann@x.io");
		click(R.id.passwordRecoverButton);
		waitFor(() -> text(R.string.dialog_new_app_version_available).equals(alertTitle()));
		answer(0);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.dorvalia.ezclocking", store.getDataString());
	}
}
