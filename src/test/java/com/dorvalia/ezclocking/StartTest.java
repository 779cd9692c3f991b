/*
 * Runs MainActivity through the base class's start() and advances the main looper by 2100 ms each
 * time to get past the splash: MainFragment shows first, then WebAppFragment with the bundled
 * index.html and the "Android" bridge. A stop during the splash must hold the switch until the
 * activity restarts and another 2100 ms pass.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dorvalia.ezclocking.ui.MainFragment;
import com.dorvalia.ezclocking.ui.WebAppFragment;
import com.dorvalia.ezclocking.ui.WebAppInterface;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void splashThenWebApp() {
		start();
		assertTrue(current() instanceof MainFragment);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(current() instanceof WebAppFragment);
		WebView web = activity.findViewById(R.id.webView);
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof WebAppInterface);
	}

	@Test
	public void leavingDuringTheSplashMovesOnOnlyAfterComingBack() {
		start();
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(current() instanceof MainFragment);
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(current() instanceof WebAppFragment);
	}
}
