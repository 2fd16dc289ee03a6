/*
 * Tests the driver info dialog opened from a Traffic row. The dialog first shows what the row
 * already holds, then replaces it with the service's answer. Its ViewPager has one page per
 * picture. openInfo flushes pending fragment transactions so the dialog can be read before that
 * answer arrives, which lets each test see both stages.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.weldato.welovetraffic.dialogs.InfoDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoDialogTest extends AppTest {

	/** Taps the info icon of Traffic's row; returns the dialog as soon as it shows, before the service answers. */
	private static InfoDialog openInfo(Main main, int position) {
		row((ListView) main.findViewById(R.id.listView1), position).findViewById(R.id.info).performClick();
		// Without running pending transactions, the dialog fragment could not yet be found by its
		// tag.
		main.getSupportFragmentManager().executePendingTransactions();
		return (InfoDialog) main.getSupportFragmentManager().findFragmentByTag("info_dialog");
	}

	private static int pages(InfoDialog info) {
		return ((ViewPager) info.getView().findViewById(R.id.pager)).getAdapter().getCount();
	}

	private static String text(InfoDialog info, int id) {
		return ((TextView) info.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheRowThenTheServiceDataAndCloses() throws Exception {
		signIn("T7INF0");
		JSONObject other = newUser("T7INFA");
		givePictures(other.getString("id"), "picture");
		place(other, 12.01, 12);
		Main main = openTrafic(12, 12);
		// The service is changed after Traffic has loaded. The row therefore keeps the old name
		// and age, while the dialog's later answer brings the new ones.
		post("action", "edit_profile", "user_id", other.getString("id"), "display_name", "Renamed", "age", "41");

		InfoDialog info = openInfo(main, 1);
		assertEquals("Driver T7INFA", text(info, R.id.display_name));
		assertEquals(main.getString(R.string.license_plate) + ": T7INFA", text(info, R.id.license_number));
		assertEquals(1, pages(info));
		waitFor(() -> text(info, R.id.display_name).equals("Renamed"));
		assertEquals(main.getString(R.string.age) + ": 41", text(info, R.id.age));
		assertEquals(1, pages(info));

		info.getView().findViewById(R.id.close).performClick();
		// Gives the dismissal one waitFor pass before the tag lookup must come back null.
		waitFor(() -> true);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("info_dialog"));
	}

	@Test
	public void pagerHoldsOneTwoOrThreePictures() throws Exception {
		signIn("T7INFP");
		JSONObject two = newUser("T7INFP2");
		givePictures(two.getString("id"), "picture", "picture2");
		place(two, -12.01, -12);
		JSONObject three = newUser("T7INFP3");
		givePictures(three.getString("id"), "picture", "picture2", "picture3");
		place(three, -12.02, -12);
		JSONObject grows = newUser("T7INFP1");
		givePictures(grows.getString("id"), "picture");
		place(grows, -12.03, -12);
		Main main = openTrafic(-12, -12);

		// Rows 1 to 3 follow the placing offsets 0.01, 0.02 and 0.03, so they hold two pictures,
		// three, then one.
		InfoDialog info = openInfo(main, 1);
		assertEquals(2, pages(info));
		info.dismiss();
		info = openInfo(main, 2);
		assertEquals(3, pages(info));
		info.dismiss();

		// The row had one picture; the service's answer has two.
		givePictures(grows.getString("id"), "picture2");
		// This dialog opens after the service gained a second picture. It starts with the row's
		// single page and grows to two.
		InfoDialog fresh = openInfo(main, 3);
		assertEquals(1, pages(fresh));
		waitFor(() -> pages(fresh) == 2);
	}
}
