package com.weldato.welovetraffic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;

import standin.WebService;

/**
 * Shared by the tests: the stand-in web service on the port that the `url` string names, started
 * once for the JVM, a wait that runs the main looper until the app's background work has answered,
 * and a plain form post for the other users that a test needs on the service.
 */
public abstract class AppTest {

	@BeforeClass
	public static void startService() throws Exception {
		// Robolectric may load this class once per sandbox: the flag is the JVM's, not the class's.
		if (System.getProperty("standin.started") == null) {
			System.getProperties().put("standin.service", WebService.start(8089));
			System.setProperty("standin.started", "true");
		}
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			SystemClock.sleep(20);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** A form post to the service, as another device would send it; returns the answer. */
	public static String post(String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			if (body.length() > 0) body.append('&');
			body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/ws").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Registers another driver on the service (plates are shared by every test: keep them unique). */
	public static JSONObject newUser(String plate) throws Exception {
		return new JSONObject(post("action", "register", "license_number", plate, "display_name", "Driver " + plate,
				"email", plate + "@mail.test", "password", "secret", "gender", "male", "age", "30", "car", "Audi",
				"device_id", "")).getJSONObject("user");
	}

	/** Registers a driver and stores it as the signed-in user, as Login stores it. */
	public static JSONObject signIn(String plate) throws Exception {
		JSONObject u = newUser(plate);
		UserDataSource datasource = new UserDataSource(RuntimeEnvironment.getApplication());
		datasource.open();
		datasource.createUser(u.getString("id"), u.getString("license_number"), u.getString("display_name"),
				u.getString("email"), u.getString("gender"), u.getString("picture"), u.getString("account_type"),
				u.getString("device_id"), "", u.getString("visible"), u.getString("car"), u.getString("age"),
				u.getString("picture2"), u.getString("picture3"), u.getString("chats"), u.getString("share"));
		datasource.close();
		return u;
	}

	/** The signed-in user as the app has stored it, null when there is none. */
	public static User storedUser() {
		UserDataSource datasource = new UserDataSource(RuntimeEnvironment.getApplication());
		datasource.open();
		User user = datasource.getUser();
		datasource.close();
		return user;
	}

	/** One field of the user as the service holds it now (from update_user). */
	public static String onService(String id, String field) {
		try {
			return new JSONObject(post("action", "update_user", "user_id", id)).getJSONObject("user").getString(field);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
