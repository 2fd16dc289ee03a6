/*
 * Exercises Main's drawer entries and action-bar jobs against the stored user and the service.
 * start builds Main through its whole lifecycle. drawer clicks a position and returns whatever
 * fragment then fills content_frame, and title reads the custom action-bar title. Positions 1 to 6
 * open screens, 7 shares, 8 logs out and 9 deletes the account. Each test checks the effect
 * locally, on the service, or both. For logout and deletion it also checks the return to
 * SplashScreen.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.weldato.welovetraffic.database.BlockedUsersDataSource;
import com.weldato.welovetraffic.database.ChatHistoryDataSource;
import com.weldato.welovetraffic.database.FreeChatsDataSource;
import com.weldato.welovetraffic.database.FriendsDataSource;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;

/** The privacy policy and Main's own jobs, from Main's drawer and action bar. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest extends AppTest {

	static Main start() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Clicks with a null view and an id equal to the position, then reads content_frame after a
	 * single waitFor pass.
	 */
	static Fragment drawer(Main main, int position) {
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		waitFor(() -> true);
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static String title(Main main) {
		// The title lives in the action bar's custom view, not in its standard title.
		return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.Title)).getText().toString();
	}

	@Test
	public void drawerOpensEachScreenAndTitleFollows() throws Exception {
		signIn("T9MAIN1");
		Main main = start();
		// screens and titles are parallel arrays where index i belongs to drawer position i + 1.
		// For example, EditProfile at index 3 is position 4, with the edit title.
		Class<?>[] screens = {Social.class, Trafic.class, Friends.class, EditProfile.class, Subscription.class, Privacy.class};
		int[] titles = {R.string.app_name, R.string.app_name, R.string.app_name, R.string.edit, R.string.subscription,
				R.string.privacypolicy};
		// Walks from position 6 down to 1, checking the screen class and the title at each step.
		for (int i = screens.length - 1; i >= 0; i--) {
			assertEquals(screens[i], drawer(main, i + 1).getClass());
			assertEquals(main.getString(titles[i]), title(main));
		}
	}

	@Test
	public void privacyPolicyShowsTheTermsFromAssets() throws Exception {
		signIn("T9MAIN2");
		Main main = start();
		drawer(main, 6);
		WebView web = main.findViewById(R.id.webView1);
		// The WebView must load terms.html from the assets, and that asset must exist and contain
		// HTML.
		assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(new String(main.getAssets().open("terms.html").readAllBytes()).contains("<html"));
	}

	@Test
	public void visibilityTogglesOnTheServiceForPaidAccounts() throws Exception {
		// Each paid type runs under its own plate, T9VISincognito and T9VISvip.
		for (String type : new String[] {"incognito", "vip"}) {
			String id = signIn("T9VIS" + type).getString("id");
			post("action", "update_subscription", "user_id", id, "account_type", type);
			Main main = start();
			// The account type changed only on the service, so the test waits until Main's user
			// has picked it up before toggling.
			waitFor(() -> main.user.getAccountType().equals(type));

			// Each click flips visibility. The first shows you_are_invisible and sets visible to 0
			// on the service; the second shows you_are_visible and restores 1.
			shadowOf(main).clickMenuItem(R.id.action_visible);
			assertEquals(main.getString(R.string.you_are_invisible), ShadowToast.getTextOfLatestToast());
			waitFor(() -> onService(id, "visible").equals("0"));
			shadowOf(main).clickMenuItem(R.id.action_visible);
			assertEquals(main.getString(R.string.you_are_visible), ShadowToast.getTextOfLatestToast());
			waitFor(() -> onService(id, "visible").equals("1"));
			// The next account signs in on this device after this one.
			main.DoLogout();
		}
	}

	@Test
	public void freeAccountCannotHide() throws Exception {
		String id = signIn("T9VIS3").getString("id");
		Main main = start();
		shadowOf(main).clickMenuItem(R.id.action_visible);
		waitFor(() -> true);
		// A free account gets you_have_to_be_incognito_or_vip, and the service keeps visible at 1.
		assertEquals(main.getString(R.string.you_have_to_be_incognito_or_vip), ShadowToast.getTextOfLatestToast());
		assertEquals("1", onService(id, "visible"));
	}

	@Test
	public void shareSendsTheMessageAndIsRecorded() throws Exception {
		String id = signIn("T9SHR1").getString("id");
		Main main = start();
		drawer(main, 7);
		// Position 7 starts a chooser that wraps an ACTION_SEND of share_message.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));
		// The share flag is stored locally at once but reaches the service later, hence the wait.
		assertEquals("1", storedUser().getShare());
		waitFor(() -> onService(id, "share").equals("1"));
	}

	@Test
	public void startRefreshesTheStoredUserAndFreeChats() throws Exception {
		String id = signIn("T9REF1").getString("id");
		String other = newUser("T9REF2").getString("id");
		UserDataSource datasource = new UserDataSource(RuntimeEnvironment.getApplication());
		datasource.open();
		// The address is set only locally, while the name, the type and a free chat are changed
		// only on the service.
		datasource.updateAddress(datasource.getUser().getId(), "Strada Lunga 5");
		datasource.close();
		post("action", "edit_profile", "user_id", id, "display_name", "Renamed", "password", "");
		post("action", "update_subscription", "user_id", id, "account_type", "vip");
		post("action", "add_free_chat", "user1", id, "user2", other, "del", "0");

		start();
		// Waits for both the free chat and the new name. It then checks that the service's vip
		// type arrived and that the local-only address survived the refresh.
		waitFor(() -> storedUser().getFreeChats().contains(other) && storedUser().getDisplayName().equals("Renamed"));
		User user = storedUser();
		assertEquals("vip", user.getAccountType());
		assertEquals("Strada Lunga 5", user.getAddress());
	}

	@Test
	public void logoutReturnsToLoginAndStaysThere() throws Exception {
		signIn("T9OUT1");
		Main main = start();
		drawer(main, 8);
		// Position 8 finishes Main at once and leaves no alarm scheduled. It also starts
		// SplashScreen and removes the stored user.
		assertTrue(main.isFinishing());
		assertNull(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertEquals(SplashScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(storedUser());

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// With no user stored, the next launch must show Login as its first fragment and start no
		// activity.
		waitFor(() -> !splash.getSupportFragmentManager().getFragments().isEmpty());
		assertTrue(splash.getSupportFragmentManager().getFragments().get(0) instanceof Login);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void deleteAccountRemovesItEverywhereAndLogsOut() throws Exception {
		String id = signIn("T9DEL1").getString("id");
		Context context = RuntimeEnvironment.getApplication();
		FriendsDataSource friends = new FriendsDataSource(context);
		friends.open();
		// Each local table gets one row that deletion must clear: a friend and a chat with id 77,
		// the blocked id 78, and a free chat between this user and 77.
		friends.addFriend("77", "", "male", "Friend", "T9DEL2", "RO", "30", "Audi");
		friends.close();
		ChatHistoryDataSource chats = new ChatHistoryDataSource(context);
		chats.open();
		chats.addChat("77", "hi", "me", "", "", "2024-01-01 10:00:00", "T9DEL2", "Friend", "", "RO", "male", "Audi", "30");
		chats.close();
		BlockedUsersDataSource blocked = new BlockedUsersDataSource(context);
		blocked.open();
		blocked.addUser("78");
		blocked.close();
		FreeChatsDataSource freeChats = new FreeChatsDataSource(context);
		freeChats.open();
		freeChats.addFreeChat(id, "77");
		freeChats.close();

		Main main = start();
		// Position 9 first asks are_you_sure, and only the positive button deletes.
		drawer(main, 9);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.are_you_sure), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(main::isFinishing);

		assertEquals(SplashScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The service now refuses both the user lookup and the login with validation false.
		assertEquals("false", new JSONObject(post("action", "update_user", "user_id", id)).getString("validation"));
		assertEquals("false", new JSONObject(post("action", "login", "license_number", "T9DEL1", "password", "secret",
				"device_id", "")).getString("validation"));
		friends.open();
		assertTrue(friends.getAllFriends().isEmpty());
		friends.close();
		chats.open();
		assertTrue(chats.getAllChats().isEmpty());
		chats.close();
		blocked.open();
		assertFalse(blocked.ExistsBlockedUser("78"));
		blocked.close();
		freeChats.open();
		assertFalse(freeChats.HasChat(id, "77"));
		freeChats.close();
		assertNull(storedUser());
	}

	/**
	 * Runs with TraficTest's StreetGeocoder shadow in place of the platform geocoder. The Street
	 * 44.42 address expected below depends on it.
	 */
	@Test
	@Config(shadows = TraficTest.StreetGeocoder.class)
	public void locationUpdateStoresAndSendsTheAddress() throws Exception {
		String id = signIn("T9LOC1").getString("id");
		String other = newUser("T9LOC2").getString("id");
		Main main = start();
		Trafic trafic = (Trafic) drawer(main, 2);

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(44.42);
		location.setLongitude(26.10);
		location.setTime(System.currentTimeMillis());
		// Feeds a GPS fix at 44.42, 26.10 through the LocationManager shadow, the way a real
		// location update would arrive.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

		TextView shown = trafic.getView().findViewById(R.id.textView2);
		// Trafic shows the resolved address. Once it does, the stored user, Main's coordinate
		// getters and the service must all agree with it.
		waitFor(() -> shown.getText().toString().equals("Street 44.42"));
		assertEquals("Street 44.42", storedUser().getAddress());
		assertEquals("44.42", main.getLatitude(main));
		// In Double.toString, 26.10 prints as 26.1, which is the string Main returns here.
		assertEquals("26.1", main.getLongitude(main));
		assertEquals("Romania", main.getCountry(main));
		// Another user reading this one's info gets the same address, so the address was sent to
		// the service.
		assertEquals("Street 44.42",
				new JSONObject(post("action", "get_user_info", "user_id", other, "id", id)).getString("address"));
	}
}
