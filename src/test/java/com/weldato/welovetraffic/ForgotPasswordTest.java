/*
 * Walks the password-recovery form reached from Login's link. An unknown mail shows
 * email_doesnt_exists, and a registered one surrounded by spaces still gets password_recovered.
 * The back link then brings Login back. The form and its message view are found through the
 * fragment tag forgot_fragment.
 */
package com.weldato.welovetraffic;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * ForgotPassword from Login, an unknown and a known e-mail, then back to Login.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends AppTest {

	@Test
	public void unknownThenKnownEmailThenBackToLogin() throws Exception {
		newUser("T6FOR1");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		LaunchTest.showLogin(splash).getView().findViewById(R.id.textViewForgotPassword).performClick();
		waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag("forgot_fragment") != null);
		View form = splash.getSupportFragmentManager().findFragmentByTag("forgot_fragment").getView();
		TextView message = (TextView) form.findViewById(R.id.textView7);

		((EditText) form.findViewById(R.id.editText1)).setText("nobody.t6for1@mail.test");
		form.findViewById(R.id.button1).performClick();
		// The message is empty before the first answer, so any text at all means the reply has
		// been shown.
		waitFor(() -> message.getText().length() > 0);
		assertEquals(splash.getString(R.string.email_doesnt_exists), message.getText().toString());

		((EditText) form.findViewById(R.id.editText1)).setText(" T6FOR1@mail.test ");
		form.findViewById(R.id.button1).performClick();
		// Waits for the exact recovered text, because the same view still holds the earlier error
		// until the second reply replaces it.
		waitFor(() -> message.getText().toString().equals(splash.getString(R.string.password_recovered)));

		form.findViewById(R.id.textViewBack).performClick();
		waitFor(() -> LaunchTest.login(splash) != null);
	}
}
