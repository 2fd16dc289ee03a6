/*
 * Stores a message marked unsent in the local history, then starts Main so that it schedules its
 * repeating alarm. The test fires the alarm's PendingIntent, runs the service that
 * SchedulerEventReceiver starts, and passes once the row's sent flag is "1" and the service holds
 * the message under that id.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.weldato.welovetraffic.database.ChatHistoryDataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Main's repeating alarm fires SchedulerEventReceiver, whose SchedulerEventService sends
 * the message stored unsent.
 */
@RunWith(RobolectricTestRunner.class)
public class ResendTest extends AppTest {

	@Test
	public void theAlarmResendsAnUnsentMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		signIn("T8RS1A");
		JSONObject partner = newUser("T8RS1B");
		String pid = partner.getString("id");
		ChatHistoryDataSource ds = new ChatHistoryDataSource(app);
		ds.open();
		// addChat returns the stored row, and its id is used later to find the message on the
		// service.
		long id = ds.addChat(pid, "Left behind", "me", "", "", "2024-03-03 09:00:00", "T8RS1B", "B", "", "", "male", "Audi", "30").getId();
		// Marks the row unsent, which makes it the message the resend should pick up.
		ds.updateNotSent(id);
		ds.close();

		Robolectric.buildActivity(Main.class).setup();
		shadowOf(app).clearStartedServices(); // Main's bind to GcmIntentService
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// 60000 ms, so the alarm repeats every minute.
		assertEquals(60000, alarm.getIntervalMs());
		assertEquals(SchedulerEventReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Sending the PendingIntent queues the broadcast, and idling the main looper runs
		// SchedulerEventReceiver.
		alarm.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SchedulerEventService.class.getName(), started.getComponent().getClassName());
		// startCommand passes flags 0 and start id 1, so onStartCommand runs as it would for a
		// first start.
		Robolectric.buildService(SchedulerEventService.class, started).create().startCommand(0, 1);
		waitFor(() -> "1".equals(ChatTest.last(pid).getSent()));
		assertTrue(ChatTest.onService(pid, id));
	}
}
