package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleAnalytics: hands out plain Trackers (WeLoveTraffic's
 * getTracker). Nothing is sent anywhere.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	// The real one reads the tracker's settings from this XML resource; the stand-in keeps its id.
	public Tracker newTracker(int configResId) {
		return new Tracker(String.valueOf(configResId));
	}
}
