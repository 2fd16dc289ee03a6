package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: only the status code that the app compares
 * against (SplashScreen.checkPlayServices).
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
