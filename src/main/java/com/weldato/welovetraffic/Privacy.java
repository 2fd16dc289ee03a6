/*
 * Shows the privacy policy screen by inflating its layout and loading a bundled HTML asset into a
 * WebView.
 */
package com.weldato.welovetraffic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class Privacy extends Fragment{
	private View view;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		view = inflater.inflate(R.layout.privacy, container, false);
		((Main)getActivity()).ChangeActionBarName(getResources().getString(R.string.privacypolicy));
		
		WebView web = (WebView)view.findViewById(R.id.webView1);
		web.loadUrl("file:///android_asset/terms.html");
		
		return view;
	}

	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
}
