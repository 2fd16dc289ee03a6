package com.weldato.welovetraffic.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldato.welovetraffic.R;

/**
 * Action list for one user: block or unblock, plus clear chat. The caller must set id and blocat
 * before the dialog is shown.
 */
public class ShowIgnore extends DialogFragment {
	public String  id;
	public Boolean blocat;
	
	public interface NoticeDialogListener {
	      public void onBlockClick(DialogFragment dialog, String id);
	      public void onUnBlockClick(DialogFragment dialog, String id);
	      public void onClearChatClick(DialogFragment dialog, String id);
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

	/**
	 * A fragment that the system recreates (a rotation) has none of the fields the caller set, so
	 * they are kept in its state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id", id);
		outState.putBoolean("blocat", blocat);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			id = savedInstanceState.getString("id");
			blocat = savedInstanceState.getBoolean("blocat");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.action_on_user);
		// blocat must be non-null, because unboxing a null Boolean here throws
		// NullPointerException.
		if(blocat)
			builder.setItems(R.array.ignore_source_blocat, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 is the unblock or block entry, and every other index means clear
					// chat. The first entry of both arrays must therefore be that action.
					if (which==0)
						mListener.onUnBlockClick(ShowIgnore.this, id );
					else 
						mListener.onClearChatClick(ShowIgnore.this, id);
				}
			});
		else
			builder.setItems(R.array.ignore_source, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which==0)
						mListener.onBlockClick(ShowIgnore.this, id );
					else 
						mListener.onClearChatClick(ShowIgnore.this, id);
				}
			});


		return builder.create();
	}
		
}
