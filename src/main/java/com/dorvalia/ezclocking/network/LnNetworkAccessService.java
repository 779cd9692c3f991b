/*
 * Background service woken by an alarm: on each start, unless the app's package is on top with the
 * screen on, it runs a network thread to its end, then re-arms the alarm one second later. The
 * alarm broadcasts ACTION_PULSE_SERVER_ALARM, which LnNetworkAccessServiceLauncher turns back into
 * a startService call, so the cycle repeats while alarms keep firing. As the thread's listener it
 * raises a notification for a password reply.
 */
package com.dorvalia.ezclocking.network;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnSetting;
import com.dorvalia.ezclocking.ui.MainActivity;

import java.util.List;

public class LnNetworkAccessService extends Service implements
		LnNetworkAccessListener {

	private PendingIntent alarmIntent;
	private AlarmManager alarms;
	private ConnectivityManager cnnxManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients can't bind; the service is only started.
		Log.d("AppLog",
				"LnNetworkAccessService onBind= " + intent.getAction());
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get references to the ConnectivityManager and AlarmManager.
		cnnxManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		alarms = (AlarmManager) getSystemService(ALARM_SERVICE);

		Intent intentOnAlarm = new Intent(
				LnNetworkAccessServiceLauncher.ACTION_PULSE_SERVER_ALARM);
		// Built once per service instance and reused, so each set() below replaces the pending
		// alarm instead of adding one.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intentOnAlarm, 0);
	}

	public void invokeNotification() {

		Log.d("AppLog", "LnNetworkAccessService invokeNotification ");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Notifications Example")
				.setContentText("This is a test notification");

		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// notification sound
		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		builder.setSound(alarmSound);

		builder.setContentIntent(contentIntent);
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		builder.setAutoCancel(true);
		builder.setLights(Color.BLUE, 500, 500);
		// Entries alternate wait and vibrate in ms, starting with a wait, so these nine give four
		// 500 ms buzzes.
		long[] pattern = { 500, 500, 500, 500, 500, 500, 500, 500, 500 };
		builder.setVibrate(pattern);
		builder.setStyle(inboxStyle);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id 1, so a new notification replaces one still shown.
		mNotificationManager.notify(1, builder.build());

	}

	public boolean isForeground(String myPackage) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager
				.getRunningTasks(1);
		// Reads the top activity of the most recent task; the list must hold at least one entry.
		ComponentName componentInfo = runningTaskInfo.get(0).topActivity;

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// With the screen off, the app counts as not in the foreground even if it is on top.
		return componentInfo.getPackageName().equals(myPackage)
				&& pm.isScreenOn();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// When the app is visible, no network thread runs, but the alarm is still re-armed below.
		if (isForeground("com.dorvalia.ezclocking") == false) {
			// Run the network thread once and wait for it to finish.
			LnSetting setting = new LnSetting(this);
			LnNetworkAccessThread networkAccessThread = new LnNetworkAccessThread(
					setting);
			networkAccessThread.registerNetworkAccessListener(this);
			networkAccessThread.start();

			// Only the stop request is queued; isTerminateEvent flags it, and the loop below waits
			// until the thread is no longer alive.
			networkAccessThread.sendMessage(
					LnNetworkAccessRequestEvent.REQ_DESTORY_THREAD, null, null,
					null, true);
			while (networkAccessThread.isAlive() == true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Schedule the next update.
		long timeToRefresh = SystemClock.elapsedRealtime() + 1000;
		// ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device when the second
		// has passed.
		alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToRefresh,
				alarmIntent);
	}

	@Override
	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent) {
		// A password recovery reply raises the notification.
		if (pEvent.getEventType() == LnNetworkAccessRequestEvent.REQ_PASSWORD) {
			invokeNotification();
		}
		// The return value is ignored by LnNetworkAccessThread.responseEvent.
		return true;
	}
}
