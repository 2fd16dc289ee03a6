/*
 * Shows a rotating logo while it loads the stored user, makes sure the device has a push-messaging
 * registration id, and then routes to the Main activity or to a Login fragment. onCreate reads the
 * user once, checks Play services, and either reuses the id kept in this class's SharedPreferences
 * file or registers in a background task. Every branch ends in GCMRegistrated, which does the
 * routing and, for a logged-in user, posts the current id to the server through UpdateUser. The
 * class also sets up in-app billing through IabHelper and forwards profile-picture dialog clicks
 * to a Register fragment.
 */
package com.weldato.welovetraffic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.dialogs.ChooseProfilePicture;
import com.weldato.welovetraffic.util.IabHelper;
import com.weldato.welovetraffic.util.IabResult;
import com.weldato.welovetraffic.util.Purchase;

import java.io.IOException;

import org.apache.http.Header;

/**
 * Implements the ChooseProfilePicture listener so those clicks can be forwarded to the fragment
 * tagged register_fragment.
 */
public class SplashScreen extends FragmentActivity implements ChooseProfilePicture.NoticeDialogListener {
	/**
	 * Loaded once in onCreate; GCMRegistrated treats null as having no stored account and shows
	 * Login.
	 */
	User user = null;
	Context context;
	/**
	 * Built during construction on the main thread, so it is bound to the main looper; the
	 * background registration posts through it to get back onto that thread.
	 */
	private Handler mHandler = new Handler();
	private Handler mHandler2 = new Handler();
	private UserDataSource datasource;
	
	private String TAG = "WeLoveTrafficMoney";

