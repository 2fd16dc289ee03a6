/*
 * Application subclass that sets up process-wide services. It configures the image loader once at
 * start-up and hands out analytics trackers on demand, creating each one the first time it is
 * asked for and caching it by tracker name.
 */
package com.weldato.welovetraffic;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.HashMap;

public class WeLoveTraffic extends Application{
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	public static int GENERAL_TRACKER = 1;
	public enum TrackerName{
	 APP_TRACKER, 
	 GLOBAL_TRACKER, 
	 ECOMMERCE_TRACKER,
	}
	
	/**
	 * Holds at most one tracker per TrackerName and is only touched inside the synchronized
	 * getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	/**
	 * Synchronized so two threads asking for the same name cannot both create a tracker.
	 * APP_TRACKER is built from PROPERTY_ID, while GLOBAL_TRACKER and ECOMMERCE_TRACKER are both
	 * built from the global_tracker XML resource.
	 */
	synchronized Tracker getTracker(TrackerName trackerId){
		if(!mTrackers.containsKey(trackerId))
		{
			 GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			 Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(PROPERTY_ID) : (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics.newTracker(R.xml.global_tracker) : analytics.newTracker(R.xml.global_tracker);
			 mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
	
	
	@Override
    public void onCreate() {
		super.onCreate();
         
		// Image files go in an app-owned directory named WeLoveTrafficDir; the disk cache has no
		// size limit and names files by a hash of the image address.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "WeLoveTrafficDir");
		
		// Defaults for every display call: cache in memory and on disk, downsample by powers of
		// two, and show the stub image while loading.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
	  	.cacheInMemory()
	  	.cacheOnDisc()
	  	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	  	.showStubImage(R.drawable.stub_id)
	  	.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	    .discCache(new UnlimitedDiscCache(cacheDir))
	    .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
	    .enableLogging()
	    .denyCacheImageMultipleSizesInMemory()
	    .defaultDisplayImageOptions(options)
	    .build();
		
		// Runs in Application.onCreate, before any activity is created, so later image loading
		// finds the loader already configured.
		ImageLoader.getInstance().init(config);
		
    }
	
    
    
}
