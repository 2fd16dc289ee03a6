/*
 * Drives registration through SplashScreen's fragments. openRegister moves from Login to Register,
 * fillAll and choosePicture fill every field and the avatar, and submit clicks the button and
 * reads the error line under the form. The first test checks the new account on the web service,
 * the served picture and the local user table, then the plan buttons. The second test walks the
 * validation order one field at a time and then tries a plate that is already registered.
 * openRegister must run first, since every other helper reads form.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.weldato.welovetraffic.database.ChatHistory;
import com.weldato.welovetraffic.database.ChatHistoryDataSource;
import com.weldato.welovetraffic.database.UserDataSource;

/**
 * Register from Login, with a gallery picture, then the plan on Register2.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

	/**
	 * Both fields are set by openRegister for the current test, and the fill, submit and picture
	 * helpers read form.
	 */
	SplashScreen splash;
	View form;

	/** Starts at Login and opens Register, as its button does. */
	private void openRegister() {
		splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		LaunchTest.showLogin(splash).getView().findViewById(R.id.buttonRegister).performClick();
		waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag("register_fragment") != null);
		form = splash.getSupportFragmentManager().findFragmentByTag("register_fragment").getView();
	}

	private void fill(int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	private String submit() {
		form.findViewById(R.id.buttonRegister).performClick();
		// The error line is read right after the click. It is empty when every local check passes,
		// and a reply from the service fills it later.
		return ((TextView) form.findViewById(R.id.textView7)).getText().toString();
	}

	private void fillAll(String plate) {
		fill(R.id.editText1, plate);
		fill(R.id.editText2, "Ana " + plate);
		fill(R.id.editText3, plate + "@mail.test");
		fill(R.id.editText4, "pass1");
		fill(R.id.editText5, "pass1");
		// The car spinner starts on an entry that fails the car check. Indexes 1 and 2 both pass
		// it.
		fill(R.id.age, "27");
		((Spinner) form.findViewById(R.id.spinner1)).setSelection(2);
	}

	/** Picks the first picture from the gallery through ChooseProfilePicture; returns its bytes. */
	private byte[] choosePicture() throws Exception {
		File image = new File(splash.getCacheDir(), "mine.png");
		// Writes an 8 by 8 PNG into the cache directory to serve as the gallery's file.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(image)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		form.findViewById(R.id.imageView1).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Item 1 of the chooser dialog is the gallery entry, as the GET_CONTENT assertion below
		// confirms.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Feeds the file's URI back as the gallery's result, which sets the avatar the form will
		// upload.
		shadowOf(splash).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// Returns the bytes as written, to compare with what the service serves later.
		return Files.readAllBytes(image.toPath());
	}

	private static JSONArray byPlate(String plate) throws Exception {
		// Returns an empty array when no user has that plate.
		return new JSONArray(post("action", "get_users_by_license", "license_number", plate));
	}

	@Test
	public void completeFormCreatesTheAccountAndFreeOpensMain() throws Exception {
		openRegister();
		fillAll("T6REG1");
		byte[] picture = choosePicture();
		// An empty error line means all local checks passed and the request went to the service.
		assertEquals("", submit());
		waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag("select_package_fragment") != null);

		JSONObject onService = byPlate("T6REG1").getJSONObject(0);
		assertEquals("Ana T6REG1", onService.getString("display_name"));
		// The picture's public URL is the url_pictures string followed by the file name the
		// service stored.
		URL served = new URL(splash.getString(R.string.url_pictures) + onService.getString("picture"));
		assertArrayEquals(picture, served.openStream().readAllBytes());
		String id = onService.getString("id");
		UserDataSource datasource = new UserDataSource(splash);
		datasource.open();
		// The local user table must hold the id the service assigned.
		assertEquals(id, datasource.getUser().getUserId());
		datasource.close();

		// Incognito: the billing stand-in answers unpaid, so nothing changes.
		View plans = splash.getSupportFragmentManager().findFragmentByTag("select_package_fragment").getView();
		plans.findViewById(R.id.buttonIncognito).performClick();
		waitFor(() -> true);
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals("free", accountType(id));
		datasource.open();
		assertEquals("free", datasource.getUser().getAccountType());
		datasource.close();

		// Another plan on the service first, so that Free is seen to store its own.
		post("action", "update_subscription", "user_id", id, "account_type", "incognito");
		// Clicking Free must start Main and set the plan on the service back to free.
		plans.findViewById(R.id.buttonFree).performClick();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals("free", accountType(id));
		ChatHistoryDataSource chats = new ChatHistoryDataSource(splash);
		chats.open();
		// A new account gets two stored intro rows: the mesaj_intro text, then a video marker
		// message.
		List<ChatHistory> intro = chats.getAllChatsByDestinatar("1127");
		chats.close();
		assertEquals(2, intro.size());
		assertEquals(splash.getString(R.string.mesaj_intro), intro.get(0).getMesaj());
		assertEquals("[video_wlt]", intro.get(1).getMesaj());
	}

	private static String accountType(String id) throws Exception {
		// Reads account_type from the user object in the reply to update_user.
		return new JSONObject(post("action", "update_user", "user_id", id)).getJSONObject("user").getString("account_type");
	}

	@Test
	public void eachMissingOrWrongFieldShowsItsMessageAndSendsNothing() throws Exception {
		// Registers T6REG3 first so that the form's second plate is already taken.
		newUser("T6REG3");
		openRegister();
		// Checks run in a fixed order: plate, name, email, matching passwords, age, car, avatar.
		// Each submit shows only the first one that fails.
		assertEquals(splash.getString(R.string.please_fill_license_plate_number), submit());
		fill(R.id.editText1, "T6REG2");
		assertEquals(splash.getString(R.string.please_fill_display_name), submit());
		fill(R.id.editText2, "Dan");
		fill(R.id.editText3, "dan@mail");
		assertEquals(splash.getString(R.string.please_fill_corect_email), submit());
		fill(R.id.editText3, "dan@mail.test");
		fill(R.id.editText4, "one");
		fill(R.id.editText5, "two");
		// Passwords that differ produce the password message.
		assertEquals(splash.getString(R.string.please_fill_password), submit());
		fill(R.id.editText5, "one");
		assertEquals(splash.getString(R.string.please_fill_age), submit());
		fill(R.id.age, "40");
		assertEquals(splash.getString(R.string.please_choose_car), submit());
		((Spinner) form.findViewById(R.id.spinner1)).setSelection(1);
		assertEquals(splash.getString(R.string.please_choose_avatar), submit());

		// A plate that is taken: the service's message under the form, and no Register2.
		fill(R.id.editText1, "T6REG3");
		choosePicture();
		submit();
		TextView message = (TextView) form.findViewById(R.id.textView7);
		waitFor(() -> message.getText().length() > 0);
		// The expected text is the service's own reply to registering the same plate again.
		assertEquals(new JSONObject(post("action", "register", "license_number", "T6REG3")).getString("message"),
				message.getText().toString());
		// The form stays up and the plan screen never appears.
		assertNull(splash.getSupportFragmentManager().findFragmentByTag("select_package_fragment"));
		assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("register_fragment"));
		// The service answered the later request, so none of the checked forms was sent before it.
		assertEquals(0, byPlate("T6REG2").length());
	}
}
