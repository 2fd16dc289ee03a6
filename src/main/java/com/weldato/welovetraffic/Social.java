/*
 * Shows a social screen that switches between the locally stored chat history and a paged list of
 * users found on a web service by a license-number search. onCreateView wires up the search box,
 * both lists and the bottom menu, then picks the first view based on whether the search box holds
 * text; onPause saves that text and onResume makes the same choice from it. Searches build request
 * parameters and hand them, together with this fragment, to a WSSocial task. The Fill methods turn
 * a JSON array response into list rows and mark each user found in the blocked-users store. First
 * search, refresh and load-more all share the Start offset, and the two data sources opened in
 * onCreateView stay open until onDestroyView.
 */
package com.weldato.welovetraffic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.weldato.welovetraffic.database.BlockedUsersDataSource;
import com.weldato.welovetraffic.database.ChatHistory;
import com.weldato.welovetraffic.database.ChatHistoryDataSource;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.dialogs.LoadingDialog;
import com.weldato.welovetraffic.dialogs.ShowIgnore;
import com.weldato.welovetraffic.history.History;
import com.weldato.welovetraffic.history.HistoryAdapter;
import com.weldato.welovetraffic.people.PeopleList;
import com.weldato.welovetraffic.people.PeopleListAdapter;
import com.weldato.welovetraffic.websevices.WSSocial;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Social extends Fragment {
	
	private View rootView;
	/**
	 * Offset of the first user requested from the server. A new search or a refresh resets it to
	 * 0, and each load-more raises it by 10, so pages start at 0, 10, 20 and so on.
	 */
	public int Start = 0;
	/**
	 * Page size sent as the limit parameter; it stays 10, the same step by which load-more moves
	 * Start.
	 */
	public int Limit = 10;
	/**
	 * Search text saved in onPause and read in onResume; an empty value means the history view is
	 * shown.
	 */
	String search_text = "";
	private ListView listHistory;
	private ChatHistoryDataSource chatDatasource;
	private String listString;
	UserDataSource datasource;
	BlockedUsersDataSource blockedUsersDataSource;
	User user;
	EditText search;
	TextView emptyElement;
	/**
	 * Adapter for the chat history list; each GetChatHistory call builds a new one.
	 */
	HistoryAdapter mAdapter;
	/**
	 * Adapter for search results. FillPeople replaces it, FillInitMorePeople clears it and
	 * FillMorePeople appends to it, so those last two need FillPeople to have run first.
	 */
	PeopleListAdapter mAdapterPeople;
	PullAndLoadListView listPeople;
	/**
	 * Blocking progress dialog; only GetUserByLicense creates it and FillPeople dismisses it.
	 */
	LoadingDialog loading;
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	         Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself; the casts below need the host activity to be Main.
		rootView = inflater.inflate(R.layout.social_tabs,
		        container, false);
		((Main) getActivity()).ChangeActionBarName(getResources().getString(R.string.app_name));
		
        // Stays open for the whole view lifetime because every history row and every search result
        // checks it; onDestroyView closes it.
        blockedUsersDataSource = new BlockedUsersDataSource(getActivity());
        blockedUsersDataSource.open();
        
        // The signed-in user is read once and its id goes with every search request, so user must
        // be set before any request method runs.
        datasource = new UserDataSource(getActivity());
        datasource.open();
        user = datasource.getUser();
        datasource.close();
        
        // Looks up buttons in rootView, so it has to run after inflation.
        initBottomMenu();
        
		search = (EditText) rootView.findViewById(R.id.editText1);
		emptyElement = (TextView) rootView.findViewById(R.id.emptyElement);
        ((Main) getActivity()).ApplyFont(search);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId,
		            KeyEvent event) {
		        boolean handled = false;
		        // Only the keyboard's search action is handled; any other action returns false so
		        // default handling continues.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	//ascunde mesajul ca nu exista
		    		rootView.findViewById(R.id.emptyElement).setVisibility(View.GONE);
		        	
		        	// Non-empty text starts a fresh server search and greys the home button; empty
		        	// text restores the home button's selected look and shows local history.
		        	if(search.getText().toString().length()>0)
		        	{
		        		//face buton home neselectat
		        		Button HomeButton  = (Button) rootView.findViewById(R.id.buttonHome);
		        		Drawable img = getActivity().getResources().getDrawable(R.drawable.home);
		        		img.setBounds(0, 0, 0, 0);
		        		HomeButton.setCompoundDrawablesWithIntrinsicBounds(null,img, null, null);
		                HomeButton.setTextColor(Color.parseColor("#333333"));
		                
		        		//face request de cautare
		        		Start = 0;
		        		Limit = 10;
		        		
		        		GetUserByLicense(search.getText().toString(),Start,Limit);
		        	}
		        	else
		        	{
		        		//face buton home selectat
		        		Button HomeButton  = (Button) rootView.findViewById(R.id.buttonHome);
		        		Drawable img = getActivity().getResources().getDrawable(R.drawable.home_selected);
		        		img.setBounds(0, 0, 0, 0);
		        		HomeButton.setCompoundDrawablesWithIntrinsicBounds(null,img, null, null);
		                HomeButton.setTextColor(Color.parseColor("#00C365"));
		                
		        		GetChatHistory();
		        	}
		            handled = true;
		        }
		        return handled;
		    }
		});
        
		listHistory=(ListView)rootView.findViewById(R.id.listView1);
		listHistory.setLongClickable(true);
		// A long press on a history row opens the block/ignore dialog for that contact.
		listHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
            	
            	History item = mAdapter.getItem(position);
                
                Boolean blocat = false;
                // The row holds the blocked state as the string "1"; any other value counts as not
                // blocked.
                if (item.blocat.equalsIgnoreCase("1")){
                	blocat = true;
                }
                ShowIgnore(item.id,blocat);
                
                return true;
                
            }

        });
		
		// The people list supports both pull-to-refresh and load-more.
		listPeople = (PullAndLoadListView) rootView.findViewById(R.id.listView2);

		listPeople.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
		    public void onLoadMore() {
		    	// Each load-more asks for the next 10 users, e.g. after the first page Start goes
		    	// from 0 to 10. The request uses the text currently in the box, not search_text.
		    	Start = Start + 10;
	    		GetMoreUserByLicense(search.getText().toString(),Start,Limit);
		    }
		});
		listPeople.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
		        @Override
		        public void onRefresh() {
		        	// Refresh goes back to the first page without showing the loading dialog.
		        	Start = 0;
		    		GetUserByInitLicense(search.getText().toString(),Start,Limit);
		        }
		   });
		
		listPeople.setLongClickable(true);
		listPeople.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
            	
            	// Here the list position is one more than the adapter index, so position 1 maps to
            	// item 0.
            	PeopleList item = mAdapterPeople.getItem(position-1);
                
                Boolean blocat = false;
                if (item.blocat.equalsIgnoreCase("1")){
                	blocat = true;
                }
                ShowIgnore(item.user_id,blocat);
                
                return true;
                
            }

        });
		
		
		// Stays open until onDestroyView because GetChatHistory reads from it on every call.
		chatDatasource = new ChatHistoryDataSource(getActivity());
		chatDatasource.open();
		
		// Each recipient is added to listString followed by a comma, e.g. recipients a and b give
		// "a,b,".
		List<String> destinatari = chatDatasource.getDestinatari();
		listString = "";
		for (String destinatar : destinatari) { 
		    listString += destinatar + ",";
		}
		
         
        // Same choice as the search action: text in the box means a server search, otherwise local
        // history is shown.
        if(search.getText().toString().length()>0)
    	{
    		Start = 0;
    		Limit = 10;
    		GetUserByLicense(search.getText().toString(),Start,Limit);
    		//face request de cautare
    		
    	}
    	else
    	{
    		GetChatHistory();
    	}
        
        closeKeyboard(getActivity(), search.getWindowToken());
        listHistory.setOnItemClickListener(new HistoryItemClickListener());
        listPeople.setOnItemClickListener(new FriendItemClickListener());
        return rootView;
	    }

	@Override
	public void onDestroyView() {
		// Closes the two data sources opened in onCreateView, matching the lifetime of the view.
		blockedUsersDataSource.close();
		chatDatasource.close();
		super.onDestroyView();
	}
	
	/**
	 * Static, so any caller with a context can hide the soft keyboard for a given window token;
	 * flag 0 adds no extra conditions.
	 */
	public static void closeKeyboard(Context c, IBinder windowToken) {
	    InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.hideSoftInputFromWindow(windowToken, 0);
	}
	
	@Override
	public void onResume() {
	    
		// onResume also runs right after onCreateView; on first display search_text is still
		// empty, so history is shown again.
		Log.e("DEBUG", "onResume of Social: "+search_text);
		// A non-empty saved search re-requests from the first page, as a refresh does; otherwise
		// local history is shown.
		if(search_text.length()>0)
		{
			Start = 0;
			GetUserByLicense(search_text,Start,Limit);
		}
		else
		{
			GetChatHistory();
		}
	    super.onResume();
		
	} 
	
	@Override
	public void onPause() {
	    Log.e("DEBUG", "OnPause of Social"); 
	    // Saved here so that onResume can repeat the search with the same text.
	    search_text = search.getText().toString();
	    super.onPause();
	} 
	
	public void ShowIgnore(String id,Boolean blocat)
	{
		
		// The dialog receives the user id and the current blocked flag before it is shown under
		// the tag "w".
		ShowIgnore showignore = new ShowIgnore();
		showignore.id = id;
		showignore.blocat = blocat;
		showignore.show(getActivity().getSupportFragmentManager(), "w");
	}
	
	
	/**
	 * Opens a chat with the tapped history contact; a history row holds one avatar, which is
	 * passed for all three picture arguments.
	 */
	private class HistoryItemClickListener implements AdapterView.OnItemClickListener {



        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            
            History item = mAdapter.getItem(position);
            
            ((Main) getActivity()).OpenChat(item.id,item.avatar,item.avatar,item.avatar,item.license_number,item.gender,item.age,item.car,item.display_name,item.country);
            
        }
    }
	
	/**
	 * Opens a chat with the tapped user and passes the three picture URLs built in the Fill
	 * methods; the index is shifted by one as in the long-press handler.
	 */
	private class FriendItemClickListener implements AdapterView.OnItemClickListener {



        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            
            PeopleList item = mAdapterPeople.getItem(position-1);
            
            ((Main) getActivity()).OpenChat(item.user_id,item.picture,item.picture2,item.picture3,item.license_number,item.gender,item.age,item.car,item.display_name,item.country);
            
        }
    }
	
	/**
	 * Starts a first-page search. It hides the keyboard, adds a non-cancelable loading dialog over
	 * the activity content with a back-stack entry, then sends five parameters with the action
	 * get_users_by_license. The task receives the URL resource, this fragment and the parameters.
	 */
	private void GetUserByLicense(String license_number,int Start, int Limit)
    {
    	closeKeyboard(getActivity(), search.getWindowToken());
		loading = new LoadingDialog();
		loading.setCancelable(false);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.add(android.R.id.content, loading).addToBackStack(null).commit();
    	
    	WSSocial webServiceTask = new WSSocial();
		// The capacity of 3 is only a starting size; the list grows to hold all five pairs.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "get_users_by_license"));
		nameValuePairs.add(new BasicNameValuePair("start", String.valueOf(Start)));
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(Limit)));
		nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("license_number", license_number));
	    webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
    }
	
	/**
	 * Sends the same request as GetUserByLicense but without the loading dialog or keyboard
	 * change, and sets more_init on the task.
	 */
	private void GetUserByInitLicense(String license_number,int Start, int Limit)
    {
    	
    	WSSocial webServiceTask = new WSSocial();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "get_users_by_license"));
		nameValuePairs.add(new BasicNameValuePair("start", String.valueOf(Start)));
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(Limit)));
		nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("license_number", license_number));
	    webServiceTask.more_init = true;
	    webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
    }
	
	/**
	 * Sends the same request for the page at Start and sets more on the task.
	 */
	private void GetMoreUserByLicense(String license_number,int Start, int Limit)
    {
    	
    	WSSocial webServiceTask = new WSSocial();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "get_users_by_license"));
		nameValuePairs.add(new BasicNameValuePair("start", String.valueOf(Start)));
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(Limit)));
		nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("license_number", license_number));
	    webServiceTask.more = true;
	    webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
    }
	
	/**
	 * Rebuilds the history list from the local store and shows it in place of the people list.
	 */
	public void GetChatHistory(){
		
		listPeople.setVisibility(View.GONE);
        listHistory.setVisibility(View.VISIBLE);
		
        mAdapter = new HistoryAdapter(getActivity());
        List<ChatHistory> chat_history = chatDatasource.getAllHistoryChat();
        for (ChatHistory chat : chat_history) {
            	Log.d("WLTLOGX","Avem tara: "+chat.getCountry());
            	
            	// Previews are cut to 20 characters with "..." appended. A 25-character message
            	// shows its first 20 plus "...", a 12-character one is shown whole with no suffix,
            	// and one of exactly 20 keeps all 20 and still gets "...".
            	int n = 20;
                String postfix = "...";
                if(chat.getMesaj().length()<20){
                		n = chat.getMesaj().length();
                		
                	postfix = "";
                }
                
                // Blocked state is looked up for each contact when the list is built, so changes
                // to the blocked store show on the next rebuild.
                String blocat = "0";
                if(blockedUsersDataSource.ExistsBlockedUser(chat.getIdDestinatar()))
                	{
                	 blocat = "1";
                    }         
                
            	History mItem = new History(
                		chat.getIdDestinatar(),
                		chat.getDisplayName(),
                		chat.getLicenseNumber(),
                		chat.getAvatar(),
                		chat.getMesaj().substring(0, n)+postfix,
                		chat.getData(),
                		chat.getCitit(),
                		blocat,
                		chat.getCountry(),
                		chat.getGender(),
                		chat.getCar(),
                		chat.getAge()
                		);
                mAdapter.addItem(mItem); //adaugam item
            
        }
            
            // The empty message appears only when there are no history rows.
            if(mAdapter.getCount()>0)
            {
                emptyElement.setVisibility(View.GONE);
            }
            else
            {
                emptyElement.setVisibility(View.VISIBLE);
            }
            
            listHistory.setAdapter(mAdapter);
            
}
	
	/**
	 * Replaces the people list with the users in a JSON array response and hides the empty
	 * message. A JSONException stops the loop before the adapter is attached, but the dialog is
	 * still dismissed. Because loading is only set by GetUserByLicense, this needs that call to
	 * have run first.
	 */
	public void FillPeople(String response)
	{
		listHistory.setVisibility(View.GONE);
        listPeople.setVisibility(View.VISIBLE);
		emptyElement.setVisibility(View.GONE);
		
		try {
			
			mAdapterPeople = new PeopleListAdapter(getActivity());
			JSONArray jArray = new JSONArray(response);
			
			for(int i=0 ; i<jArray.length() ; i++)
			{			
				JSONObject json_data = jArray.getJSONObject(i);
				
				// The blocked flag comes from the local store, not from the response.
				String blocat = "0";
                if(blockedUsersDataSource.ExistsBlockedUser(json_data.getString("id")))
                	{
                	 blocat = "1";
            
                	}
				
				// Each picture URL is the url_pictures resource with the server's file name
				// appended.
				PeopleList mItem = new PeopleList(
					getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture"), //picture
					getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture2"),
					getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture3"),
		        	json_data.getString("gender"), //gender
		        	json_data.getString("license_number"), //license_number
		        	json_data.getString("display_name"), //display_name
		        	json_data.getString("id"), //user_id
		        	json_data.getString("car"), //car
					json_data.getString("age"), //age
					json_data.getString("like"), //like
					blocat, //blocat
					json_data.getString("country")); //country
		        mAdapterPeople.addItem(mItem); //adaugam item
			}
			listPeople.setAdapter(mAdapterPeople);

		} catch (JSONException e) {
		}
        loading.dismiss();
	}
	
	/**
	 * Appends another page of users to the current people adapter and ends the load-more state,
	 * even when the response cannot be parsed.
	 */
	public void FillMorePeople(String response)
	{
		try {
			
			JSONArray jArray = new JSONArray(response);
			
			for(int i=0 ; i<jArray.length() ; i++)
			{			
				JSONObject json_data = jArray.getJSONObject(i);
				
				String blocat = "0";
                if(blockedUsersDataSource.ExistsBlockedUser(json_data.getString("id")))
                	{
                	 blocat = "1";
            
                	}
				
				PeopleList mItem = new PeopleList(
						
					getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture"), //picture
					getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture2"),
					getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture3"),
		        	json_data.getString("gender"), //gender
		        	json_data.getString("license_number"), //license_number
		        	json_data.getString("display_name"), //display_name
		        	json_data.getString("id"), //user_id
		        	json_data.getString("car"), //car
					json_data.getString("age"), //age
					json_data.getString("like"), //like
					blocat,
					json_data.getString("country"));
		        mAdapterPeople.addItem(mItem); //adaugam item
			}
			mAdapter.notifyDataSetChanged();
			listPeople.onLoadMoreComplete();

		} catch (JSONException e) {
			mAdapter.notifyDataSetChanged();
			listPeople.onLoadMoreComplete();
		}
		listHistory.setVisibility(View.GONE);
        listPeople.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears the people adapter and refills it from a refreshed first page, then ends the
	 * pull-to-refresh state. Because clearing happens before parsing, a bad response leaves the
	 * list empty or only partly filled.
	 */
	public void FillInitMorePeople(String response)
	{
		try {
			
			mAdapterPeople.clear();
			
			JSONArray jArray = new JSONArray(response);
			
			for(int i=0 ; i<jArray.length() ; i++)
			{			
				JSONObject json_data = jArray.getJSONObject(i);
				
				String blocat = "0";
                if(blockedUsersDataSource.ExistsBlockedUser(json_data.getString("id")))
                	{
                	 blocat = "1";
            
                	}
				
				PeopleList mItem = new PeopleList(getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture"), //picture
					getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture2"),
					getActivity().getResources().getString(R.string.url_pictures)+json_data.getString("picture3"),
					json_data.getString("gender"), //gender
		        	json_data.getString("license_number"), //license_number
		        	json_data.getString("display_name"), //display_name
		        	json_data.getString("id"), //user_id
		        	json_data.getString("car"), //car
					json_data.getString("age"), //age
					json_data.getString("like"), //like
					blocat,
					json_data.getString("country"));
		        mAdapterPeople.addItem(mItem); //adaugam item
			}
			mAdapter.notifyDataSetChanged();
			listPeople.onRefreshComplete();

		} catch (JSONException e) {
			mAdapter.notifyDataSetChanged();
			listPeople.onRefreshComplete();
		}
		listHistory.setVisibility(View.GONE);
        listPeople.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Joins the items with the conjunction between them and none at the ends, e.g. ["a","b","c"]
	 * with ", " gives "a, b, c"; an empty list gives an empty string.
	 */
	public static String join(List<String> list, String conjunction)
	{
	   StringBuilder sb = new StringBuilder();
	   boolean first = true;
	   for (String item : list)
	   {
	      if (first)
	         first = false;
	      else
	         sb.append(conjunction);
	      sb.append(item);
	   }
	   return sb.toString();
	}
	
	/**
	 * Home replaces the content with a new Social fragment and adds that step to the back stack
	 * under "tag".
	 */
	private final View.OnClickListener buttonHome = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Social socialFragment = new Social();
			FragmentTransaction transaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.replace(R.id.content_frame, socialFragment,
					"social_fragment").addToBackStack("tag").commit();
		}
	};
	
	/**
	 * Traffic replaces the content without adding a back-stack entry.
	 */
	private final View.OnClickListener buttonTraffic = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Trafic TraficFragment = new Trafic();
			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
					.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.replace(R.id.content_frame, TraficFragment,
					"trafic_fragment").commit();
		}
	};
	
	/**
	 * Same pattern as traffic, using the Friends fragment under the tag friends_fragment.
	 */
	private final View.OnClickListener buttonFriends = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Friends friendsFragment = new Friends();
			FragmentTransaction transaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.replace(R.id.content_frame, friendsFragment,
					"friends_fragment").commit();
		}
	};
	
	/**
	 * Applies the activity's font to the three bottom buttons and attaches their navigation
	 * listeners.
	 */
	private void initBottomMenu() {
        
        Button HomeButton  = (Button) rootView.findViewById(R.id.buttonHome);
        Button TrafficButton  = (Button) rootView.findViewById(R.id.buttonTraffic);
        Button FriendsButton  = (Button) rootView.findViewById(R.id.buttonFriends);
        ((Main) getActivity()).ApplyFontToButton(HomeButton);
        ((Main) getActivity()).ApplyFontToButton(TrafficButton);
        ((Main) getActivity()).ApplyFontToButton(FriendsButton);
        HomeButton.setOnClickListener(buttonHome);
        TrafficButton.setOnClickListener(buttonTraffic);
        FriendsButton.setOnClickListener(buttonFriends);
    }
	
	}
