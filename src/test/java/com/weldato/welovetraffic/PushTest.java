/*
 * Drives push handling end to end under Robolectric. Each test builds a RECEIVE broadcast that
 * carries a partner's profile, sends it, and idles the main looper so the receiver starts
 * GcmIntentService. The started intent then goes to either the service Main is bound to or a
 * freshly built one. Most tests first post the real message to the web service through
 * sendAsPartner, then poll with waitFor until the service flags it read or the chat rows change.
 * Foreground tests must call frontMain before boundService, because Main's bind only leaves a
 * record to pull the service from while the bindRealServices property is set.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.weldato.welovetraffic.database.ChatHistory;
import com.weldato.welovetraffic.dialogs.MessageDialog;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Pushes delivered as GCM delivers them, to GcmBroadcastReceiver, with the app in front
 * (Main bound to GcmIntentService) and in the back.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

	/**
	 * The one Application behind the broadcasts, the started-service queue and the notification
	 * manager that the helpers and tests read.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@After
	public void unbindReal() {
		// Clearing the property after every test keeps real bound services limited to tests that
		// called frontMain, so later tests build their own service.
		System.clearProperty("robolectric.bindRealServices");
	}

	/** A push from another driver, with the extras GcmIntentService reads. */
	static Intent push(JSONObject from, String message, String idChat, String photo) throws Exception {
		// Setting the package limits the broadcast to this app's receivers, so
		// GcmBroadcastReceiver is the one that handles it.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		i.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		i.putExtra("message", message);
		i.putExtra("id_user", from.getString("id"));
		i.putExtra("id_chat", idChat);
		i.putExtra("photo", photo);
		// Each profile field is copied from the partner's JSON under the same key, and getString
		// throws if a key is absent, so partner objects must carry all eight fields.
		for (String k : new String[] {"display_name", "license_number", "gender", "age", "car", "picture", "picture2", "picture3"}) {
			i.putExtra(k, from.getString(k));
		}
		i.putExtra("country", "Romania");
		i.putExtra("data_sent", "2024-02-02 12:00:00");
		// The device id follows the same "dev-" plus id form that sendAsPartner posts, so both
		// sides name the same device.
		i.putExtra("device_id_from", "dev-" + from.getString("id"));
		i.putExtra("os", "android");
		return i;
	}

	/** The broadcast to GcmBroadcastReceiver, then the service it started handles the push. */
	void deliver(Intent push, GcmIntentService service) {
		app.sendBroadcast(push);
		// Idling runs the queued broadcast, so the receiver has already started the service when
		// the queue is read on the next line.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService removes the entry it returns, and returns null if nothing was
		// started, in which case getComponent throws and the test fails here.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// A null service means no Main is bound, so one is built and created from the started
		// intent. Either way onHandleIntent runs directly on the test thread.
		if (service == null) {
			service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
		}
		service.onHandleIntent(started);
	}

	/** The GcmIntentService that Main is bound to (Robolectric's real bound services). */
	static GcmIntentService boundService() {
		// Reads Robolectric's real-bound-service records by reflection and returns the service of
		// the first record. This assumes Main's bind is the only one, and next throws if the map
		// is empty.
		ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		Map<?, ?> records = ReflectionHelpers.getField(ReflectionHelpers.getField(instrumentation, "realBoundServices"), "records");
		return ReflectionHelpers.getField(records.values().iterator().next(), "service");
	}

	/** The message as the service holds it: the partner's send_message, read flag and all. */
	static Map<String, String> messageOnService(String from, String idChat) {
		// The messages list is read reflectively from the web service object kept in the system
		// properties, which runs in the same JVM as the test.
		List<Map<String, String>> messages = ReflectionHelpers.getField(System.getProperties().get("standin.service"), "messages");
		for (Map<String, String> m : messages) {
			// Matches both the sender and the chat id. Returns null when no message matches, so a
			// caller that reads a flag from it must only do so once the message exists.
			if (m.get("from").equals(from) && idChat.equals(m.get("id_chat"))) return m;
		}
		return null;
	}

	/**
	 * Posting send_message as the partner puts the message on the service before the push arrives,
	 * which the read-flag waits depend on.
	 */
	static void sendAsPartner(JSONObject from, String to, String message, String idChat) throws Exception {
		post("action", "send_message", "id", from.getString("id"), "to", to, "os", "android", "message", message,
				"id_chat", idChat, "device_id", "dev-" + from.getString("id"));
	}

	Main frontMain() {
		// The property must be set before Main is built, because Main binds to GcmIntentService
		// during setup.
		System.setProperty("robolectric.bindRealServices", "true");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main's bind is dropped from the started-services queue, so the first entry deliver reads
		// is the receiver's start.
		shadowOf(app).clearStartedServices();
		return main;
	}

	static Chat openChat(Main main, JSONObject p) throws Exception {
		main.OpenChat(p.getString("id"), p.getString("picture"), p.getString("picture2"), p.getString("picture3"),
				p.getString("license_number"), p.getString("gender"), p.getString("age"), p.getString("car"),
				p.getString("display_name"), "Romania");
		// Idling commits the fragment transaction that OpenChat queued, so the lookup below finds
		// the Chat. A different fragment there would fail the cast.
		shadowOf(Looper.getMainLooper()).idle();
		return (Chat) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void inFrontAMessageGoesIntoTheOpenChatOrMessageDialog() throws Exception {
		// Chat with B stays open while pushes from B and then C arrive. B's message joins the open
		// chat, while C's only shows in MessageDialog, whose click opens C's chat.
		String myId = signIn("T8PU1A").getString("id");
		JSONObject b = newUser("T8PU1B"), c = newUser("T8PU1C");
		String bid = b.getString("id"), cid = c.getString("id");
		sendAsPartner(b, myId, "Hi A", "41");
		sendAsPartner(c, myId, "Yo A", "42");
		Main main = frontMain();
		GcmIntentService service = boundService();
		Chat chat = openChat(main, b);

		deliver(push(b, "Hi A", "41", ""), service);
		// The service flags the message read only after the app has handled the push, so this wait
		// marks the end of the asynchronous work.
		waitFor(() -> "1".equals(messageOnService(bid, "41").get("read")));
		assertEquals("Hi A", ChatTest.row(chat, 0).message);
		// left is true for a row shown on the partner's side.
		assertTrue(ChatTest.row(chat, 0).left);
		assertEquals("Hi A", ChatTest.last(b.getString("id")).getMesaj());

		deliver(push(c, "Yo A", "42", ""), service);
		waitFor(() -> "1".equals(messageOnService(cid, "42").get("read")));
		// Still one row: C's message was not added to B's open chat.
		assertEquals(1, ChatTest.rows(chat));
		assertEquals("Yo A", ChatTest.last(c.getString("id")).getMesaj());
		MessageDialog dialog = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("message_dialog");
		assertEquals("Yo A", dialog.getArguments().getString("message"));
		// Tapping the dialog's message area replaces the content with C's chat, built from the
		// profile extras carried by the push.
		dialog.getView().findViewById(R.id.layoutMessage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Chat opened = (Chat) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(c.getString("id"), opened.id);
		assertEquals(c.getString("gender"), opened.getArguments().getString("gender"));
		assertEquals("Yo A", ChatTest.row(opened, 0).message);
	}

	@Test
	public void inFrontAPhotoIsDownloadedAndAnOpenedReceiptMarksTheMessage() throws Exception {
		String myId = signIn("T8PU2A").getString("id");
		JSONObject b = newUser("T8PU2B");
		// Eight arbitrary bytes. The test checks only that they come back unchanged after the
		// upload and download.
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
		MultipartEntity upload = new MultipartEntity();
		for (String[] f : new String[][] {{"action", "send_message"}, {"id", b.getString("id")}, {"to", myId},
				{"message", "[photo]"}, {"id_chat", "51"}, {"os", "android"}, {"rotation", "0"}}) {
			upload.addPart(f[0], new StringBody(f[1]));
		}
		upload.addPart("picture", new ByteArrayBody(jpeg, "b.jpg"));
		HttpPost request = new HttpPost("http://127.0.0.1:8089/ws");
		request.setEntity(upload);
		// The upload reply's data.upload_data.file_name names the stored picture, which the push
		// below turns into a download URL.
		String fileName = new JSONObject(new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(request)
				.getEntity())).getJSONObject("data").getJSONObject("upload_data").toString()).getString("file_name");
		Main main = frontMain();
		GcmIntentService service = boundService();
		Chat chat = openChat(main, b);

		deliver(push(b, "[photo]", "51", "http://127.0.0.1:8089/pictures/" + fileName), service);
		waitFor(() -> ChatTest.rows(chat) == 1);
		String file = ChatTest.row(chat, 0).downloaded;
		// The downloaded file must hold the uploaded bytes, and its path must be recorded in the
		// stored history row too.
		assertArrayEquals(jpeg, Files.readAllBytes(Paths.get(file)));
		assertEquals(file, ChatTest.last(b.getString("id")).getDownloaded());

		EditText text = (EditText) chat.getView().findViewById(R.id.chatText);
		text.setText("Nice photo");
		chat.getView().findViewById(R.id.buttonSendTxt).performClick();
		// Row 1 is the reply just sent, and its sent flag turns "1" once the service accepts it.
		waitFor(() -> ChatTest.row(chat, 1).sent.equals("1"));
		// The local id of the reply comes from the latest history row. The opened receipt carries
		// this id in its id_chat extra, and that is how the app finds which message to mark.
		long mine = ChatTest.last(b.getString("id")).getId();
		deliver(push(b, "[opened]", String.valueOf(mine), ""), service);
		waitFor(() -> ChatTest.row(chat, 1).opened.equals("1"));
		assertEquals(R.drawable.opened, ChatTest.mark(chat, 1));
		ChatHistory stored = ChatTest.last(b.getString("id"));
		assertEquals("1", stored.getOpened());
	}

	@Test
	public void inFrontWithNoMainBoundAMessageIsNotifiedAndOtherPushesEndTheirWakeLock() throws Exception {
		// No Main is bound here, so deliver builds the service. A chat message ends up stored and
		// notified, and a deleted_messages push leaves no wake lock held.
		String myId = signIn("T8PU4A").getString("id");
		JSONObject b = newUser("T8PU4B");
		sendAsPartner(b, myId, "Anyone?", "71");
		deliver(push(b, "Anyone?", "71", ""), null);
		assertEquals("Anyone?", ChatTest.last(b.getString("id")).getMesaj());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());

		// A deleted_messages push carries only its type and count, with no partner extras.
		Intent deleted = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3");
		deliver(deleted, null);
		// The most recent wake lock created during the run must be released once this push has
		// been handled.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void inBackANotificationStoresTheMessageAndItsTapOpensTheChat() throws Exception {
		String myId = signIn("T8PU3A").getString("id");
		JSONObject b = newUser("T8PU3B");
		String bid = b.getString("id");
		sendAsPartner(b, myId, "Are you there?", "61");
		// The only running process reported is the app itself at cached importance, so the app is
		// seen as being in the background.
		ActivityManager.RunningAppProcessInfo back = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				android.os.Process.myPid(), null);
		// The uid is filled in so that the process entry reports the app's own uid.
		back.uid = app.getApplicationInfo().uid;
		back.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(back));

		deliver(push(b, "Are you there?", "61", ""), null);
		waitFor(() -> "1".equals(messageOnService(bid, "61").get("read")));
		assertEquals("Are you there?", ChatTest.last(b.getString("id")).getMesaj());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The content text joins the partner's name and the message.
		assertEquals("Driver T8PU3B: Are you there?", shadowOf(notification).getContentText().toString());

		// Tapping the notification starts Intro, not Main. Intro forwards to Main with a country
		// extra, and Main then opens the partner's chat from the extras.
		notification.contentIntent.send();
		Intent intro = shadowOf(app).getNextStartedActivity();
		assertEquals(Intro.class.getName(), intro.getComponent().getClassName());
		Intro introActivity = Robolectric.buildActivity(Intro.class, intro).setup().get();
		Intent toMain = shadowOf(introActivity).getNextStartedActivity();
		assertEquals("Romania", toMain.getStringExtra("country"));
		Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
		Chat chat = (Chat) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(b.getString("id"), chat.id);
		assertEquals("Are you there?", ChatTest.row(chat, 0).message);
	}
}
