/*
 * Abstract base activity that gives subclasses the shared Universal Image Loader singleton through
 * the protected imageLoader field.
 */
package com.weldato.welovetraffic;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends Activity {

    //Classes
	protected ImageLoader imageLoader = ImageLoader.getInstance();
    
    //Public Constructor
    public BaseActivity() {
    }
}
