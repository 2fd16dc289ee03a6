package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Play services' analytics Tracker: keeps the screen name and logs each hit
 * it is given (SplashScreen's screen hit). No network.
 */
public class Tracker {
	private String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Log.d("Tracker", trackingId + " " + screenName + " " + params);
	}
}
