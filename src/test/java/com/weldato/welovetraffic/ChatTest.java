/*
 * Drives the Chat fragment end to end against the WebService. Each test signs in a fresh driver,
 * registers a partner and seeds the local database where needed. It then opens the chat through
 * Main.OpenChat and checks rows, status icons, the stored history and what the service holds.
 * Helpers read the list through its adapter, building rows with getView, so they do not depend on
 * what is laid out on screen. Two tests stop the service partway and restart it in finally,
 * because later tests in the same JVM need it running.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.squareup.picasso.Picasso;
import com.weldato.welovetraffic.database.ChatHistory;
import com.weldato.welovetraffic.database.ChatHistoryDataSource;
import com.weldato.welovetraffic.database.FreeChatsDataSource;
import com.weldato.welovetraffic.database.FriendsDataSource;
import com.weldato.welovetraffic.dialogs.FullImage;
import com.weldato.welovetraffic.dialogs.InfoDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The chat with one partner, opened through Main as Social and Friends open it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {

	/**
	 * Base address the service serves pictures under; openChat appends the service's picture names
	 * to it.
	 */
	static final String PICTURES = "http://127.0.0.1:8089/pictures/";

	Main main;
	ChatHistoryDataSource history;

	Chat openChat(JSONObject p) throws Exception {
		main = Robolectric.buildActivity(Main.class).setup().get();
		// The three picture names become full addresses here; the last argument is passed empty.
		main.OpenChat(p.getString("id"), PICTURES + p.getString("picture"), PICTURES + p.getString("picture2"),
				PICTURES + p.getString("picture3"), p.getString("license_number"), p.getString("gender"),
				p.getString("age"), p.getString("car"), p.getString("display_name"), "");
		// Idling lets the fragment transaction commit, so content_frame holds the Chat when it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		history = new ChatHistoryDataSource(main);
		history.open();
		return (Chat) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static List<ChatHistory> stored(String id) {
		return new ChatHistoryDataSource(RuntimeEnvironment.getApplication()).getAllChatsByDestinatar(id);
	}

	static ChatHistory last(String id) {
		// Throws on an empty history, so callers use it only once a message is stored.
		List<ChatHistory> all = stored(id);
		return all.get(all.size() - 1);
	}

	/** The mark a row of the open chat shows: sent, unsent or opened. */
	static int mark(Chat chat, int position) {
		ListView list = (ListView) chat.getView().findViewById(R.id.listView1);
		View row = list.getAdapter().getView(position, null, list);
		ImageView text = (ImageView) row.findViewById(R.id.singleImageStatusForText);
		ImageView image = (ImageView) row.findViewById(R.id.singleImageStatusForImage);
		// A row shows its status on either the text icon or the image icon; whichever is visible
		// decides, so the helper works for both message kinds.
		ImageView shown = text.getVisibility() == View.VISIBLE ? text : image;
		// The resource the drawable was built from, so callers compare it with R.drawable.sent,
		// unsent or opened.
		return shadowOf(shown.getDrawable()).getCreatedFromResId();
	}

	static ChatMessage row(Chat chat, int position) {
		ListView list = (ListView) chat.getView().findViewById(R.id.listView1);
		return (ChatMessage) list.getAdapter().getItem(position);
	}

	static int rows(Chat chat) {
		return ((ListView) chat.getView().findViewById(R.id.listView1)).getAdapter().getCount();
	}

	/** The service holds the message when the partner can report it read. */
	static boolean onService(String partner, long idChat) throws Exception {
		// A "true" validation means the service knows this message id for this partner, which
		// proves the send reached it.
		return new JSONObject(post("action", "send_message_read", "id_user", partner, "id_chat", String.valueOf(idChat),
				"device_id", "")).getString("validation").equals("true");
	}

	@Test
	public void chatShowsHistorySendsTextAndStickers() throws Exception {
		signIn("T8CH1A");
		JSONObject partner = newUser("T8CH1B");
		String pid = partner.getString("id");
		ChatHistoryDataSource ds = new ChatHistoryDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		// Seeded rows: one from the partner, one plain sent, one marked unsent and one marked
		// opened, so the first four rows cover each status icon.
		ds.addChat(pid, "Hi from B", "not_me", "", "", "2024-01-01 10:00:00", "T8CH1B", "B", "", "", "male", "Audi", "30");
		ds.addChat(pid, "sent one", "me", "", "", "2024-01-01 10:01:00", "T8CH1B", "B", "", "", "male", "Audi", "30");
		// updateNotSent takes the long id, while updateOpened below takes it as a String.
		ds.updateNotSent(ds.addChat(pid, "[beer]", "me", "", "", "2024-01-01 10:02:00", "T8CH1B", "B", "", "", "male", "Audi", "30").getId());
		ds.updateOpened(String.valueOf(ds.addChat(pid, "opened one", "me", "", "", "2024-01-01 10:03:00", "T8CH1B", "B", "", "", "male", "Audi", "30").getId()));
		ds.close();

		Chat chat = openChat(partner);
		assertEquals(4, rows(chat));
		assertEquals("Hi from B", row(chat, 0).message);
		assertEquals(R.drawable.sent, mark(chat, 1));
		assertEquals(R.drawable.unsent, mark(chat, 2));
		assertEquals(R.drawable.opened, mark(chat, 3));
		// Opening the chat marks every stored message of this partner as read.
		for (ChatHistory c : stored(pid)) assertEquals("1", c.getCitit());

		((EditText) chat.getView().findViewById(R.id.chatText)).setText("Salut");
		chat.getView().findViewById(R.id.buttonSendTxt).performClick();
		// Right after the click the new row shows "0", unsent; it turns "1" only when the service
		// answers.
		assertEquals("0", row(chat, 4).sent);
		waitFor(() -> row(chat, 4).sent.equals("1"));
		assertEquals(R.drawable.sent, mark(chat, 4));
		assertEquals("Salut", last(pid).getMesaj());
		assertTrue(onService(pid, last(pid).getId()));
		// Two sends before either answer: each answer marks its own message.
		for (String next : new String[] {"Ce faci?", "Unde esti?"}) {
			((EditText) chat.getView().findViewById(R.id.chatText)).setText(next);
			chat.getView().findViewById(R.id.buttonSendTxt).performClick();
		}
		waitFor(() -> row(chat, 5).sent.equals("1") && row(chat, 6).sent.equals("1"));
		// Distinct ids show that each answer updated its own row rather than both updating the
		// latest one.
		assertTrue(row(chat, 5).id != row(chat, 6).id);

		// Pairs of bar and icon: each icon is looked up inside its bar, and clicking it sends the
		// sticker text at the same index of sent.
		int[][] icons = {{R.id.BottomIcons, R.id.imageView2}, {R.id.BottomIcons2, R.id.imageViewRadar},
				{R.id.BottomIcons3, R.id.traffic_green}};
		String[] sent = {"[kiss]", "[radar]", "[traffic_green]"};
		for (int i = 0; i < icons.length; i++) {
			// n is the index the new sticker row will get, read before the click.
			int n = rows(chat);
			chat.getView().findViewById(icons[i][0]).findViewById(icons[i][1]).performClick();
			waitFor(() -> row(chat, n).sent.equals("1"));
			assertEquals(sent[i], last(pid).getMesaj());
			assertEquals("1", last(pid).getSent());
			assertTrue(onService(pid, last(pid).getId()));
		}
	}

	@Test
	public void enterSendsAndAnUnreachableServiceLeavesItUnsent() throws Exception {
		signIn("T8CH2A");
		JSONObject partner = newUser("T8CH2B");
		String pid = partner.getString("id");
		Chat chat = openChat(partner);
		EditText text = (EditText) chat.getView().findViewById(R.id.chatText);
		text.setText("By Enter");
		// Only a key-down Enter is dispatched, and that alone sends the text and clears the field.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> row(chat, 0).sent.equals("1"));
		assertEquals("", text.getText().toString());
		assertTrue(onService(pid, last(pid).getId()));

		Object service = System.getProperties().get("standin.service");
		// The service comes from the system property and is stopped by reflection, since its class
		// may come from another class loader.
		service.getClass().getMethod("stop").invoke(service);
		try {
			text.setText("Nobody hears");
			chat.getView().findViewById(R.id.buttonSendTxt).performClick();
			// Waits until the failed send is recorded, so the checks below see the final state and
			// not the one shown before the service answered.
			waitFor(() -> last(pid).getSent().equals("0"));
			assertEquals("0", row(chat, 1).sent);
			assertEquals(R.drawable.unsent, mark(chat, 1));
			assertEquals("0", last(pid).getSent());
		} finally {
			// Restarted in finally, so a failed assertion does not leave later tests without a
			// service.
			System.getProperties().put("standin.service", standin.WebService.start(8089));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a file that is no picture gives no bitmap
	public void photoFromGalleryIsConfirmedUploadedAndOpensFullSize() throws Exception {
		signIn("T8CH3A");
		JSONObject partner = newUser("T8CH3B");
		String pid = partner.getString("id");
		Chat chat = openChat(partner);
		File source = new File(main.getCacheDir(), "gallery.jpg");
		try (FileOutputStream out = new FileOutputStream(source)) {
			// A real 40 by 30 JPEG, so native decoding accepts it, unlike the text file picked
			// later.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		pickFromGallery(chat, source);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The latest dialog is the confirmation for the chosen picture; OK starts the upload.
		confirm.findViewById(R.id.buttonOk).performClick();
		// Waits until the stored picture points at an address the service serves, meaning the
		// upload finished.
		waitFor(() -> last(pid).getPicture().startsWith(PICTURES + "p"));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog must have moved past 0 and been dismissed by the time the upload
		// ends.
		assertTrue(progress.getProgress() > 0);
		assertFalse(progress.isShowing());
		HttpURLConnection served = (HttpURLConnection) new URL(last(pid).getPicture()).openConnection();
		assertEquals(200, served.getResponseCode());
		assertEquals("[photo]", last(pid).getMesaj());
		int photo = rows(chat) - 1;
		// The row shows the same served address that the database holds.
		assertEquals(last(pid).getPicture(), row(chat, photo).photo);

		// A sticker drawn in the photo's row, its thumbnail still loading: neither that load nor
		// the photo's tap stays with it.
		ListView list = (ListView) chat.getView().findViewById(R.id.listView1);
		chat.getView().findViewById(R.id.BottomIcons).findViewById(R.id.imageView2).performClick();
		// Dropping the local file from Picasso's cache forces the thumbnail to load again, so that
		// load is still running when the view is reused below.
		Picasso.with(main).invalidate(new File(row(chat, photo).downloaded));
		// The photo's view is passed as convertView for the next position, so one view is recycled
		// from the photo row to the sticker row.
		ImageView sticker = list.getAdapter().getView(photo + 1, list.getAdapter().getView(photo, null, list), list)
				.findViewById(R.id.singleImage);
		Map<?, ?> loading = ReflectionHelpers.getField(Picasso.with(main), "targetToAction");
		// An empty targetToAction means no load is still bound to a view; a load left on the
		// recycled view would later draw over the sticker.
		waitFor(loading::isEmpty);
		assertEquals(R.drawable.kiss, shadowOf(sticker.getDrawable()).getCreatedFromResId());
		sticker.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A tap on the recycled sticker must not open the full image, so the photo's click
		// handling did not stay on the view.
		assertFalse(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FullImage);

		list.getAdapter().getView(photo, null, list).findViewById(R.id.singleImage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FullImage full = (FullImage) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The full view gets the local downloaded path, not the served address, and that file
		// holds data.
		assertEquals(stored(pid).get(photo).getDownloaded(), full.getArguments().getString("picture"));
		assertTrue(new File(full.getArguments().getString("picture")).length() > 0);

		// Something that is no picture: nothing to confirm.
		File notes = new File(main.getCacheDir(), "notes.txt");
		Files.write(notes.toPath(), "no picture".getBytes());
		pickFromGallery(chat, notes);
		// The latest dialog has no buttonOk, so no confirmation opened after the source list.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk));

		// An upload that fails: the progress closes and the photo shows and stays unsent.
		Object service = System.getProperties().get("standin.service");
		service.getClass().getMethod("stop").invoke(service);
		try {
			int before = rows(chat);
			pickFromGallery(chat, source);
			ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
			// A row is still added when the upload fails.
			waitFor(() -> rows(chat) > before);
			// The progress dialog is closed despite the failure.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("0", row(chat, before).sent);
			assertEquals("[photo]", last(pid).getMesaj());
			assertEquals("0", last(pid).getSent());
		} finally {
			System.getProperties().put("standin.service", standin.WebService.start(8089));
		}
	}

	/** The photo button, "from the gallery" in its dialog, and the gallery's answer: that file. */
	void pickFromGallery(Chat chat, File file) {
		((View) chat.getView().findViewById(R.id.chatText).getParent()).findViewById(R.id.imageView1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 1 of the source list is the gallery.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Feeds back RESULT_OK with the file's URI, as if the picker had returned it, so Chat's
		// result handling runs on that file.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void partnerInfoIsRefreshedLikeButtonTogglesAndAvatarOpensInfo() throws Exception {
		String myId = signIn("T8CH4A").getString("id");
		JSONObject partner = newUser("T8CH4B");
		String pid = partner.getString("id");
		// The service records the free chat and the like before the chat opens, and a matching
		// local friend row is added, so the chat starts in the liked state.
		post("action", "add_free_chat", "user1", pid, "user2", myId);
		post("action", "do_like", "user_id", myId, "id", pid);
		FriendsDataSource friends = new FriendsDataSource(RuntimeEnvironment.getApplication());
		friends.open();
		friends.addFriend(pid, "", "male", "Driver T8CH4B", "T8CH4B", "", "30", "Audi");
		ChatHistoryDataSource ds = new ChatHistoryDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		ds.addChat(pid, "Hi", "not_me", "", "", "2024-01-01 10:00:00", "T8CH4B", "B", "", "", "male", "Audi", "30");
		ds.close();
		// An outdated name goes to OpenChat, so seeing the right name later proves Chat refreshed
		// it from the service.
		partner.put("display_name", "Old name");

		Chat chat = openChat(partner);
		FreeChatsDataSource free = new FreeChatsDataSource(main);
		waitFor(() -> "Driver T8CH4B".equals(chat.display_name));
		free.open();
		// Opening the chat stored the free chat pair locally from the service's answer.
		assertTrue(free.HasChat(pid, myId));
		free.close();
		Menu menu = shadowOf(main).getOptionsMenu();
		assertTrue(menu.findItem(R.id.action_like).isVisible());
		// With the partner liked, the menu shows the unlike icon.
		assertEquals(R.drawable.unlike_top, shadowOf(menu.findItem(R.id.action_like).getIcon()).getCreatedFromResId());

		// The first click removes the like both locally and on the service, and the second click
		// restores both.
		shadowOf(main).clickMenuItem(R.id.action_like);
		waitFor(() -> !friends.IsMyFriend(pid));
		assertEquals("0", new JSONObject(post("action", "get_user_info", "user_id", myId, "id", pid)).getString("like"));
		shadowOf(main).clickMenuItem(R.id.action_like);
		waitFor(() -> friends.IsMyFriend(pid));
		assertEquals("1", new JSONObject(post("action", "get_user_info", "user_id", myId, "id", pid)).getString("like"));

		ListView list = (ListView) chat.getView().findViewById(R.id.listView1);
		// A row's imageView1 is the partner's avatar; tapping it shows InfoDialog with the
		// refreshed details.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageView1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		InfoDialog info = (InfoDialog) main.getSupportFragmentManager().findFragmentByTag("info_dialog");
		assertEquals(pid, info.getArguments().getString("id"));
		assertEquals("Driver T8CH4B", info.getArguments().getString("display_name"));
	}
}
