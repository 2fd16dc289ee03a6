/*
 * Covers what SplashScreen does at launch. Every start stores a push registration id in the
 * SplashScreen preferences. A signed-in user is sent to Main, and the service's device_id becomes
 * that id. A fresh install or a signed-out user sees the Login fragment, and no activity is
 * started. showLogin and login are shared with the other launch-flow tests.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.weldato.welovetraffic.database.UserDataSource;

/**
 * SplashScreen registers the device for pushes and opens Login or Main.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

	/** Starts the launcher as a user does and returns the Login it shows. */
	static Login showLogin(SplashScreen splash) {
		waitFor(() -> login(splash) != null);
		return login(splash);
	}

	/**
	 * Returns the visible Login fragment, or null while none is shown, so callers can wait on it.
	 */
	static Login login(SplashScreen splash) {
		for (Fragment f : splash.getSupportFragmentManager().getFragments()) {
			if (f instanceof Login && f.isVisible()) return (Login) f;
		}
		return null;
	}

	static String registrationId(Context context) {
		// The empty default means no id has been stored yet.
		return context.getSharedPreferences("SplashScreen", Context.MODE_PRIVATE).getString("registration_id", "");
	}

	@Test
	public void signedInUserOpensMainAndSendsTheRegistrationId() throws Exception {
		JSONObject me = signIn("T6LAU1");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertFalse(registrationId(splash).isEmpty());
		// Posting and JSON parsing throw checked exceptions. The condition rethrows them as an
		// AssertionError, so a failure there fails the test.
		waitFor(() -> {
			try {
				return new JSONObject(post("action", "update_user", "user_id", me.getString("id")))
						.getJSONObject("user").getString("device_id").equals(registrationId(splash));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void aDatabaseOfAnEarlierVersionIsUpgradedWithItsUser() throws Exception {
		signIn("T6LAU3");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("welovetraffic.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Lowers the schema version stored in the database file, so the next open finds an earlier
		// version. The user saved by signIn must come through that open for Main still to start.
		db.setVersion(22);
		db.close();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void freshInstallAndSignedOutUserSeeLogin() throws Exception {
		SplashScreen fresh = Robolectric.buildActivity(SplashScreen.class).setup().get();
		showLogin(fresh);
		// Registration happens even with no user stored.
		assertFalse(registrationId(fresh).isEmpty());
		assertNull(shadowOf(fresh).getNextStartedActivity());

		signIn("T6LAU2");
		UserDataSource datasource = new UserDataSource(fresh);
		datasource.open();
		// Setting the logout flag to 1 keeps the stored row but counts as signed out, so Login is
		// shown.
		datasource.updateLogout(datasource.getUser().getId(), 1);
		datasource.close();
		// Already registered now: the second start takes the other way through GCMRegistrated.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		showLogin(splash);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
