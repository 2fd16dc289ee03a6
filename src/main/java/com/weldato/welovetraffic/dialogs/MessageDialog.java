/*
 * Shows a short, self-closing pop-up for an incoming chat message, with the sender's avatar, name
 * and text. onCreateView reads every value from the fragment arguments, fills the views, plays the
 * default notification sound and schedules the close. The host activity must be Main, which closes
 * the dialog and opens the chat. Tapping the message passes the stored sender fields to
 * Main.OpenChat, while the close icon and a three-second timer only close the dialog.
 */
package com.weldato.welovetraffic.dialogs;

import android.app.Dialog;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weldato.welovetraffic.Main;
import com.weldato.welovetraffic.R;

public class MessageDialog extends DialogFragment {
	private ImageLoader imageLoader;
	/**
	 * These hold the sender fields copied from the arguments so the click listeners can pass them
	 * on later; a missing key leaves its field null.
	 */
	private String id_user, avatar, picture2, picture3, display_name, msg, license_number, gender, age, car, country;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_dialog, container, false);
		imageLoader = ImageLoader.getInstance();
		// getArguments() must not be null, so the dialog has to be created with an arguments
		// Bundle.
		id_user = getArguments().getString("id_user");
		avatar = getArguments().getString("avatar");
		picture2 = getArguments().getString("picture2");
		picture3 = getArguments().getString("picture3");
		// The name and the text are read from the keys "name" and "message", which differ from the
		// field names.
		display_name = getArguments().getString("name");
		msg = getArguments().getString("message");
		license_number = getArguments().getString("license_number");
		gender = getArguments().getString("gender");
		age = getArguments().getString("age");
		car = getArguments().getString("car");
		country = getArguments().getString("country");
		
		
		ImageView pictureImg = (ImageView) view.findViewById(R.id.imageView1);
		
		TextView name = (TextView) view.findViewById(R.id.textView1);
		TextView message = (TextView) view.findViewById(R.id.textView2);
		LinearLayout layoutMessage = (LinearLayout) view.findViewById(R.id.layoutMessage);
		
		name.setText(display_name);
		message.setText(msg);
		
		imageLoader.displayImage(avatar, pictureImg);
		
		ImageView close = (ImageView) view.findViewById(R.id.imageView2);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Main) getActivity()).CloseMessageDialog();

			}
		});
		
		// The dialog is closed before the chat opens, and the sender fields go to OpenChat in the
		// order it takes them, with the name after car.
		layoutMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Main) getActivity()).CloseMessageDialog();
				((Main) getActivity()).OpenChat(id_user, avatar, picture2, picture3, license_number, gender, age, car, display_name, country);

			}
		});
		
		// If the ringtone can't be resolved or played, the error is printed and the dialog still
		// shows.
		try {
		      Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		      Ringtone r = RingtoneManager.getRingtone(getActivity().getApplicationContext(), notification);
		      r.play();
		   } catch (Exception e) {
		      e.printStackTrace();
		   }
		
		// CONTROL DIALOG
		final Handler handler = new Handler(); 
		// A Handler created here is bound to the main thread, so the close runs on the UI thread
		// 3000 ms after the view is built.
		handler.postDelayed(new Runnable() { 
		     @Override 
		     public void run() { 
		    	// If the fragment is detached by then, getActivity() returns null and the
		    	// resulting exception is caught and printed.
		    	try {
					 ((Main) getActivity()).CloseMessageDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}	 
		     } 
		}, 3000); 

		
	return view;
	}
	
	/**
	 * The title bar is removed here, before onCreateView supplies the content, because
	 * requestWindowFeature must come before the content is set.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    Dialog dialog = super.onCreateDialog(savedInstanceState);

	    // request a window without the title
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	    return dialog;
	}
	
}