	/**
	 * Key under which the registration id is kept in the preferences file from getGCMPreferences.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	GoogleCloudMessaging gcm;
	public String EXTRA_MESSAGE = "message";
	public String regid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		
		
		context = getApplicationContext();
		
		final ImageView logo = (ImageView) findViewById(R.id.imageView1);
		
		Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		rotateAnimation.setFillAfter(true);
		
		logo.startAnimation(rotateAnimation);
		
		// The data source is opened only for this one read and closed straight after.
		datasource = new UserDataSource(this);
		datasource.open();
		user = datasource.getUser();
		datasource.close();
		

		// Each path reaches GCMRegistrated exactly once: at once when an id is stored or Play
		// services are missing, or later from the background task.
		if (checkPlayServices()) {
			gcm= GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);

			if (regid.isEmpty()) {
				registerInBackground();
			}
			else {
				Log.d("WeLoveTrafficLog", "Already registered.");
				GCMRegistrated();
			}
		}
		else {
			// No Play services: no pushes, but the app still opens.
			GCMRegistrated();
		}

		final TextView textView1 = (TextView) findViewById(R.id.textView1);
		final TextView textView2 = (TextView) findViewById(R.id.textView2);
		
		ApplyFont(textView1);
		ApplyFont(textView2);
		
		// Records one screen view for this screen on the application's global tracker.
		Tracker t = ((WeLoveTraffic) getApplication()).getTracker(WeLoveTraffic.TrackerName.GLOBAL_TRACKER);
		t.setScreenName("com.weldato.welovetraffic.SplashScreen");
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	/**
	 * Runs the blocking register call off the main thread, stores the id when it succeeds, and in
	 * every case posts GCMRegistrated back to the main thread.
	 */
	private void registerInBackground() {
		new AsyncTask()
		{
			protected String doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// Blocks on the network and throws IOException on failure; then nothing is
					// stored, so getRegistrationId keeps returning the empty string.
					regid = gcm.register(getString(R.string.gcm_sender_id));

					// Stored before the post below, so GCMRegistrated and UpdateUser read the new
					// id back from preferences.
					storeRegistrationId(context, regid);
				} 
				catch (IOException ex){
					msg ="Error :"+ ex.getMessage();
				}
				// GCMRegistrated opens the next screen and posts through loopj, which needs a
				// looper: it runs on the main thread. A failed registration (no network) still
				// opens it; the next start registers again.
				mHandler.post(new Runnable() {
					public void run() {
						GCMRegistrated();
					}
				});
				return null;
				
			}
			protected void onPostExecute(String msg) {
	        }
		}.execute(null, null, null);
	}

	/**
	 * Routes on the stored user: a user whose logout value is 0 goes to Main after the server
	 * update; no user, or any nonzero logout value, gets Login.
	 */
	private void GCMRegistrated() {

		Log.d("WeLoveTrafficLog", "Am facut register: " + getRegistrationId(this));

		// Only this branch sends the device id to the server; UpdateUser is asynchronous and its
		// reply is only logged.
		if(user != null && user.getLogout() == 0)
		{
			UpdateUser();
			// finish only schedules the splash to close, so starting Main afterwards still works
			// and Back from Main does not return here.
			finish();
	    	Intent intent = new Intent(this, Main.class);
	    	startActivity(intent);
		}
		else if (user == null)
		{
			Login login = new Login();
			android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Login is added over android.R.id.content, on top of the splash layout, and kept on
			// the back stack.
			ft.add(android.R.id.content, login).addToBackStack(null).commit();

		}
		else if(user.getLogout() == 0)
		{
			finish();
	    	Intent intent = new Intent(this, Main.class);
	    	startActivity(intent);
		}
		else
		{
			Login login = new Login();
			android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.add(android.R.id.content, login).addToBackStack(null).commit();
		}

	}

	/**
	 * Posts action update_id with the user id and device id to the url string resource; success
	 * logs the reply, while start, failure and retry do nothing.
	 */
	private void UpdateUser()
	{
		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();

		params.put("action", "update_id");
		params.put("id_user", user.getUserId());
		// Read back from preferences; after a failed registration this is the empty string, and it
		// is still sent.
		params.put("device_id", getRegistrationId(this));

		client.post(getResources().getString(R.string.url), params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart()
			{
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// The raw bytes are turned into text with the platform default charset.
				GetRegistrationResponse(new String(response));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
			}

			@Override
			public void onRetry(int retryNo)
			{
			}
		});
	}
	public void GetRegistrationResponse(String response)
	{
		Log.d("WeLoveTrafficLog", "Raspuns: " + response);
	}

	/**
	 * Returns true only when Play services report SUCCESS. For a user-recoverable error it also
	 * shows the resolution dialog, but still returns false at once, so onCreate carries on without
	 * push.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
				PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * The dialog argument is unused; the click reaches Register only while a fragment tagged
	 * register_fragment is attached, otherwise it is dropped.
	 */
	@Override
	public void onTakePhotoClick(DialogFragment dialog, int what_picture) {
		Log.d("WeLoveTrafficLog", "Am dat click pe onTakePhotoClick");
		Register register = (Register) getSupportFragmentManager().findFragmentByTag("register_fragment");
		if (register != null) register.onTakePhotoClick(what_picture);
	}

	@Override
	public void onChooseFromGalleryClick(DialogFragment dialog, int what_picture) {

		Register register = (Register) getSupportFragmentManager().findFragmentByTag("register_fragment");
		if (register != null) register.onChooseFromGalleryClick(what_picture);

	}
	
	/**
	 * Loads the typeface from assets on every call, so onCreate creates it twice.
	 */
	public void ApplyFont(TextView textview)
	{
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
	    textview.setTypeface(myTypeface);
	}

	// The helper object
	IabHelper mHelper;
	
	static final String SKU_VIP = "we.love.traffic.vip";
	static final String SKU_DEMO_PURCHASED = "android.test.purchased";
	static final String SKU_DEMO_CANCELED = "android.test.canceled";
	
	static final String SKU_INCOGNITO = "wlt.invisible";
	
	static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmsrDmIkXxV3r1gKcVn7cLIFCKoMolrwnQsAKV8A0iCcZkXvUR+S4Kqd9nCV1aW+yAYYh0Y4G/X97wrsbE6Hup849AGTuyj2nqD60kAqObH9mwa4j7hSyWMyh0ymU0qWpva9+1Hz37w35coAH9Hyu6As8TlTJLXUWgMiNSlKDK9tH8eCOjFf6w8mkbvEhoqodxxeN9h4ikPHz5REVvUD1kG51NgQm6TmdpCjqIcESSGp/5ciRK70QPUMgZOR6WlHe3lLH/+kevcsUWX388CWtfCi9eEp5RgUoBmgsq4WUFw29DyZO/FuO2A4tLCKBtHoefXf0SMWdLGRofVkEUSF5MQIDAQAB";
	
	/**
	 * Setup finishes asynchronously, and its callback only logs the result.
	 */
	public void initHelper() {
		
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// there was a problem setting up billing
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
				}
				if (mHelper == null) return;
				
				Log.d(TAG, "Setup successful. Querying inventory.");
			}
		});
	}
	
	/**
	 * Starts a subscription purchase with request code 10001; needs initHelper to have run first.
	 * The outcome returns through onActivityResult, which hands it to mHelper and then to
	 * mPurchaseFinishedListener.
	 */
	public void LaunchPurchaseFlow(String sku) {
		mHelper.launchSubscriptionPurchaseFlow(this, sku,
		 10001, mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
	}
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // A failed purchase does nothing. A successful VIP or incognito purchase leads to the same
	    // call, SubmitSubscription on the fragment tagged select_package_fragment if present; any
	    // other SKU is only logged.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        
	        if (result.isFailure())
	        {
	        	
	        }
	        else
	        {
	        	if(purchase.getSku().equals(SKU_VIP))
		    	{
		    		  Register2 register2 = (Register2) getSupportFragmentManager().findFragmentByTag("select_package_fragment");
		    	  	  if (register2 != null) register2.SubmitSubscription();
		    	}
	        	else if (purchase.getSku().equals(SKU_INCOGNITO))
	        	{
	        		Register2 register2 = (Register2) getSupportFragmentManager().findFragmentByTag("select_package_fragment");
		    	  	if (register2 != null) register2.SubmitSubscription();
	        	}
	        	
	        	Log.d(TAG, "Result: " + result.getMessage());
	        }
	    }
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    // Pass on the activity result to the helper for handling
	    if (mHelper == null)
	    {
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	    else
	    {
		    // handleActivityResult returns false for results it does not own, such as the Play
		    // services request; those go to super so fragments still receive them.
		    if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		    {
		    	super.onActivityResult(requestCode, resultCode, data);
		    }
	    }
	}
	
	/**
	 * Returns the stored id, or the empty string when none was saved; the context parameter is
	 * only passed on and never read.
	 */
	public String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
	
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
	
		return registrationId;
	}
	/**
	* @return Application's {@code SharedPreferences}.
	*/
	private SharedPreferences getGCMPreferences(Context context) {
		// The file is named after this class's simple name and opened private, and
		// getRegistrationId and storeRegistrationId both use it.
		return getSharedPreferences(SplashScreen.class.getSimpleName(),Context.MODE_PRIVATE);
	}
	
	private void storeRegistrationId(Context context, String regId) {

		final SharedPreferences prefs = getGCMPreferences(context);
	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// commit writes synchronously; here it runs on the background thread and finishes before
		// GCMRegistrated is posted.
		editor.commit();
	}

}
