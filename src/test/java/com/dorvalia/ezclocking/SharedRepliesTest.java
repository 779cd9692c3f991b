/*
 * Provokes each shared reply through ModeFragment's request methods against the test server: no
 * session, an empty parameter, another user's activity, a stopped server and an unreadable reply.
 * Each case checks the toast or network-error dialog it gives.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertTrue;

import com.dorvalia.ezclocking.core.LnSetting;
import com.dorvalia.ezclocking.ui.ModeFragment;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.TimeClockServer;

/** LnFragment.onNetworkResponse: the replies every screen shares. */
public class SharedRepliesTest extends AppTestBase {
	@Test
	public void invalidParameterSessionAndPermission() throws Exception {
		String carl = register("Carl", "carl@x.io");
		int foreign = addActivity(carl, "Carl's");
		register("Ann", "ann@x.io");
		// Ann is saved locally without logging in, so the first request carries no session.
		saveUser(lastUserId, "Ann", "ann@x.io");
		ModeFragment mode = show(new ModeFragment());
		mode.requestActivityView(0, 5);
		waitFor(() -> "LN_INVALID_SESSION".equals(ShadowToast.getTextOfLatestToast()));
		loginApp("Ann", "ann@x.io");
		mode.requestPassword("");
		waitFor(() -> "LN_INVALID_PARAM".equals(ShadowToast.getTextOfLatestToast()));
		mode.requestActivityDel(foreign);
		waitFor(() -> "LN_PERMISSION_ERROR".equals(ShadowToast.getTextOfLatestToast()));
		// The refused delete leaves Carl's activity in place.
		assertTrue(post("activity_view.php", carl).contains("Carl's"));
	}

	@Test
	public void noServerOffersToResendTheSameRequest() throws Exception {
		ModeFragment mode = show(new ModeFragment());
		int port = server.port();
		server.stop();
		mode.requestUserAdd("Ann", "ann@x.io", "pw", "pw");
		waitFor(() -> text(R.string.dialog_network_connection_error).equals(alertTitle()));
		// A new server on the same port takes the resent request; Ann can log in afterwards only
		// if that user_add went through.
		server = new TimeClockServer(port, null);
		server.start();
		answer(0);
		waitFor(() -> post("login.php", null, "email", "ann@x.io", "password", "pw").contains("\"code\":100"));
	}

	@Test
	public void aReplyThatCantBeReadIsOfferedAgainLikeNoServer() throws Exception {
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", ex -> {
			byte[] reply = "<__Response>{\"response\":{\"event\":500,\"code\":100}}</__Response>".getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		broken.start();
		ModeFragment mode = show(new ModeFragment());
		// The static server URL now points every request at the broken server.
		LnSetting.REMOTE_SERVER_URL = "http://127.0.0.1:" + broken.getAddress().getPort() + "/php/";
		mode.requestPassword("ann@x.io");
		waitFor(() -> text(R.string.dialog_network_connection_error).equals(alertTitle()));
		broken.stop(0);
	}
}
