/*
 * A launch screen that immediately forwards to Main, carrying the profile of the last chat sender
 * that GcmIntentService saved in shared preferences. It starts the logo animation and applies the
 * font, then finishes itself and starts Main with ten extras read through getValue.
 */
package com.weldato.welovetraffic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;

public class Intro extends FragmentActivity {

	private UserDataSource datasource;
	User user = null;
	 
	private Handler mHandler = new Handler();
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.splashscreen);
	  
	  ImageView logo = (ImageView)findViewById(R.id.imageView1);
	  Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
	  anim.setFillAfter(true); // Needed to keep the result of the animation
	  logo.startAnimation(anim);
	  TextView textView1 = (TextView)findViewById(R.id.textView1);
	  TextView textView2 = (TextView)findViewById(R.id.textView2);
	  ApplyFont(textView1);
	  ApplyFont(textView2);
	  
	  // finish only marks this activity to end once onCreate returns, so the intent below is still
	  // built and started.
	  finish();
	  
	  Intent i = new Intent(this, Main.class);
	  // Each key is one that GcmIntentService.SavePref writes; a key never saved arrives in Main
	  // as an empty string.
	  i.putExtra("id_user",getValue("id_user"));
	  i.putExtra("display_name",getValue("display_name"));
	  i.putExtra("license_number",getValue("license_number"));
	  i.putExtra("car",getValue("car"));
	  i.putExtra("age",getValue("age"));
	  i.putExtra("gender",getValue("gender"));
	  i.putExtra("picture",getValue("picture"));
	  i.putExtra("picture2",getValue("picture2"));
	  i.putExtra("picture3",getValue("picture3"));
	  i.putExtra("country",getValue("country"));
	  
	  startActivity(i);
	 }
	
	public void ApplyFont(TextView textview){
		 // The font is loaded from assets again on every call.
		 Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");  
		 textview.setTypeface(myTypeface);
	}
	
	public String getValue(String key){
		SharedPreferences sharedPref = getSharedPreferences(
  		      getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    
	    // A key that was never written comes back as "" rather than null.
	    String value = sharedPref.getString(key, "");
	    
	    return value;
	}
}
