/*
 * Tests the Traffic screen. Each test signs in, places other users at coordinates near a given
 * position, and opens Traffic there with openTrafic. It then checks the rows of listView1 and what
 * clicking, paging, liking and blocking do. The @Config shadow replaces Geocoder.getFromLocation
 * for every Geocoder, including the one Main creates, so the address shown is predictable. The
 * helpers item and likeOnService read a row's data object and the like flag that
 * get_users_by_license reports.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.content.Context;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.costum.android.widget.PullAndLoadListView;
import com.weldato.welovetraffic.database.BlockedUsersDataSource;
import com.weldato.welovetraffic.database.FriendsDataSource;
import com.weldato.welovetraffic.people.PeopleList;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TraficTest.StreetGeocoder.class)
public class TraficTest extends AppTest {

	/**
	 * A Geocoder that names every place "Street <latitude>" in Romania (Robolectric's own answers
	 * only the Geocoder that a test holds, and Main makes its own).
	 */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Longitude and max are ignored, and exactly one address comes back. For latitude 71,
			// the line is "Street 71.0", which is the text asserted in the first test.
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "Street " + latitude);
			address.setCountryName("Romania");
			return Collections.singletonList(address);
		}
	}

	private static PeopleList item(ListView list, int position) {
		// In these tests, position 1 is the first person. The assertions never read position 0.
		return (PeopleList) list.getItemAtPosition(position);
	}

	@Test
	public void showsNearbyPeopleNearestFirstAndOpensTheirChat() throws Exception {
		signIn("T7TRA0");
		JSONObject far = newUser("T7TRAFAR");
		place(far, 71.3, -42);
		JSONObject near = newUser("T7TRANEAR");
		// The viewer stands at latitude 71. This user is 0.01 degrees away and far is 0.3 away, so
		// near takes row 1 even though it was created second.
		place(near, 71.01, -42);
		String picture = givePictures(near.getString("id"), "picture").getString("picture");
		Main main = openTrafic(71, -42);

		assertEquals("Street 71.0", ((TextView) main.findViewById(R.id.textView2)).getText().toString());
		ListView list = main.findViewById(R.id.listView1);
		assertEquals("T7TRANEAR", ((TextView) row(list, 1).findViewById(R.id.license_number)).getText().toString());
		assertEquals("T7TRAFAR", ((TextView) row(list, 2).findViewById(R.id.license_number)).getText().toString());
		// The row's picture is url_pictures followed by the name givePictures returned. Fetching
		// it yields the content given at 228.
		assertEquals(main.getString(R.string.url_pictures) + picture, item(list, 1).picture);
		assertEquals("picture", fetch(item(list, 1).picture));

		list.performItemClick(row(list, 2), 2, 0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Chat);
		// Clicking row 2 opens the chat with far's id in its arguments.
		assertEquals(far.getString("id"),
				main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getString("id"));
	}

	@Test
	public void locationOffOffersTheSettings() throws Exception {
		signIn("T7TRAOFF");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off, the screen has no location source and asks the user to turn
		// location on.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.buttonTraffic).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.enable_location_services), shadowOf(dialog).getMessage().toString());
		// After Cancel a pull to refresh offers the settings again.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		((PullAndLoadListView) main.findViewById(R.id.listView1)).onRefresh();
		// The cancelled dialog is still the latest one until a new one appears, so the wait is for
		// a different instance.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After Cancel, as after the settings, Traffic's own bottom buttons still lead away.
		main.findViewById(R.id.buttonFriends).performClick();
		// Even after two cancels, the bottom buttons still switch fragments.
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Friends);
		main.findViewById(R.id.buttonTraffic).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// The positive button starts the location source settings activity, which is checked
		// through the intent's action.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		main.findViewById(R.id.buttonHome).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Social);
	}

	@Test
	public void loadMoreAppendsTheNextPageAndRefreshOrBackReloadsTheFirst() throws Exception {
		signIn("T7TRAPG");
		for (int i = 1; i <= 12; i++) {
			// User i sits at latitude -60 - i*0.01, for example T7TRAPG10 at -60.10. Distance
			// order therefore matches number order.
			place(newUser(String.format("T7TRAPG%02d", i)), -60 - i * 0.01, 100);
		}
		Main main = openTrafic(-60, 100);
		PullAndLoadListView list = main.findViewById(R.id.listView1);
		assertEquals("T7TRAPG10", item(list, 10).license_number);
		// The first page's count is recorded rather than assumed, and later waits compare against
		// it.
		int firstPage = list.getAdapter().getCount();

		// Calling onLoadMore directly skips the scroll checks that normally trigger it.
		list.onLoadMore();
		waitFor(() -> list.getAdapter().getCount() > firstPage);
		assertEquals("T7TRAPG10", item(list, 10).license_number);
		// Earlier rows keep their places while the next page is appended, so T7TRAPG12 lands at
		// row 12.
		assertEquals("T7TRAPG12", ((TextView) row(list, 12).findViewById(R.id.license_number)).getText().toString());

		list.onRefresh();
		// A refresh drops the appended page and shows the first page again.
		waitFor(() -> list.getAdapter().getCount() == firstPage);
		assertEquals("T7TRAPG01", item(list, 1).license_number);

		// Back from a chat opened on the second page.
		list.onLoadMore();
		waitFor(() -> list.getAdapter().getCount() > firstPage);
		list.performItemClick(row(list, 11), 11, 0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Chat);
		main.onBackPressed();
		// The list is looked up again after back, and the wait covers an adapter that is not yet
		// set.
		ListView back = main.findViewById(R.id.listView1);
		waitFor(() -> back.getAdapter() != null && back.getAdapter().getCount() == firstPage);
		assertEquals("T7TRAPG01", item(back, 1).license_number);
	}

	@Test
	public void likeAndUnlikeChangeTheIconTheServiceAndTheFriends() throws Exception {
		JSONObject me = signIn("T7TRALK");
		JSONObject other = newUser("T7TRALK1");
		place(other, 33.01, 33);
		Main main = openTrafic(33, 33);
		ListView list = main.findViewById(R.id.listView1);
		ImageView like = row(list, 1).findViewById(R.id.like);
		FriendsDataSource friends = new FriendsDataSource(RuntimeEnvironment.getApplication());
		friends.open();

		like.performClick();
		assertEquals(R.drawable.unlike, shadowOf(like.getDrawable()).getCreatedFromResId());
		// The icon and the local friends table change right after the click. The service's flag is
		// only waited for.
		assertTrue(friends.IsMyFriend(other.getString("id")));
		waitFor(() -> likeOnService(me, other).equals("1"));

		like.performClick();
		assertEquals(R.drawable.like, shadowOf(like.getDrawable()).getCreatedFromResId());
		assertFalse(friends.IsMyFriend(other.getString("id")));
		waitFor(() -> likeOnService(me, other).equals("0"));
		friends.close();
	}

	private static String likeOnService(JSONObject me, JSONObject other) {
		try {
			// Looks up the other user by license number as seen by me, and reads the like field of
			// the first match.
			JSONArray people = new JSONArray(post("action", "get_users_by_license", "user_id", me.getString("id"),
					"license_number", other.getString("license_number")));
			return people.getJSONObject(0).getString("like");
		} catch (Exception e) {
			// Any failure, such as a JSON error, becomes an AssertionError that fails the test.
			throw new AssertionError(e);
		}
	}

	@Test
	public void longPressBlocks() throws Exception {
		JSONObject me = signIn("T7TRABL");
		JSONObject other = newUser("T7TRABL1");
		place(other, -20.01, -20);
		Main main = openTrafic(-20, -20);
		longPress((ListView) main.findViewById(R.id.listView1), 1);
		// Item 0 of the long-press dialog is the choice that blocks, as the checks below show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> ((TextView) row((ListView) main.findViewById(R.id.listView1), 1)
				.findViewById(R.id.license_number)).getCurrentTextColor() == 0xFFFF0000);

		BlockedUsersDataSource blocked = new BlockedUsersDataSource(RuntimeEnvironment.getApplication());
		blocked.open();
		assertTrue(blocked.ExistsBlockedUser(other.getString("id")));
		blocked.close();
		// The other user sends a message to me, and the service answers with validation "false",
		// so the block also reaches the service.
		assertEquals("false", new JSONObject(post("action", "send_message", "to", me.getString("id"), "id",
				other.getString("id"), "message", "hi", "id_chat", "1", "os", "android", "device_id", ""))
				.getString("validation"));
	}
}
