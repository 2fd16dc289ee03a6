/*
 * Exercises Main's two lists and the long-press dialog. listView1 shows chat history from the
 * local ChatHistory table, and listView2 shows search results from the web service. The dialog
 * blocks, unblocks or clears one person. message seeds incoming history rows straight into the
 * database. search types into editText1 and fires the keyboard's search action. blocked reads the
 * local block table, and sendTo asks the service whether the other person may still write.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.costum.android.widget.PullAndLoadListView;
import com.weldato.welovetraffic.database.BlockedUsersDataSource;
import com.weldato.welovetraffic.database.ChatHistoryDataSource;
import com.weldato.welovetraffic.people.PeopleList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest extends AppTest {

	private static void message(JSONObject partner, String text, String date) throws Exception {
		ChatHistoryDataSource chats = new ChatHistoryDataSource(RuntimeEnvironment.getApplication());
		chats.open();
		// Rows are stored as "not_me", so they count as messages received from the partner.
		chats.addChat(partner.getString("id"), text, "not_me", "", "", date, partner.getString("license_number"),
				partner.getString("display_name"), "", "", "male", "Audi", "30");
		chats.close();
	}

	private static void search(Main main, String text) {
		EditText search = main.findViewById(R.id.editText1);
		search.setText(text);
		// Fires the same action the keyboard's search key sends. An empty query returns from
		// search to history.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void historyShowsLatestMessagePerPartnerAndOpensTheChat() throws Exception {
		signIn("T7SOC0");
		JSONObject unread = newUser("T7SOCU");
		JSONObject read = newUser("T7SOCR");
		message(unread, "old one", "2024-01-01 10:00:00");
		message(unread, "A much longer message than twenty", "2024-01-02 10:00:00");
		message(read, "Hi", "2024-01-01 11:00:00");
		ChatHistoryDataSource chats = new ChatHistoryDataSource(RuntimeEnvironment.getApplication());
		chats.open();
		// Marks all of read's rows as read, so only the other partner's row stays bold.
		chats.updateCitit(read.getString("id"));
		chats.close();

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView history = main.findViewById(R.id.listView1);
		// Three messages give two rows, one per partner, each showing that partner's latest
		// message.
		waitFor(() -> history.getChildCount() == 2);
		assertEquals("T7SOCU", text(row(history, 0), R.id.license_number));
		// The 33-character message is cut to its first 20 characters, "A much longer messag",
		// followed by "...".
		assertEquals("A much longer messag...", text(row(history, 0), R.id.message));
		assertEquals(Typeface.BOLD, ((TextView) row(history, 0).findViewById(R.id.message)).getTypeface().getStyle());
		assertEquals("Hi", text(row(history, 1), R.id.message));
		assertEquals(Typeface.NORMAL, ((TextView) row(history, 1).findViewById(R.id.message)).getTypeface().getStyle());
		assertEquals(View.GONE, main.findViewById(R.id.emptyElement).getVisibility());

		history.performItemClick(row(history, 1), 1, 0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Chat);
		assertEquals(read.getString("id"),
				main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getString("id"));
	}

	@Test
	public void emptyHistoryShowsItsText() throws Exception {
		signIn("T7SOCE");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TextView empty = main.findViewById(R.id.emptyElement);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(main.getString(R.string.no_chat_history), empty.getText().toString());
	}

	@Test
	public void searchPagesRefreshesComesBackFromAChatAndReturnsToHistory() throws Exception {
		signIn("T7SOCS");
		// Creates twelve users, T7SOCSP01 through T7SOCSP12, with zero-padded numbers.
		for (int i = 1; i <= 12; i++) {
			newUser(String.format("T7SOCSP%02d", i));
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		search(main, "T7SOCSP");
		PullAndLoadListView people = main.findViewById(R.id.listView2);
		waitFor(() -> people.getAdapter() != null);
		assertEquals(View.VISIBLE, people.getVisibility());
		int firstPage = people.getAdapter().getCount();
		// Position n holds the nth user, so position 0 is not a search result.
		assertEquals("T7SOCSP10", ((PeopleList) people.getItemAtPosition(10)).license_number);

		people.onLoadMore();
		// Loading more adds the two remaining users, SP11 and SP12.
		waitFor(() -> people.getAdapter().getCount() == firstPage + 2);
		assertEquals("T7SOCSP12", text(row(people, 12), R.id.license_number));

		people.onRefresh();
		// A refresh drops the second page and returns to the first page's count.
		waitFor(() -> people.getAdapter().getCount() == firstPage);
		assertEquals("T7SOCSP01", text(row(people, 1), R.id.license_number));

		// Back from a chat opened on the second page: the first page again.
		people.onLoadMore();
		waitFor(() -> people.getAdapter().getCount() == firstPage + 2);
		// Position 11 is SP11, which was loaded with the second page.
		people.performItemClick(row(people, 11), 11, 0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Chat);
		// Back from the chat, the results show only the first page again, and SP11 is no longer
		// listed.
		main.onBackPressed();
		PullAndLoadListView back = main.findViewById(R.id.listView2);
		waitFor(() -> back.getAdapter() != null && back.getAdapter().getCount() == firstPage);
		assertEquals("T7SOCSP01", ((PeopleList) back.getItemAtPosition(1)).license_number);

		search(main, "");
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.listView1).getVisibility());
	}

	@Test
	public void longPressBlocksUnblocksAndClearsThatPerson() throws Exception {
		JSONObject me = signIn("T7SOCB");
		newUser("T7SOCBX1");
		JSONObject other = newUser("T7SOCBX2");
		message(other, "hello", "2024-01-01 10:00:00");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		search(main, "T7SOCBX");
		waitFor(() -> ((ListView) main.findViewById(R.id.listView2)).getAdapter() != null);

		// The second result: the dialog acts on that person, not on the history's rows.
		longPress((ListView) main.findViewById(R.id.listView2), 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An unblocked person's dialog uses the ignore_source items, and item 0 blocks that
		// person.
		assertEquals(main.getResources().getStringArray(R.array.ignore_source)[0], dialog.getListView().getItemAtPosition(0));
		shadowOf(dialog).clickOnItem(0);
		waitFor(() -> ((TextView) row((ListView) main.findViewById(R.id.listView2), 2)
				.findViewById(R.id.license_number)).getCurrentTextColor() == 0xFFFF0000);
		assertEquals("T7SOCBX2", text(row((ListView) main.findViewById(R.id.listView2), 2), R.id.license_number));
		assertTrue(blocked(other));
		// While the block holds, the service refuses the other person's message with "false".
		assertEquals("false", sendTo(me, other));

		longPress((ListView) main.findViewById(R.id.listView2), 2);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A blocked person's dialog uses ignore_source_blocat instead, and its item 0 lifts the
		// block.
		assertEquals(main.getResources().getStringArray(R.array.ignore_source_blocat)[0], dialog.getListView().getItemAtPosition(0));
		shadowOf(dialog).clickOnItem(0);
		waitFor(() -> !blocked(other) && sendTo(me, other).equals("true"));

		search(main, "");
		// In history, item 1 of the dialog deletes that partner's chats, which leaves the empty
		// text showing.
		longPress((ListView) main.findViewById(R.id.listView1), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> main.findViewById(R.id.emptyElement).getVisibility() == View.VISIBLE);
		ChatHistoryDataSource chats = new ChatHistoryDataSource(RuntimeEnvironment.getApplication());
		chats.open();
		assertTrue(chats.getAllChatsByDestinatar(other.getString("id")).isEmpty());
		chats.close();
	}

	@Test
	public void theBlockDialogOutlivesARotation() throws Exception {
		signIn("T7SOCT");
		JSONObject other = newUser("T7SOCTX");
		message(other, "hello", "2024-01-01 10:00:00");
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		longPress((ListView) controller.get().findViewById(R.id.listView1), 0);
		// The dialog opened before recreate must still be found afterwards, and its item must
		// still block the person from the first instance.
		controller.recreate();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> blocked(other));
	}

	/**
	 * Wraps checked exceptions in AssertionError and always closes the data source, so it can be
	 * polled from waitFor.
	 */
	private static boolean blocked(JSONObject other) {
		BlockedUsersDataSource blocked = new BlockedUsersDataSource(RuntimeEnvironment.getApplication());
		blocked.open();
		try {
			return blocked.ExistsBlockedUser(other.getString("id"));
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			blocked.close();
		}
	}

	/** What the service answers when the other person writes to me: "false" while I block them. */
	private static String sendTo(JSONObject me, JSONObject other) {
		try {
			// Posts as the other person to me with an empty device id and returns the validation
			// field of the reply.
			return new JSONObject(post("action", "send_message", "to", me.getString("id"), "id", other.getString("id"),
					"message", "hi", "id_chat", "1", "os", "android", "device_id", "")).getString("validation");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
