/*
 * Tests the Login fragment shown by SplashScreen. logIn types a plate and password and taps the
 * button. A correct pair stores the user locally, records this device's registration id on the
 * service and starts Main. A wrong pair keeps Login and shows the service's message. A user who
 * signed out logs back in on the same local row with its logout flag cleared.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;

/**
 * Login posts plate and password; a right pair stores the user and opens Main.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	/**
	 * Fills both fields of the given Login and submits. The results arrive later, so callers must
	 * wait for them.
	 */
	static void logIn(Login login, String plate, String password) {
		((EditText) login.getView().findViewById(R.id.editText1)).setText(plate);
		((EditText) login.getView().findViewById(R.id.editText2)).setText(password);
		login.getView().findViewById(R.id.button1).performClick();
	}

	@Test
	public void rightPasswordStoresTheUserAndOpensMain() throws Exception {
		JSONObject other = newUser("T6LOG1");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		logIn(LaunchTest.showLogin(splash), "T6LOG1", "secret");
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		UserDataSource datasource = new UserDataSource(splash);
		datasource.open();
		User user = datasource.getUser();
		datasource.close();
		// The stored row holds the service's id for this user and the plate that was typed.
		assertEquals(other.getString("id"), user.getUserId());
		assertEquals("T6LOG1", user.getLicenseNumber());
		// The service keeps the device that logged in.
		JSONObject onService = new JSONObject(post("action", "update_user", "user_id", other.getString("id")));
		assertEquals(LaunchTest.registrationId(splash), onService.getJSONObject("user").getString("device_id"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndBackFromRegisterFindsLogin() throws Exception {
		newUser("T6LOG2");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Login login = LaunchTest.showLogin(splash);
		logIn(login, "T6LOG2", "wrong");
		TextView message = (TextView) login.getView().findViewById(R.id.textView7);
		waitFor(() -> message.getText().length() > 0);
		// The expected text is fetched from the service with the same wrong pair, so the test does
		// not depend on its wording.
		String expected = new JSONObject(post("action", "login", "license_number", "T6LOG2", "password", "wrong"))
				.getString("message");
		assertEquals(expected, message.getText().toString());
		// The same Login instance is still the visible one, and no activity was started.
		assertSame(login, LaunchTest.login(splash));
		assertNull(shadowOf(splash).getNextStartedActivity());

		// The loading dialog's back-stack entry stays behind: the back link still lands on Login.
		login.getView().findViewById(R.id.buttonRegister).performClick();
		waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag("register_fragment") != null);
		splash.getSupportFragmentManager().findFragmentByTag("register_fragment").getView()
				.findViewById(R.id.textViewBack).performClick();
		// After the back link, a visible Login must be found again.
		waitFor(() -> LaunchTest.login(splash) != null);
	}

	@Test
	public void signedOutUserLogsInAgainWithTheSameRow() throws Exception {
		JSONObject me = signIn("T6LOG3");
		UserDataSource datasource = new UserDataSource(RuntimeEnvironment.getApplication());
		datasource.open();
		// Keeps the local row id from before signing out, to show that logging in reuses that row
		// instead of adding one.
		long row = datasource.getUser().getId();
		datasource.updateLogout(row, 1);
		datasource.close();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		logIn(LaunchTest.showLogin(splash), "T6LOG3", "secret");
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		datasource.open();
		User user = datasource.getUser();
		datasource.close();
		assertEquals(row, user.getId());
		assertEquals(me.getString("id"), user.getUserId());
		// The logout flag is back to 0 after logging in.
		assertEquals(0, user.getLogout());
	}
}
