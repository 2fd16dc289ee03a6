package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging: register hands out a registration id
 * made once per install (a random UUID kept in this stand-in's own preferences), and
 * getMessageType reads the push intent's "message_type" extra (an ordinary message when absent).
 * Nothing goes over the network; pushes are intents sent to GcmBroadcastReceiver.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String PREFERENCES = "GoogleCloudMessagingStandIn";
	private static final String PROPERTY_REG_ID = "registration_id";

	private Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String regId = prefs.getString(PROPERTY_REG_ID, "");
		if (regId.isEmpty()) {
			regId = "standin-" + UUID.randomUUID().toString();
			prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
		}
		return regId;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
