/*
 * Subscription screen inside Main: shows the user's current account type, starts the incognito
 * purchase through the activity's billing helper, and, once SubmitSubscription is called, stores
 * the new type locally and sends it to the server. onCreateView loads the user, asks Main to set
 * up billing, and wires the two buttons, which only set type; SubmitSubscription reads that type
 * later, so it must run on the same fragment instance after a click. GetResponse, the reply
 * handler, then moves the screen to Social.
 */
package com.weldato.welovetraffic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.dialogs.LoadingDialog;
import com.weldato.welovetraffic.websevices.WSSubscription;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Subscription extends Fragment{

	private View view;
	User user = null;
	private UserDataSource datasource;
	/**
	 * SubmitSubscription maps these codes to account-type strings; any other value leaves the
	 * stored type unchanged.
	 */
	private int type = 0; //0 - free, 1 - incognito, 2 - vip

	LoadingDialog loading;
	private String TAG = "WeLoveTrafficMoney";
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.subscription, container, false); 

		((Main) getActivity()).ChangeActionBarName(getResources().getString(R.string.subscription));

		datasource = new UserDataSource(getActivity());
		datasource.open();
		user = datasource.getUser();
		datasource.close();
		
		((Main) getActivity()).initHelper();
		
		final Button buttonFree = (Button) view.findViewById(R.id.buttonFree);
		final Button buttonIncognito = (Button) view.findViewById(R.id.buttonIncognito);
		
		// Account types are compared ignoring case; for vip or any other value neither button is
		// marked.
		if(user.getAccountType().equalsIgnoreCase("free"))
		{
			buttonFree.setText(getResources().getString(R.string.subscribed));
			buttonFree.setBackgroundColor(Color.parseColor("#52B6FF"));
		}
		else if(user.getAccountType().equalsIgnoreCase("incognito"))
		{
			buttonIncognito.setText(getResources().getString(R.string.subscribed));
			buttonIncognito.setBackgroundColor(Color.parseColor("#52B6FF"));
		}

		buttonFree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				
				// Picking free from a paid account only shows the refusal dialog; picking it while
				// already free only sets type.
				type = 0;
				
				if(!user.getAccountType().equalsIgnoreCase("free"))
				{
					CannotDowngrade();
				}
			}
		});
		

		buttonIncognito.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only a free account starts a purchase; incognito does nothing more and vip is
				// refused.
				type = 1;

				if(user.getAccountType().equalsIgnoreCase("free"))
				{
					((Main) getActivity()).LaunchPurchaseFlow(SKU_INCOGNITO);
				}
				else if(user.getAccountType().equalsIgnoreCase("vip"))
				{
					CannotDowngrade();
				}
			}
		});

		return view;
	}

	private void CannotDowngrade()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.cannot_downgrade)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.error);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Writes the chosen type to the local user row and rereads the user, then posts action, user
	 * id and account type to the url resource through WSSubscription. It reuses the data source
	 * made in onCreateView, so the view must have been created first.
	 */
	public void SubmitSubscription()
	{
		datasource.open();
		
		if(type == 0)
		{
			datasource.updateAccountType(user.getId(), "free");
		}
		else if(type == 1)
		{
			datasource.updateAccountType(user.getId(), "incognito");
		}
		else if(type == 2)
		{
			datasource.updateAccountType(user.getId(), "vip");
		}
		
		// Rereading means the request sends the value just stored, not the one loaded at view
		// creation.
		user = datasource.getUser();
		datasource.close();
		
		WSSubscription webServiceTask = new WSSubscription();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "update_subscription"));
		nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("account_type", user.getAccountType()));
		webServiceTask.execute(getActivity().getResources().getString(R.string.url), this, nameValuePairs);	
	}

	/**
	 * The reply text is ignored; any reply replaces the content frame with Social under tag
	 * social_fragment and keeps this screen on the back stack.
	 */
	public void GetResponse(String result)
	{
		Social fragment = new Social();
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.replace(R.id.content_frame,fragment,"social_fragment").addToBackStack("tag").commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Same string as SplashScreen.SKU_INCOGNITO.
	 */
	static final String SKU_INCOGNITO = "wlt.invisible";
}
