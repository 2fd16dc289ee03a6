/*
 * Shows the two-item photo source list and hands the choice to the host activity. onAttach casts
 * the activity to NoticeDialogListener. The list's click listener then calls the matching method
 * with this fragment, so the host can read id from the dialog it receives. A click before onAttach
 * would meet a null mListener.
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
 * Chat's photo source list: take a photo or choose one from the gallery. The caller sets id, the
 * chat partner, before the dialog is shown.
 */
public class ChoosePicture extends DialogFragment {
	/**
	 * Public and never set by this class: whoever shows the dialog sets it, and the host reads it
	 * off the fragment passed back.
	 */
	public String id;

	public interface NoticeDialogListener {
	      public void onTakePhotoClick(DialogFragment dialog);
	      public void onChooseFromGalleryClick(DialogFragment dialog);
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
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_picture);
		// Item 0 of picture_sources is the camera, item 1 the gallery.
		builder.setItems(R.array.picture_sources, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any index other than 0 goes to the gallery, so a third item added to the array
				// would also open the gallery.
				if (which==0)
					mListener.onTakePhotoClick(ChoosePicture.this);
				else 
					mListener.onChooseFromGalleryClick(ChoosePicture.this);
			}
		});

		return builder.create();
	}
		
}
