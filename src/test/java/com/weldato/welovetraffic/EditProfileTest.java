/*
 * Drives the profile editor inside Main through Robolectric and checks each save twice: in the
 * locally stored user and on the service through onService. Every test signs in, calls
 * openEditProfile, and then reads or fills the form by view id. A save always goes through
 * button1. A refused save leaves its message in textView7, while an accepted one is awaited with
 * waitFor before anything is asserted.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.weldato.welovetraffic.database.User;

/** The signed-in user's profile, opened from Main's drawer. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends AppTest {

	/**
	 * Opens the screen from drawer position 4 and waits until content_frame holds an EditProfile,
	 * so callers can look up its fields at once.
	 */
	static Main openEditProfile() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EditProfile);
		return main;
	}

	/**
	 * Reads any TextView in Main's current layout as a plain string, EditText included.
	 */
	static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void changeAndNewPictureAreSaved() throws Exception {
		String id = signIn("T9EDT1").getString("id");
		Main main = openEditProfile();
		// The form starts filled from the signed-in user: this plate's display name and mail, age
		// 30 and the car Audi.
		assertEquals("Driver T9EDT1", text(main, R.id.editText2));
		assertEquals("T9EDT1@mail.test", text(main, R.id.editText3));
		assertEquals("30", text(main, R.id.age));
		assertEquals("Audi", ((Spinner) main.findViewById(R.id.spinner1)).getSelectedItem());

		// A new first picture from the gallery.
		byte[] photo = "a photo from the gallery".getBytes();
		// The content resolver shadow answers this URI with the photo's bytes, so the uploaded
		// picture has known content to compare later.
		Uri uri = Uri.parse("content://media/external/images/media/91");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(photo));
		main.findViewById(R.id.imageView1).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Item 1 of the picture dialog must start an ACTION_GET_CONTENT activity for a result. Its
		// answer is then fed back carrying the URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

		((EditText) main.findViewById(R.id.editText2)).setText("Maria");
		((Spinner) main.findViewById(R.id.spinner1)).setSelection(3);
		// The name is now Maria and spinner position 3 replaces Audi with Dacia. The test then
		// waits until the stored name changes.
		main.findViewById(R.id.button1).performClick();
		waitFor(() -> storedUser().getDisplayName().equals("Maria"));

		User user = storedUser();
		assertEquals("Dacia", user.getCar());
		assertEquals("Maria", onService(id, "display_name"));
		assertEquals("Dacia", onService(id, "car"));
		// The picture name on the service equals the stored one, and fetching it under
		// url_pictures returns exactly the gallery bytes.
		assertEquals(onService(id, "picture"), user.getPicture());
		assertArrayEquals(photo, new URL(main.getString(R.string.url_pictures) + user.getPicture()).openStream().readAllBytes());
		// The empty password fields keep the old password.
		assertEquals("true", new JSONObject(post("action", "login", "license_number", "T9EDT1", "password", "secret",
				"device_id", "")).getString("validation"));
	}

	@Test
	public void emptyRequiredFieldSendsNothing() throws Exception {
		String id = signIn("T9EDT2").getString("id");
		Main main = openEditProfile();
		((EditText) main.findViewById(R.id.editText2)).setText(" ");
		((EditText) main.findViewById(R.id.age)).setText("41");
		main.findViewById(R.id.button1).performClick();
		// The condition is true at once, so nothing here waits for a save. The checks below hold
		// only if the blank name stopped the save before anything was sent.
		waitFor(() -> true);

		assertEquals(main.getString(R.string.please_fill_display_name), text(main, R.id.textView7));
		// Age 41 reached neither the service nor the stored user: both still read 30.
		assertEquals("30", onService(id, "age"));
		assertEquals("30", storedUser().getAge());
	}

	@Test
	public void newPasswordMustBeTypedTwice() throws Exception {
		signIn("T9EDT3");
		Main main = openEditProfile();
		((EditText) main.findViewById(R.id.editText4)).setText("newsecret");
		((EditText) main.findViewById(R.id.editText5)).setText("newsecreT");
		main.findViewById(R.id.button1).performClick();
		// The two password fields differ only in the case of their last letter, so the save is
		// refused at once with please_fill_password.
		assertEquals(main.getString(R.string.please_fill_password), text(main, R.id.textView7));

		((EditText) main.findViewById(R.id.editText5)).setText("newsecret");
		main.findViewById(R.id.button1).performClick();
		// Once the fields match, a successful save empties the password field. After that the
		// original password no longer logs in and the new one does.
		waitFor(() -> text(main, R.id.editText4).isEmpty());
		assertEquals("", text(main, R.id.textView7));
		assertNotEquals("true", new JSONObject(post("action", "login", "license_number", "T9EDT3", "password", "secret",
				"device_id", "")).getString("validation"));
		assertEquals("true", new JSONObject(post("action", "login", "license_number", "T9EDT3", "password", "newsecret",
				"device_id", "")).getString("validation"));
	}
}
