package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' analytics HitBuilders: AppViewBuilder builds a plain map
 * naming a screen-view hit, for Tracker.send.
 */
public class HitBuilders {

	public static class AppViewBuilder {

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("hit_type", "appview");
			return hit;
		}
	}
}
