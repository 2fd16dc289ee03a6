/*
 * Only inflates the loading layout. With no state or callbacks, showing and dismissing it are
 * wholly the caller's fragment transactions.
 */
package com.weldato.welovetraffic.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldato.welovetraffic.R;

/**
 * "Please wait" over the whole screen while a request runs. The screens add it to
 * android.R.id.content with a transaction, so it shows as a view over the screen rather than as a
 * window, and dismiss it when the answer comes.
 */
public class LoadingDialog extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false: the layout params suit the parent while the fragment manager does
		// the attaching.
		View view = inflater.inflate(R.layout.loading, container, false);
		return view;
	}
}
