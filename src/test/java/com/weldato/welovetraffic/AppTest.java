/*
 * Base class for the Robolectric tests. It starts the WebService once per JVM on port 8089, runs
 * the main looper until asynchronous work finishes, and talks to the service over plain HTTP as
 * other devices would. The helpers build on one another: post underlies newUser, onService and
 * place; newUser underlies signIn, which also writes the user into the app's database; row
 * underlies longPress. A test calls signIn before starting an activity so that Main finds a stored
 * user.
 */
package com.weldato.welovetraffic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.squareup.picasso.Picasso;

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
			// The running service object is kept in the system properties, where any test can
			// fetch it and stop or restart it by reflection whichever class loader it runs in.
			System.getProperties().put("standin.service", WebService.start(8089));
			System.setProperty("standin.started", "true");
		}
	}

	/**
	 * Robolectric empties every looper's queue between tests. A Picasso load still running then can
	 * lose its "decoded" count and divide by zero in Picasso's stats thread, which breaks the next
	 * test's loads: each test waits for its loads to end.
	 */
	@After
	public void finishImageLoads() {
		// Picasso's fields are private, so they are read by reflection; no singleton means no
		// image was ever loaded and there is nothing to wait for.
		Object picasso = ReflectionHelpers.getStaticField(Picasso.class, "singleton");
		if (picasso == null) return;
		Object dispatcher = ReflectionHelpers.getField(picasso, "dispatcher");
		ThreadPoolExecutor hunters = ReflectionHelpers.getField(dispatcher, "service");
		Map<?, ?> running = ReflectionHelpers.getField(dispatcher, "hunterMap");
		// All three must be empty at once, since a task can have left the queue before it counts
		// as active.
		waitFor(() -> hunters.getActiveCount() == 0 && hunters.getQueue().isEmpty() && running.isEmpty());
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs posted callbacks, so a result that a background thread has already
			// posted is handled before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			// Both clocks advance: SystemClock.sleep moves Robolectric's clock for delayed
			// messages, and Thread.sleep gives real background threads time to run.
			SystemClock.sleep(20);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** A form post to the service, as another device would send it; returns the answer. */
	public static String post(String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// Fields come in name and value pairs and only the values are URL-encoded. Example:
		// post("action", "register", "age", "30") sends action=register&age=30. An odd number of
		// fields throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			if (body.length() > 0) body.append('&');
			body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/ws").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
		// An error status makes getInputStream throw, so a request the service rejects fails the
		// test instead of returning text.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Registers another driver on the service (plates are shared by every test: keep them unique). */
	public static JSONObject newUser(String plate) throws Exception {
		// The service wraps the new account in "user"; that object supplies the id, picture names
		// and other fields that signIn and OpenChat use.
		return new JSONObject(post("action", "register", "license_number", plate, "display_name", "Driver " + plate,
				"email", plate + "@mail.test", "password", "secret", "gender", "male", "age", "30", "car", "Audi",
				"device_id", "")).getJSONObject("user");
	}

	/**
	 * Gives another driver pictures through edit_profile (multipart): one file a picture field
	 * ("picture", "picture2", "picture3"), each holding its field's name as bytes. Returns the user.
	 */
	public static JSONObject givePictures(String userId, String... pictureFields) throws Exception {
		// The boundary must not occur inside any part; the field names and file contents here are
		// short fixed words, so it does not.
		String boundary = "T7boundary";
		StringBuilder body = new StringBuilder();
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nedit_profile\r\n");
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"user_id\"\r\n\r\n").append(userId).append("\r\n");
		for (String field : pictureFields) {
			// Example: for "picture2" this part is named picture2, with file name picture2.jpg and
			// body picture2, so fetching that picture's address returns the text "picture2".
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field)
					.append("\"; filename=\"").append(field).append(".jpg\"\r\n\r\n").append(field).append("\r\n");
		}
		// The closing delimiter carries two trailing dashes; without it the multipart body is
		// incomplete.
		body.append("--").append(boundary).append("--\r\n");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/ws").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("user");
	}

	/** A GET of a picture's address; returns its bytes as text. */
	public static String fetch(String address) throws Exception {
		return new String(new URL(address).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Registers a driver and stores it as the signed-in user, as Login stores it. */
	public static JSONObject signIn(String plate) throws Exception {
		JSONObject u = newUser(plate);
		UserDataSource datasource = new UserDataSource(RuntimeEnvironment.getApplication());
		datasource.open();
		// Arguments follow createUser's parameter order: the address is left empty, and the
		// service's "chats" field fills the free chats slot.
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
			// Posting update_user with only user_id returns the user record, from which one field
			// is taken. Failures become AssertionError so waitFor lambdas can call this without
			// declaring exceptions.
			return new JSONObject(post("action", "update_user", "user_id", id)).getJSONObject("user").getString(field);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Puts another driver at a position on the service, as its own device's update_address does. */
	public static void place(JSONObject user, double latitude, double longitude) throws Exception {
		// The address text is built from the latitude, for example "Road 44.5" for 44.5, and the
		// country is always sent as Romania.
		post("action", "update_address", "user_id", user.getString("id"), "address", "Road " + latitude,
				"Latitude", String.valueOf(latitude), "Longitude", String.valueOf(longitude), "Country", "Romania");
	}

	/**
	 * Starts Main for the signed-in user with location on at the given position, then opens Traffic
	 * with its bottom button and waits for the nearby people.
	 */
	public static Main openTrafic(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the activity starts, so Main sees location on while
		// starting.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// The fix is given after setup, so it reaches listeners that Main registered while
		// starting.
		shadowOf(lm).simulateLocation(location);
		main.findViewById(R.id.buttonTraffic).performClick();
		// The fragment alone is not enough: the list must also hold more than two rows, so the
		// nearby lookup has answered.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("trafic_fragment") != null
				&& ((ListView) main.findViewById(R.id.listView1)).getCount() > 2);
		return main;
	}

	/** The row that a list shows at an adapter position (header rows count). */
	public static View row(ListView list, int position) {
		// setSelection scrolls the position into view, but the row is a child only after layout,
		// hence the wait. The child index is the position minus the first visible position:
		// position 7 with 5 first visible is child 2.
		list.setSelection(position);
		waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A long press on a row, as the list reports it to its listener. */
	public static void longPress(ListView list, int position) {
		// Calls the listener directly rather than through a touch, with id 0; the always-true wait
		// then runs the looper once for whatever it posted.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
		waitFor(() -> true);
	}
}
