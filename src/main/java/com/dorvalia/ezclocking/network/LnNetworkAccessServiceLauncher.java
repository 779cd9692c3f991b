package com.dorvalia.ezclocking.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm broadcast set by LnNetworkAccessService and starts that service, which then
 * schedules the next alarm.
 */
public class LnNetworkAccessServiceLauncher extends BroadcastReceiver {

	// Define the custom alarm intent action.
	public static final String ACTION_PULSE_SERVER_ALARM = "com.dorvalia.ezclocking.SERVER_CONNECTION_REQUEST";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Start the network access service when a broadcast is received.
		Intent serviceIntent = new Intent(context,
				LnNetworkAccessService.class);
		context.startService(serviceIntent);
	}
}
