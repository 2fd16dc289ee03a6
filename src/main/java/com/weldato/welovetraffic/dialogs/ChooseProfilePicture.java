/*
 * The same two-item source list as the chat's, used for profile pictures. The host activity, cast
 * in onAttach, receives each click together with the which_picture number. That number is read
 * from the arguments when the dialog is built. The arguments bundle must be set before the dialog
 * is shown, since onCreateDialog calls getArguments without a null check.
 */
package com.weldato.welovetraffic.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldato.welovetraffic.R;

/**
 * Profile picture source list: take a photo or choose one from the gallery. The argument
 * "which_picture" (1, 2 or 3) says which of the profile's pictures is being chosen, and is passed
 * back with the click.
 */
public class ChooseProfilePicture extends DialogFragment {

	public interface NoticeDialogListener {
	      public void onTakePhotoClick(DialogFragment dialog, int which_picture);
	      public void onChooseFromGalleryClick(DialogFragment dialog, int which_picture);
	  }

	  
	  /**
	   * The host activity, set in onAttach. Every item click is forwarded to it.
	   */
	  NoticeDialogListener mListener;
	  

	  @Override
	  public void onAttach(Activity activity) {
	      super.onAttach(activity);
	      // Verify that the host activity implements the callback interface
	      try {
	          // Instantiate the NoticeDialogListener so we can send events to the host
	          mListener = (NoticeDialogListener) activity;
	      } catch (ClassCastException e) {
	          // The activity doesn't implement the interface, throw exception
	          throw new ClassCastException(activity.toString()
	                  + " must implement NoticeDialogListener");
	      }
	  }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read once into a final local so the anonymous listener can capture it; a missing key
		// gives Bundle's default of 0, which is passed on unchanged.
		final int which_picture = getArguments().getInt("which_picture");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_profile_picture);
		// Item 0 of picture_sources is the camera, item 1 the gallery.
		builder.setItems(R.array.picture_sources, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 calls onTakePhotoClick; every other index calls the gallery method, with
				// the same picture number either way.
				if (which==0)
					mListener.onTakePhotoClick(ChooseProfilePicture.this, which_picture);
				else 
					mListener.onChooseFromGalleryClick(ChooseProfilePicture.this, which_picture);
			}
		});

		return builder.create();
	}
		
}
