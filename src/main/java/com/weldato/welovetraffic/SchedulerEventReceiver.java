/*
 * Starts SchedulerEventService with an explicit intent on any broadcast it receives, without
 * checking the action; the incoming intent's extras are not passed along.
 */
package com.weldato.welovetraffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SchedulerEventReceiver extends BroadcastReceiver {	
	private static final String APP_TAG = "WeLoveTrafficLog";

	public void onReceive(Context ctx, Intent intent) {		
		// Create a new explicitly-targeted intent
		Intent eventService = new Intent(ctx, SchedulerEventService.class);
		
		// Start the service to handle this event
	    ctx.startService(eventService);
	}
}
