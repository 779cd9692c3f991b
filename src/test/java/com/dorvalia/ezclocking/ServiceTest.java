/*
 * Runs LnNetworkAccessService starts under Robolectric with a faked foreground task and screen
 * state, then reads the shadow AlarmManager for the next alarm and the APP_VERSION preferences for
 * a round's effect. The launcher is checked both through the manifest's receiver query and by
 * calling its onReceive directly.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.dorvalia.ezclocking.network.LnNetworkAccessService;
import com.dorvalia.ezclocking.network.LnNetworkAccessServiceLauncher;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background service, its alarm and the launcher that turns the alarm into the next start. */
public class ServiceTest extends AppTestBase {
	/**
	 * Makes pkg the top activity of the only running task and sets whether the screen is
	 * interactive.
	 */
	private void frontTask(String pkg, boolean screenOn) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(screenOn);
	}

	private void assertAlarmInAboutASecond() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The trigger must lie within 100 ms of now + 1000: at an elapsed time of 5000, any value
		// from 5900 to 6100 passes.
		assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs(), 100);
		// getSavedIntent recovers the broadcast Intent held by the alarm's PendingIntent.
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LnNetworkAccessServiceLauncher.ACTION_PULSE_SERVER_ALARM, broadcast.getAction());
	}

	@Test
	public void eachStartRunsARoundOnlyWhileInBackgroundAndSetsTheAlarm() {
		Application app = RuntimeEnvironment.getApplication();
		// the round's LnSetting records the app version; nothing else has run yet
		frontTask("com.dorvalia.ezclocking", true);
		Robolectric.buildService(LnNetworkAccessService.class).create().startCommand(0, 1);
		assertAlarmInAboutASecond();
		// With this app on top the round is skipped, but the alarm is still set.
		assertTrue(app.getSharedPreferences("APP_VERSION", 0).getAll().isEmpty());

		frontTask("com.other.app", true);
		Robolectric.buildService(LnNetworkAccessService.class).create().startCommand(0, 2);
		assertAlarmInAboutASecond();
		// With another app on top the round runs, which stores the version string "1".
		assertEquals("1", app.getSharedPreferences("APP_VERSION", 0).getString("version", null));
	}

	@Test
	public void mainActivityStartsTheService() {
		start();
		assertEquals(LnNetworkAccessService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theAlarmsBroadcastStartsTheServiceAgain() {
		Application app = RuntimeEnvironment.getApplication();
		Intent alarm = new Intent(LnNetworkAccessServiceLauncher.ACTION_PULSE_SERVER_ALARM);
		// The manifest must register the launcher as the first receiver for the pulse action.
		assertEquals(LnNetworkAccessServiceLauncher.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(alarm, 0).get(0).activityInfo.name);
		new LnNetworkAccessServiceLauncher().onReceive(app, alarm);
		assertEquals(LnNetworkAccessService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
