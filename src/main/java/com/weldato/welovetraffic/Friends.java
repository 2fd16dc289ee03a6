/*
 * Shows the signed-in user's friends as a list, with a bottom bar that swaps this fragment for
 * others in the host Main activity's content frame. onCreateView opens the user, friends and
 * blocked-user sources, wires the list and button listeners, then GetFriendsPeople fills an
 * adapter and marks each stored friend as blocked or not. A tap opens a chat through Main, and a
 * long press opens the ShowIgnore dialog with that friend's blocked flag. onDestroyView closes the
 * two sources left open, so the list can only be rebuilt between those two callbacks.
 */
package com.weldato.welovetraffic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.weldato.welovetraffic.database.BlockedUsersDataSource;
import com.weldato.welovetraffic.database.FriendsDataSource;
import com.weldato.welovetraffic.database.FriendsDb;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.dialogs.LoadingDialog;
import com.weldato.welovetraffic.dialogs.ShowIgnore;
import com.weldato.welovetraffic.people.PeopleList;
import com.weldato.welovetraffic.people.PeopleListAdapter;

import java.util.List;

public class Friends extends Fragment {

	private View rootView;
	private ListView listPeople;
	/**
	 * Rebuilt by every GetFriendsPeople call. Both list listeners read their item from it by
	 * position, so it must match what the list shows.
	 */
	PeopleListAdapter mAdapter;
	private FriendsDataSource friendsDatasource;
	UserDataSource datasource;
	User user;
	BlockedUsersDataSource blockedUsersDataSource;
	LoadingDialog loading;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.friends_tabs, container, false);
		blockedUsersDataSource = new BlockedUsersDataSource(getActivity());
		blockedUsersDataSource.open();
		((Main)getActivity()).ChangeActionBarName(getResources().getString(R.string.app_name));
		datasource = new UserDataSource(getActivity());
		datasource.open();
		// The user is read before this source is closed further down. The friends and blocked-user
		// sources stay open while the view lives, because GetFriendsPeople reads both.
		user = datasource.getUser();
		
		friendsDatasource = new FriendsDataSource(getActivity());
		friendsDatasource.open();
		
		listPeople = (ListView)rootView.findViewById(R.id.listView1);
		// When the adapter holds no friends, the layout's emptyElement view is shown in place of
		// the list.
		listPeople.setEmptyView(rootView.findViewById(R.id.emptyElement));
		listPeople.setLongClickable(true);
		listPeople.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) { 
            	PeopleList item = mAdapter.getItem(position);
            	Boolean blocat = false;
            	
            	// The flag is the string set in GetFriendsPeople: "1" when the friend is in the
            	// blocked-user table and "0" otherwise, so a blocked friend opens the dialog with
            	// true.
            	if(item.blocat.equalsIgnoreCase("1")){
            		blocat = true;
            	}
            	ShowIgnore(item.user_id, blocat);
                // Returning true consumes the long press, so the short-click listener does not
                // also fire and open a chat.
                return true; 
            } 
        }); 
		
		datasource.close();
		
		initBottomMenu();
		// Runs only after listPeople is found and both sources are open, since it reads both
		// sources and sets the adapter on the list.
		GetFriendsPeople();
		listPeople.setOnItemClickListener(new FriendItemClickListener());
		return rootView;
	}

	@Override
	public void onDestroyView() {
		blockedUsersDataSource.close();
		friendsDatasource.close();
		super.onDestroyView();
	}
	
	/**
	 * Hands the user id and current blocked state to the dialog through its fields before showing
	 * it under the tag "w".
	 */
	public void ShowIgnore(String id, Boolean blocat){
		ShowIgnore showignore = new ShowIgnore();
		showignore.id = id;
		showignore.blocat = blocat;
		showignore.show(getActivity().getSupportFragmentManager(), "w");
	}
	/**
	 * Must be called while the friends and blocked-user sources are open, that is between
	 * onCreateView and onDestroyView. Each call replaces mAdapter with a fresh one, so repeated
	 * calls do not duplicate rows.
	 */
	public void GetFriendsPeople(){
		mAdapter = new PeopleListAdapter(getActivity());
		
		List<FriendsDb> friends = friendsDatasource.getAllFriends();
		for(FriendsDb friend: friends){
			String blocat = "0";
			if(blockedUsersDataSource.ExistsBlockedUser(friend.getIdFriend())){
				blocat = "1";
			}
			// The friend's avatar fills all three picture slots, so OpenChat receives the same
			// image three times for a friend picked from this list.
			PeopleList mItem = new PeopleList(friend.getAvatar(), friend.getAvatar(), 
					friend.getAvatar(), 
					friend.getGender(), friend.getLicenseNumber(), friend.getDisplayName(), friend.getIdFriend(),
					friend.getCar(), friend.getAge(), "1", blocat, friend.getCountry());
			mAdapter.addItem(mItem);
		}
		
		listPeople.setAdapter(mAdapter);
	}
	
	public void ChangeAddressName(String address){
		Log.d("WeLoveTrafficLog", "Adresa este: "+address);
		TextView textView2 = (TextView)rootView.findViewById(R.id.textView2);
		textView2.setText(address);
	}
	
	private void initBottomMenu(){
		Button HomeButton = (Button)rootView.findViewById(R.id.buttonHome);
		Button TrafficButton = (Button)rootView.findViewById(R.id.buttonTraffic);
		Button FriendsButton = (Button)rootView.findViewById(R.id.buttonFriends);
		
		((Main)getActivity()).ApplyFontToButton(HomeButton);
		((Main)getActivity()).ApplyFontToButton(TrafficButton);
		((Main)getActivity()).ApplyFontToButton(FriendsButton);
		
		HomeButton.setOnClickListener(buttonHome);
		TrafficButton.setOnClickListener(buttonTraffic);
		FriendsButton.setOnClickListener(buttonFriends);
	}
	
	private final View.OnClickListener buttonHome = new View.OnClickListener() {
	    
	    public void onClick(View v){
	    	Social fragment = new Social();
			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
					.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Replaces the content frame without adding to the back stack, so Back does not return
			// to the friends list.
			transaction.replace(R.id.content_frame,fragment, "social_fragment").
			commit();
	     }
	};

	private final View.OnClickListener buttonTraffic = new View.OnClickListener() {
	    
	    public void onClick(View v){
	    	Trafic fragment = new Trafic();
			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
					.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.replace(R.id.content_frame,fragment, "trafic_fragment").
			commit();

	     }
	};
	
	private final View.OnClickListener buttonFriends = new View.OnClickListener() {
	    
	    public void onClick(View v){
	     }
	};
	
	private class FriendItemClickListener implements AdapterView.OnItemClickListener {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	       // The position comes from the list backed by mAdapter, so it indexes the same item the
	       // user tapped.
	       PeopleList item = mAdapter.getItem(position);
	       ((Main)getActivity()).OpenChat(item.user_id, item.picture, item.picture2, item.picture3, 
	    	item.license_number, item.gender, item.age, 
	    	   	item.car, item.display_name, item.country);
	    }
	}
}
