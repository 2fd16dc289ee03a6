/*
 * Lets a newly registered user pick an account tier. The free button records "free" locally and
 * reports it to the server through WSRegister2. The incognito button instead hands the purchase of
 * the wlt.invisible product to the host SplashScreen. After the server replies, GetResponse adds
 * two welcome messages to the chat history and moves on to Main. The chosen tier lives in the type
 * field, which SubmitSubscription reads, so type must be set before that call.
 */
package com.weldato.welovetraffic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldato.welovetraffic.database.ChatHistoryDataSource;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.dialogs.LoadingDialog;
import com.weldato.welovetraffic.websevices.WSRegister2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Register2 extends Fragment {
	private View view;
	private UserDataSource datasource;
	User user = null;
	/**
	 * 0 means free, 1 incognito and 2 vip, as mapped in SubmitSubscription; any other value leaves
	 * the stored account type unchanged.
	 */
	private int type = 0;
	static final String SKU_INCOGNITO = "wlt.invisible";
	
	LoadingDialog loading;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		view = inflater.inflate(R.layout.register2, container, false);
		
		datasource = new UserDataSource(getActivity());
		datasource.open();
		// Loaded once per view; SubmitSubscription needs it non-null because it reads
		// user.getId().
		user = datasource.getUser();
		datasource.close();
		
		((SplashScreen)getActivity()).initHelper();
		
		Button buttonFree = (Button)view.findViewById(R.id.buttonFree);
		Button buttonIncognito = (Button)view.findViewById(R.id.buttonIncognito);
		
		buttonFree.setOnClickListener(new View.OnClickListener() {
	
		    @Override
		    public void onClick(View arg0) {
		    	type = 0;
		    	SubmitSubscription();
		    }
	
	     });
		
		buttonIncognito.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Recording 1 here means any SubmitSubscription call made after this purchase
				// stores incognito.
				type = 1;
				((SplashScreen)getActivity()).LaunchPurchaseFlow(SKU_INCOGNITO);
			}
		});
		
		return view;
	}
	
	public void SubmitSubscription() {
		datasource.open();
		
		if(this.type==0) {
			datasource.updateAccountType(user.getId(), "free");
		} else if(this.type==1) {
			datasource.updateAccountType(user.getId(), "incognito");
		} else if(this.type==2) {
			datasource.updateAccountType(user.getId(), "vip");
		}
		
		// Rereads the user so the account_type sent below is the value just stored, not the stale
		// one.
		user = datasource.getUser();
		datasource.close();
		
		WSRegister2 webServiceTask = new WSRegister2();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "update_subscription"));
		nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("first", "1"));
		nameValuePairs.add(new BasicNameValuePair("account_type", user.getAccountType()));
			
		webServiceTask.execute(this.getActivity().getResources().getString(R.string.url), this, nameValuePairs);
	}
	
	public void GetResponse(String result) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dataadd = sdf.format(new Date());
		ChatHistoryDataSource datasourceChat = new ChatHistoryDataSource(getActivity());
				
		datasourceChat.open();
		// Both entries share one timestamp string, formatted as yyyy-MM-dd HH:mm:ss in the
		// device's default time zone.
		datasourceChat.addChat("1127", getActivity().getString(R.string.mesaj_intro), "not_me", this.getResources().getString(R.string.url_pictures)+"logo.png", "", dataadd, this.getResources().getString(R.string.play_video), this.getResources().getString(R.string.play_video), this.getResources().getString(R.string.url_pictures)+"logo.png", "Romania", "WLT", "WLT", "WLT");
		datasourceChat.addChat("1127", "[video_wlt]", "not_me", this.getResources().getString(R.string.url_pictures)+"logo.png", "", dataadd, this.getResources().getString(R.string.play_video), this.getResources().getString(R.string.play_video), this.getResources().getString(R.string.url_pictures)+"logo.png", "Romania", "WLT", "WLT", "WLT");
		datasourceChat.close();
		
		// The current activity is finished before Main starts, so back navigation does not return
		// to registration.
		getActivity().finish();
		Intent intent = new Intent(getActivity(), Main.class);
		getActivity().startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
