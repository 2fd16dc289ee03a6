/*
 * Shows a pageable list of nearby people for the stored user, with pull-to-refresh and load-more,
 * and lets the user open a chat or the ignore dialog from a row. Each time the fragment resumes it
 * checks location services: if they are off it offers the settings, and if they are on it reads
 * the user from the local database and starts a first-page request behind a loading dialog. The
 * three request methods build the same parameters and differ only in the flag set on the WSTrafic
 * task and in whether a loading dialog is shown. The three Fill methods parse a JSON array of
 * people into rows: one replaces the adapter, one clears and refills it, and one appends to it.
 * Start is the shared paging offset and mAdapter the shared row store.
 */
package com.weldato.welovetraffic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.weldato.welovetraffic.database.BlockedUsersDataSource;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.dialogs.LoadingDialog;
import com.weldato.welovetraffic.dialogs.ShowIgnore;
import com.weldato.welovetraffic.people.PeopleList;
import com.weldato.welovetraffic.people.PeopleListAdapter;
import com.weldato.welovetraffic.websevices.WSTrafic;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trafic extends Fragment {
	private View rootView;
	/**
	 * Row store shared by the Fill methods and both click handlers; only FillNearbyPeople creates
	 * it, so FillInitNearbyPeople and FillMoreNearbyPeople expect a first page to have been
	 * filled.
	 */
	PeopleListAdapter mAdapter;
	UserDataSource datasource;
	BlockedUsersDataSource blockedUsersDataSource;
	/**
	 * Stays null until onResume runs with location enabled.
	 */
	User user;
	PullAndLoadListView listPeople;
	/**
	 * Created by GetNearbyPeople and dismissed by FillNearbyPeople.
	 */
	LoadingDialog loading;
	
	/**
	 * Paging offset sent as start; it is reset to 0 on resume and on refresh and grows by 10 per
	 * load-more. Limit is the page size sent as limit.
	 */
	public int Start = 0;
	public int Limit = 10;
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.trafic_tabs, container, false);
		// Kept open from here until onDestroyView, because each Fill method queries it once per
		// row.
		blockedUsersDataSource = new BlockedUsersDataSource(getActivity());
		blockedUsersDataSource.open();
		
		((Main)getActivity()).ChangeActionBarName(getResources().getString(R.string.app_name));
		
		listPeople = (PullAndLoadListView)rootView.findViewById(R.id.listView1);
		
		listPeople.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
	 		@Override
	 		public void onLoadMore() {
	 			// The step of 10 matches Limit: the first page uses start 0, the first load-more
	 			// uses start 10 and the second uses 20, so pages neither overlap nor leave gaps.
	 			Start += 10;
	 			GetMoreNearbyPeople(Start, Limit);
	 			
	 		}
	 	});
		
		listPeople.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	 		@Override
	 		public void onRefresh() {
	 			// A refresh always restarts paging from the first page. With location off, onResume
	 			// loaded no user: there is nothing to ask for, so the settings are offered again.
	 			if (user == null) {
	 				listPeople.onRefreshComplete();
	 				ShowError();
	 				return;
	 			}
	 			Start = 0;
	 			Log.d("WLTLOGX", "onRefresh");
	 			GetInitNearbyPeople(Start, Limit);
	 		}
	 	});
		
		listPeople.setLongClickable(true);
		
		
		listPeople.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// the pull-to-refresh header occupies the first list position
				PeopleList item = mAdapter.getItem(position-1);
				// Converts the row's string flag to the Boolean the ignore dialog takes; "1" means
				// the person is in the local blocked table.
				Boolean is_blocked = false;
				if(item.blocat.equalsIgnoreCase("1"))
				{
					is_blocked = true;
				}
				ShowIgnore(item.user_id, is_blocked);
				return true;
			}
		});
		
		listPeople.setOnItemClickListener(new FriendItemClickListener());
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		blockedUsersDataSource.close();
		super.onDestroyView();
	}
	@Override
	public void onResume(){
		super.onResume();
		// Fonts and button listeners are applied again on every resume.
		initBottomMenu();
		// user is loaded only in the location-enabled branch, and every request method reads user,
		// so requests depend on this branch having run; a refresh checks for it.
		if(! ((Main)getActivity()).IsLocationEnabled())
		{
			ShowError();
		}
		else{
			datasource = new UserDataSource(getActivity());
			datasource.open();
		
			// The address shown in the label comes from this stored user.
			user = datasource.getUser();
			TextView textView2 = (TextView)rootView.findViewById(R.id.textView2);
			textView2.setText(user.getAddress());
		
			// The user database is needed only for this one read, so it is closed straight away.
			datasource.close();
			// Reloads from the first page, as a refresh does.
			Start = 0;
			GetNearbyPeople(Start, Limit);
		}
	}
	
	private class FriendItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// Uses the same one-position header offset as the long-click handler; every profile
			// field of the row is passed to the activity to open the chat.
			PeopleList item = mAdapter.getItem(position-1);
			
			((Main)getActivity()).OpenChat(item.user_id, item.picture, item.picture2, item.picture3, item.license_number, item.gender, item.age, item.car, item.display_name, item.country);
		}
	}
	public void ShowIgnore(String id, Boolean blocat)
	{
		// The dialog receives the target id and the current blocked state through its fields
		// before it is shown under the tag w.
		ShowIgnore showignore = new ShowIgnore();
		showignore.id = id;
		showignore.blocat = blocat;
		showignore.show(getActivity().getSupportFragmentManager(), "w");
	}
	
	/**
	 * Refresh request: same parameters as the other two request methods, with the
	 * get_more_nearby_init flag and no loading dialog; FillInitNearbyPeople ends the list's
	 * refresh indicator.
	 */
	public void GetInitNearbyPeople(int Start, int Limit){
		WSTrafic webServiceTask = new WSTrafic();
		
		// Eight pairs are added; the 3 is only the initial capacity and the list grows as needed.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "get_nearby_people"));
		nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("address", user.getAddress()));
		nameValuePairs.add(new BasicNameValuePair("start", String.valueOf(Start)));
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(Limit)));
		// Coordinates and country are read from the activity at call time, while user_id and
		// address come from the stored user, so user must already be loaded.
		nameValuePairs.add(new BasicNameValuePair("Longitude", ((Main)getActivity()).getLongitude(getActivity())));
		nameValuePairs.add(new BasicNameValuePair("Latitude", ((Main)getActivity()).getLatitude(getActivity())));
		nameValuePairs.add(new BasicNameValuePair("Country", ((Main)getActivity()).getCountry(getActivity())));
		webServiceTask.get_more_nearby_init = true;
		webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
	}
	
	/**
	 * First-page request used on resume: it shows a non-cancelable loading dialog as a fragment
	 * over android.R.id.content, which FillNearbyPeople dismisses.
	 */
	public void GetNearbyPeople(int Start, int Limit){
		loading = new LoadingDialog();
		loading.setCancelable(false);
		
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.add(android.R.id.content, loading).addToBackStack(null).commit();
		
		
		WSTrafic webServiceTask = new WSTrafic();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "get_nearby_people"));
		nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("address", user.getAddress()));
		nameValuePairs.add(new BasicNameValuePair("start", String.valueOf(Start)));
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(Limit)));
		nameValuePairs.add(new BasicNameValuePair("Longitude", ((Main)getActivity()).getLongitude(getActivity())));
		nameValuePairs.add(new BasicNameValuePair("Latitude", ((Main)getActivity()).getLatitude(getActivity())));
		nameValuePairs.add(new BasicNameValuePair("Country", ((Main)getActivity()).getCountry(getActivity())));
		webServiceTask.get_nearby_people = true;
		webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
	}
	
	/**
	 * Load-more request with the get_more_nearby_people flag; FillMoreNearbyPeople ends the list's
	 * load-more state.
	 */
	public void GetMoreNearbyPeople(int Start, int Limit){
		WSTrafic webServiceTask = new WSTrafic();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "get_nearby_people"));
		nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("address", user.getAddress()));
		nameValuePairs.add(new BasicNameValuePair("start", String.valueOf(Start)));
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(Limit)));
		nameValuePairs.add(new BasicNameValuePair("Longitude", ((Main)getActivity()).getLongitude(getActivity())));
		nameValuePairs.add(new BasicNameValuePair("Latitude", ((Main)getActivity()).getLatitude(getActivity())));
		nameValuePairs.add(new BasicNameValuePair("Country", ((Main)getActivity()).getCountry(getActivity())));
		webServiceTask.get_more_nearby_people = true;
		webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
	}
	
	/**
	 * Builds a fresh adapter for a first page and attaches it to the list, replacing any previous
	 * rows.
	 */
	public void FillNearbyPeople(String response)
	{
		Log.d("WeLoveTrafficLog", "Am primit raspuns: " + response);
		try {
			mAdapter =  new PeopleListAdapter(getActivity());
            
			// The response must be a JSON array of objects; getString throws JSONException when a
			// listed key is missing, which stops the loop at that row.
			JSONArray jArray = new JSONArray(response);
			
			for(int i=0;i<jArray.length();i++){
	            JSONObject json_data = jArray.getJSONObject(i);
	           
	            String blocat = "0";
	            // The blocked flag is local only: it is looked up in the device table by the
	            // person's id rather than read from the response.
	            if(blockedUsersDataSource.ExistsBlockedUser(json_data.getString("id")))
	            {
	            	blocat = "1"; 
	            }
	            
	            PeopleList mItem =  new PeopleList(
	            		getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture"),
	            		getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture2"),
	            		getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture3"),
	            		json_data.getString("gender"),
	            		json_data.getString("license_number"),
	            		json_data.getString("display_name"),
	            		json_data.getString("id"),
	            		json_data.getString("car"),
	            		json_data.getString("age"),
	            		json_data.getString("like"),
	            		blocat,
	            		json_data.getString("country")
	            		);
	            
	            mAdapter.addItem(mItem);
				
			}
			
			listPeople.setAdapter(mAdapter);
		}catch(JSONException e)
		{
		}
		
		// Runs after the try block, so the loading dialog is dismissed whether parsing succeeds or
		// fails.
		loading.dismiss();
	}
	
	/**
	 * Refresh result: clears the existing adapter and refills it in place, so the list keeps the
	 * same adapter object.
	 */
	public void FillInitNearbyPeople(String response){
		Log.d("WeLoveTrafficLog", "Am primit raspuns: " + response);
		
		try {
			mAdapter.clear();
			JSONArray jArray = new JSONArray(response);
			for(int i=0;i<jArray.length();i++){
	            JSONObject json_data = jArray.getJSONObject(i);
	            
	            String blocat = "0";
	            if(blockedUsersDataSource.ExistsBlockedUser(json_data.getString("id")))
	            {
	            	blocat = "1"; 
	            }
	            
	            PeopleList mItem =  new PeopleList(
	            		getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture"),
	            		getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture2"),
	            		getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture3"),
	            		json_data.getString("gender"),
	            		json_data.getString("license_number"),
	            		json_data.getString("display_name"),
	            		json_data.getString("id"),
	            		json_data.getString("car"),
	            		json_data.getString("age"),
	            		json_data.getString("like"),
	            		blocat,
	            		json_data.getString("country")
	            		);
	            mAdapter.addItem(mItem);
			}
			
			// Notify and onRefreshComplete run both on success and on a JSON failure, so the
			// refresh indicator stops either way; after a failure, rows parsed before the bad one
			// stay in the list.
			mAdapter.notifyDataSetChanged();
			listPeople.onRefreshComplete();
		}catch(JSONException e)
		{
			mAdapter.notifyDataSetChanged();
			listPeople.onRefreshComplete();
		}
	}
	
	/**
	 * Load-more result: appends to the current adapter without clearing it, so rows from earlier
	 * pages stay above the new ones.
	 */
	public void FillMoreNearbyPeople(String response){
		try {
			JSONArray jArray = new JSONArray(response);
			
			for(int i=0;i<jArray.length();i++){
	            JSONObject json_data = jArray.getJSONObject(i);
	           
	            String blocat = "0";
	            if(blockedUsersDataSource.ExistsBlockedUser(json_data.getString("id")))
	            {
	            	blocat = "1"; 
	            }
	            
	            
	            PeopleList mItem =  new PeopleList(
	            		getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture"),
	            		getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture2"),
	            		getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture3"),
	            		json_data.getString("gender"),
	            		json_data.getString("license_number"),
	            		json_data.getString("display_name"),
	            		json_data.getString("id"),
	            		json_data.getString("car"),
	            		json_data.getString("age"),
	            		json_data.getString("like"),
	            		blocat,
	            		json_data.getString("country")
	            		);
	            mAdapter.addItem(mItem);
	            
			}
			mAdapter.notifyDataSetChanged();
			// Both the success and the JSON-failure paths end the list's load-more state.
			listPeople.onLoadMoreComplete();
		}catch(JSONException e)
		{
			mAdapter.notifyDataSetChanged();
			listPeople.onLoadMoreComplete();
		}
	}
	
	/**
	 * Updates the address label; any exception, for example when the view does not exist yet, is
	 * ignored and the label stays unchanged.
	 */
	public void ChangeAddressName(String address)
	{
		Log.d("WeLoveTrafficLog", "Adresa este: " + address);
		try{
			TextView textView2 = (TextView)rootView.findViewById(R.id.textView2);
			textView2.setText(address);
		}
		catch(Exception e)
		{}
	}
	
	private void initBottomMenu() {
		Button HomeButton;
		Button TrafficButton;
		Button FriendsButton;
		
		HomeButton = (Button)rootView.findViewById(R.id.buttonHome);
		TrafficButton = (Button)rootView.findViewById(R.id.buttonTraffic);
		FriendsButton = (Button)rootView.findViewById(R.id.buttonFriends);
		
		((Main)getActivity()).ApplyFontToButton(HomeButton);
		((Main)getActivity()).ApplyFontToButton(TrafficButton);
		((Main)getActivity()).ApplyFontToButton(FriendsButton);
		
		HomeButton.setOnClickListener(buttonHome);
		TrafficButton.setOnClickListener(buttonTraffic);
		FriendsButton.setOnClickListener(buttonFriends);
	}
	
	 
	/**
	 * Replaces the content frame with the Social fragment without adding to the back stack, so
	 * Back does not return to this screen.
	 */
	private final View.OnClickListener buttonHome = new View.OnClickListener() {
		public void onClick(View v) {
			Social fragment = new Social();
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.replace(R.id.content_frame, fragment, "social_fragment").commit();
		}
	};
	
	// already on this screen, nothing to do
	private final View.OnClickListener buttonTraffic= new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
	
	/**
	 * Works like buttonHome but shows Friends under the friends_fragment tag.
	 */
	private final View.OnClickListener buttonFriends= new View.OnClickListener() {
		public void onClick(View v) {
			Friends fragment = new Friends();
    		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.content_frame, fragment, "friends_fragment").commit();
		}
	};
	
	/**
	 * Shown from onResume and from a refresh when location is off. The positive button opens the
	 * system location settings, and coming back resumes the fragment, which checks again.
	 */
	private void ShowError()
	{
	     final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(R.string.enable_location_services)
	               .setTitle(R.string.oops);
	        
	        builder.setIcon(R.drawable.ic_launcher);
	        builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	            
	             Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	             getActivity().startActivity(myIntent);
	           }
	        });
	        
	        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	            }
	        });
	        
	        AlertDialog dialog = builder.create();
	        dialog.show();
	}
}
