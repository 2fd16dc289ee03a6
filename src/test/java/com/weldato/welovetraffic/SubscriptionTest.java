/*
 * Tests the plan screen reached from Main's drawer. Each test signs in a new user, opens the
 * Subscription fragment through the drawer item at position 5, then clicks the plan buttons. It
 * then checks three things: which fragment content_frame holds, the stored user's account type,
 * and the account_type value that onService returns. IabHelper's test purchase result is static,
 * so the @After step resets it between tests.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.weldato.welovetraffic.util.IabHelper;

/** The plans, from Main's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AppTest {

	@After
	public void clearPurchase() {
		// A purchase set to succeed in one test would otherwise make the next test's Incognito
		// click succeed too.
		IabHelper.setTestPurchaseResult(false);
	}

	/** Opens Main for the signed-in user and its Subscription screen through the drawer. */
	static Main openSubscription() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
		// Callers look up the plan buttons right after this returns, so it waits until
		// content_frame holds a Subscription.
		waitFor(() -> current(main) instanceof Subscription);
		return main;
	}

	static Object current(Main main) {
		// Returns null when content_frame is empty; the callers' instanceof checks are then simply
		// false.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void boughtIncognitoIsStoredAndHomeOpens() throws Exception {
		String id = signIn("T9SUB1").getString("id");
		Main main = openSubscription();
		Button free = main.findViewById(R.id.buttonFree);
		// For a new user, the Free button reads subscribed, so free is the starting plan.
		assertEquals(main.getString(R.string.subscribed), free.getText().toString());

		// With the test result set to true, the Incognito click completes a purchase, and the app
		// moves on to Social.
		IabHelper.setTestPurchaseResult(true);
		main.findViewById(R.id.buttonIncognito).performClick();
		waitFor(() -> current(main) instanceof Social);

		assertEquals("incognito", storedUser().getAccountType());
		assertEquals("incognito", onService(id, "account_type"));
		// The new plan can hide at once.
		shadowOf(main).clickMenuItem(R.id.action_visible);
		assertEquals(main.getString(R.string.you_are_invisible), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpaidPurchaseKeepsThePlan() throws Exception {
		String id = signIn("T9SUB2").getString("id");
		Main main = openSubscription();
		// The purchase result is not set to true here, so this click buys nothing.
		main.findViewById(R.id.buttonIncognito).performClick();
		// Free is the current plan: nothing to do, no message.
		main.findViewById(R.id.buttonFree).performClick();
		waitFor(() -> true);

		assertTrue(current(main) instanceof Subscription);
		// Null means no alert appeared at any point, including after the unpaid Incognito click.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("free", storedUser().getAccountType());
		assertEquals("free", onService(id, "account_type"));
	}

	@Test
	public void paidPlanIsMarkedAndCannotGoDown() throws Exception {
		String id = signIn("T9SUB3").getString("id");
		// The paid plan is set on the service before Main starts.
		post("action", "update_subscription", "user_id", id, "account_type", "incognito");
		Main main = openSubscription();
		// Main's start has refreshed the stored user from the service.
		waitFor(() -> storedUser().getAccountType().equals("incognito"));
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
		// The drawer click above reopens the plans after the refresh, so the Incognito button
		// should now read subscribed.
		waitFor(() -> ((TextView) main.findViewById(R.id.buttonIncognito)).getText().toString()
				.equals(main.getString(R.string.subscribed)));
		assertEquals(main.getString(R.string.free), ((Button) main.findViewById(R.id.buttonFree)).getText().toString());

		main.findViewById(R.id.buttonFree).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.cannot_downgrade),
				shadowOf(dialog).getMessage().toString());
		// The refused downgrade leaves the service's plan unchanged.
		assertEquals("incognito", onService(id, "account_type"));
	}
}
