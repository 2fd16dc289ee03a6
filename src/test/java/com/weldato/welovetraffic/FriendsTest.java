/*
 * Checks the Friends list, which is filled by liking people on the Traffic screen.
 * likeTwoAndOpenFriends places two new users near a position, likes them in a known order and
 * opens Friends. The tests then assert the list order and the Chat a tap opens. They also check
 * the block offered on long press, which must reach both the local blocked table and the service.
 * A user with no likes sees the empty text instead.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldato.welovetraffic.database.BlockedUsersDataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppTest {

	/**
	 * Returns the license plate shown on a list row.
	 */
	private static String plate(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.license_number)).getText().toString();
	}

	/** Likes the people at Traffic's rows 1 and 2 (in that order), then opens Friends. */
	private static Main likeTwoAndOpenFriends(String prefix, double latitude) throws Exception {
		// Both users sit north of the opened position, by 0.01 and 0.02, and callers rely on
		// finding them at Traffic's rows 1 and 2.
		place(newUser(prefix + "1"), latitude + 0.01, 5);
		place(newUser(prefix + "2"), latitude + 0.02, 5);
		Main main = openTrafic(latitude, 5);
		ListView trafic = main.findViewById(R.id.listView1);
		row(trafic, 1).findViewById(R.id.like).performClick();
		row(trafic, 2).findViewById(R.id.like).performClick();
		main.findViewById(R.id.buttonFriends).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("friends_fragment") != null);
		return main;
	}

	@Test
	public void listsTheLikedPeopleNewestFirstAndOpensTheirChat() throws Exception {
		signIn("T7FRI0");
		Main main = likeTwoAndOpenFriends("T7FRIA", 51);
		ListView friends = main.findViewById(R.id.listView1);
		assertEquals(2, friends.getCount());
		// Row 2 was liked last, so T7FRIA2 is listed first and T7FRIA1 second.
		assertEquals("T7FRIA2", plate(friends, 0));
		assertEquals("T7FRIA1", plate(friends, 1));

		// Tapping the older friend opens Chat with that friend's plate in its arguments.
		friends.performItemClick(row(friends, 1), 1, 0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Chat);
		assertEquals("T7FRIA1",
				main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getString("license_number"));
	}

	@Test
	public void noFriendsShowsTheEmptyText() throws Exception {
		signIn("T7FRIE");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.buttonFriends).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("friends_fragment") != null);
		TextView empty = main.findViewById(R.id.emptyElement);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(main.getString(R.string.no_friends_added), empty.getText().toString());
	}

	@Test
	public void longPressBlocksThatFriend() throws Exception {
		JSONObject me = signIn("T7FRIB");
		Main main = likeTwoAndOpenFriends("T7FRIBX", -51);
		// Position 1 holds T7FRIBX1. Item 0 of the long-press dialog blocks it.
		longPress((ListView) main.findViewById(R.id.listView1), 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The row's plate turning opaque red (0xFFFF0000) is the visible sign of the block, and
		// the row keeps its position.
		waitFor(() -> ((TextView) row((ListView) main.findViewById(R.id.listView1), 1)
				.findViewById(R.id.license_number)).getCurrentTextColor() == 0xFFFF0000);
		assertEquals("T7FRIBX1", plate((ListView) main.findViewById(R.id.listView1), 1));

		// Logs in as the blocked user only to learn its service id.
		JSONObject other = new JSONObject(post("action", "login", "license_number", "T7FRIBX1", "password", "secret",
				"device_id", "")).getJSONObject("user");
		BlockedUsersDataSource blocked = new BlockedUsersDataSource(RuntimeEnvironment.getApplication());
		blocked.open();
		assertTrue(blocked.ExistsBlockedUser(other.getString("id")));
		blocked.close();
		// A message from the blocked user to the signed-in one is refused with validation false,
		// so the block reached the service too.
		assertEquals("false", new JSONObject(post("action", "send_message", "to", me.getString("id"), "id",
				other.getString("id"), "message", "hi", "id_chat", "1", "os", "android", "device_id", ""))
				.getString("validation"));
	}
}
