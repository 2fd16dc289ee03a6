/*
 * Runs a one-to-one chat screen with the partner whose id arrives in the fragment arguments.
 * onCreateView opens the chat-history, friends and user data sources, loads the stored
 * conversation into ChatArrayAdapter and wires the text box, the emoticon and traffic icons and
 * the picture button. Every outgoing message is first written through
 * ChatHistoryDataSource.addChat, shown with sent "0", then posted to the server, and GetResponse
 * or GetResponseFromSendFile later updates its sent flag. Incoming messages enter through
 * AddMessage and read marks through RefreshMessages. Pictures come from the camera or gallery
 * through onActivityResult, are held in mCurrentPhotoPath and are uploaded by sendPic.
 */
package com.weldato.welovetraffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.weldato.welovetraffic.SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener;
import com.weldato.welovetraffic.database.ChatHistory;
import com.weldato.welovetraffic.database.ChatHistoryDataSource;
import com.weldato.welovetraffic.database.FreeChatsDataSource;
import com.weldato.welovetraffic.database.FriendsDataSource;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.dialogs.ChoosePicture;
import com.weldato.welovetraffic.dialogs.FullImage;
import com.weldato.welovetraffic.websevices.WSChat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends Fragment {

	/**
	 * Holds the ChatMessage rows in display order; callbacks find a row by its id field, not by
	 * its position.
	 */
	private ChatArrayAdapter chatArrayAdapter;
	private ListView listView;
	private EditText chatText;
	private TextView buttonSend;
	ImageView imageViewShowSmile;
	/**
	 * True for a row from the partner and false for one from the local user; onCreateView reuses
	 * it as the per-row value while loading history.
	 */
	private boolean side = false;
	private View rootView;
	/**
	 * Partner's user id from the "id" argument; used as the history key, the "to" parameter of
	 * every send and one side of each free-chat pair.
	 */
	public String id;
	/**
	 * Row returned by the latest addChat for an outgoing message; the upload callbacks and
	 * GetResponseFromSendFile read its id when the server answers.
	 */
	ChatHistory last_chat = null;
	/**
	 * Absolute path of the picture to upload, set by createImageFile or onActivityResult and read
	 * by the confirmation dialog and sendPic.
	 */
	public String mCurrentPhotoPath = null;
	private File PictureFile;
	/**
	 * Request codes that onActivityResult checks to tell a camera result from a gallery result.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int SELECT_PHOTO = 2;
	/**
	 * Product id passed to Main when the pay button of ShowErrorDialog is pressed; SKU_VIP goes
	 * with the upgrade button.
	 */
	static final String SKU_CHAT = "we.love.traffic.chat";
	static final String SKU_INCOGNITO = "we.love.traffic.incognito";
	static final String SKU_VIP = "we.love.traffic.vip";
	/**
	 * Whether the two emoticon rows are open; the smile image toggles it and every icon send
	 * resets it to false.
	 */
	private boolean icon_visible = false;
	/**
	 * Recomputed for each stored message, so after the loop it reflects only the last one in the
	 * history.
	 */
	boolean show_traffic = false;
	public ProgressDialog progress;
	// Datele userului
		public String gender;
		public String age;
		public String car;
		public String display_name;
		public String country;
		public String picture;
		public String picture2;
		public String picture3;
		public String picture_avatar;
		public String license_number;

	private ChatHistoryDataSource datasource;
	private FriendsDataSource friendsDatasource;
	private UserDataSource datasourceUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout must be inflated first, since every findViewById below searches rootView.
		rootView = inflater.inflate(R.layout.chat, container, false);

		friendsDatasource = new FriendsDataSource(getActivity());
		// Each data source is opened here, before any query in this method or in later callbacks
		// uses it.
		friendsDatasource.open();

		datasource = new ChatHistoryDataSource(getActivity());
		datasource.open();

		datasourceUser = new UserDataSource(getActivity());
		datasourceUser.open();
		
		// Only constructed here; every use below opens and closes it around its own work.
		freechatsds = new FreeChatsDataSource(getActivity());
		
		// The local account row; its picture and user id feed outgoing rows and request
		// parameters, so it must be loaded before the history loop and before onResume.
		user = datasourceUser.getUser();
		
		imageViewShowSmile = (ImageView) rootView.findViewById(R.id.imageViewShowSmile);

		SoftKeyboardHandledLinearLayout mainView = (SoftKeyboardHandledLinearLayout) rootView.findViewById(R.id.linear_layout);
        // Both keyboard callbacks are empty, so showing or hiding the keyboard changes nothing in
        // this fragment.
        mainView.setOnSoftKeyboardVisibilityChangeListener( new SoftKeyboardVisibilityChangeListener() {

            @Override
            public void onSoftKeyboardShow() {
            }

            @Override
            public void onSoftKeyboardHide() {
            }
        });
		
		// getArguments must be non-null here; every profile value below is read from it as a
		// string.
		id = getArguments().getString("id");
		
		// Called with the partner id when the chat opens and again after each local send.
		datasource.updateCitit(id);
		
		picture = getArguments().getString("picture");
		picture2 = getArguments().getString("picture2");
		picture3 = getArguments().getString("picture3");
		// picture_avatar is the partner avatar stored with every addChat call; FillUserInfo resets
		// it together with picture.
		picture_avatar = picture;
		license_number = getArguments().getString("license_number");
		gender = getArguments().getString("gender");
		age = getArguments().getString("age");
		car = getArguments().getString("car");
		display_name = getArguments().getString("display_name");
		country = getArguments().getString("country");
		
		((Main)getActivity()).ChangeActionBarName("[" + license_number + "] " + display_name);
		
		// Stored messages come back for this partner only, in the order they are added to the
		// adapter.
		List<ChatHistory> allChats = datasource.getAllChatsByDestinatar(id);

		buttonSend = (TextView) rootView.findViewById(R.id.buttonSendTxt);

		listView = (ListView) rootView.findViewById(R.id.listView1);

		chatArrayAdapter = new ChatArrayAdapter(getActivity().getApplicationContext(), R.layout.activity_chat_singlemessage, this);
		for(ChatHistory chat : allChats) {
			// Rows whose sender is "me" (any case) are outgoing; every other value counts as from
			// the partner.
			side = !chat.getFrom().equalsIgnoreCase("me");

			// Outgoing rows use the url_pictures resource prefix plus the local user's picture
			// name; partner rows use the picture argument as it was passed.
			String pic = getResources().getString(R.string.url_pictures) + user.getPicture();		
			if(side) {
				pic = picture;
			}
			chatArrayAdapter.add(new ChatMessage(chat.getId(),side, chat.getMesaj(), pic, chat.getPicture(), chat.getDownloaded(),chat.getData(), chat.getSent(), chat.getOpened()));
			
			// Each branch overwrites show_traffic, so only the last message decides: a history
			// ending with "[beer]" from the partner gives true, one ending with any local message
			// gives false. "[radar]" and "[police]" are not in this list, so a history ending with
			// them leaves the traffic row hidden.
			if(chat.getMesaj().equalsIgnoreCase("[beer]") && side) {
        		show_traffic = true;
        	} else if(chat.getMesaj().equalsIgnoreCase("[coffee]") && side) {
        		show_traffic = true;
        	} else if(chat.getMesaj().equalsIgnoreCase("[kiss]") && side) {
        		show_traffic = true;
        	} else if(chat.getMesaj().equalsIgnoreCase("[flowers]") && side) {
        		show_traffic = true;
        	} else if(chat.getMesaj().equalsIgnoreCase("[movie]") && side) {
        		show_traffic = true;
        	} else if(chat.getMesaj().equalsIgnoreCase("[friend]") && side) {
        		show_traffic = true;
        	} else if(chat.getMesaj().equalsIgnoreCase("[hello]") && side) {
        		show_traffic = true;
        	} else if(chat.getMesaj().equalsIgnoreCase("[party]") && side) {
        		show_traffic = true;
        	} else {
        		show_traffic = false;
        	}
		}
		
		
		if(show_traffic) {
			// Also hides the emoticon rows, so only the traffic row is open.
			ShowTrafficButtons();
		} 

		listView.setAdapter(chatArrayAdapter);

		chatText = (EditText) rootView.findViewById(R.id.chatText);
		chatText.setOnKeyListener(new OnKeyListener() {
			// Daca apasa pe butonul Enter, trimite mesajul.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter is handled; key-up and other keys return false so the
				// EditText still processes them.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// With empty text Enter returns false and the EditText handles the key itself;
					// with text the key is consumed whether the message is sent or the dialog
					// shown.
					if(chatText.getText().toString().length() > 0) {
						if(CanSend()) {
							return sendChatMessage();
						} else {
							ShowErrorDialog();
						}
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
		});

		
		imageViewShowSmile.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View arg0) {
				// The flag is flipped after the rows change, so the next tap does the opposite
				// action.
				if(icon_visible) {
					HideIcons();
					icon_visible = false;
				} else {
					ShowIcons();
					icon_visible = true;
				}
			}
			
		});
		
		buttonSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An empty text box makes the send button do nothing.
				if(chatText.getText().toString().length() > 0) {
					if(CanSend()) {
	        			sendChatMessage();
					} else {
						ShowErrorDialog();
					}
				} 
			}
		});
		
		// ALWAYS_SCROLL together with the observer below keeps the newest row in view as rows are
		// added.
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setAdapter(chatArrayAdapter);
		listView.setSelection(chatArrayAdapter.getCount() - 1);
		
		// Fires after every notifyDataSetChanged, such as in RefreshMessages and GetResponse, so
		// status updates also jump the list to its last row.
		chatArrayAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                listView.setSelection(chatArrayAdapter.getCount() - 1);
            }
        });
		
		// Each icon below sends its fixed bracket token as an ordinary outgoing message through
		// SendMessageToServer, then closes every icon row.
		ImageView imageView2 = (ImageView) rootView.findViewById(R.id.imageView2);
		imageView2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[kiss]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});
		
		ImageView imageView3 = (ImageView) rootView.findViewById(R.id.imageView3);
		imageView3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[coffee]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});
		
		ImageView imageView4 = (ImageView) rootView.findViewById(R.id.imageView4);
		imageView4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[beer]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});

		ImageView imageView5 = (ImageView) rootView.findViewById(R.id.imageView5);
		imageView5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[flowers]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});

		ImageView imageView6 = (ImageView) rootView.findViewById(R.id.imageView6);
		imageView6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[movie]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});

		ImageView imageView7 = (ImageView) rootView.findViewById(R.id.imageView7);
		imageView7.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[friend]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});

		ImageView imageView8 = (ImageView) rootView.findViewById(R.id.imageView8);
		imageView8.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[hello]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});

		ImageView imageViewParty = (ImageView) rootView.findViewById(R.id.imageViewParty);
		imageViewParty.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[party]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});

		// The three imageViewTraffic views send the same tokens as the traffic_green,
		// traffic_yellow and traffic_red views further down.
		ImageView imageViewTrafficGreen = (ImageView) rootView.findViewById(R.id.imageViewTrafficGreen);
		imageViewTrafficGreen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[traffic_green]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});

		ImageView imageViewTrafficYellow = (ImageView) rootView.findViewById(R.id.imageViewTrafficYellow);
		imageViewTrafficYellow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[traffic_yellow]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});

		ImageView imageViewTrafficRed = (ImageView) rootView.findViewById(R.id.imageViewTrafficRed);
		imageViewTrafficRed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[traffic_red]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});
		
		ImageView imageViewRadar = (ImageView) rootView.findViewById(R.id.imageViewRadar);
		imageViewRadar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[radar]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});
		
		ImageView traffic_green = (ImageView) rootView.findViewById(R.id.traffic_green);
		traffic_green.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[traffic_green]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});
		
		ImageView traffic_yellow = (ImageView) rootView.findViewById(R.id.traffic_yellow);
		traffic_yellow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[traffic_yellow]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});
		
		ImageView traffic_red = (ImageView) rootView.findViewById(R.id.traffic_red);
		traffic_red.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMessageToServer("[traffic_red]");
		  		HideIcons();
		  		icon_visible = false;
			}

		});
		
		// The picture button opens ChoosePicture tagged "w" with the partner id set on it, after
		// the same CanSend check as text.
		ImageView imageView1 = (ImageView) rootView.findViewById(R.id.imageView1);
		imageView1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(CanSend()) {
					ShowChoosePicture();
				} else {
					ShowErrorDialog();
				}
			}

		});
		
		return rootView;
	}

	
	/**
	 * Every send gate in this class goes through here; it returns true, so the send branch is the
	 * one taken.
	 */
	private boolean CanSend() {
		return true;
	}
	
	/**
	 * Three buttons: pay starts a purchase of SKU_CHAT for this partner, upgrade starts one of
	 * SKU_VIP, and cancel only closes the dialog.
	 */
	public void ShowErrorDialog() {
	   	 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	     builder.setMessage(R.string.upgrade_or_pay).setTitle(R.string.oops);
	     builder.setIcon(R.drawable.ic_launcher);
	     builder.setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int id) {
	    		 dialog.dismiss();
	    		 ((Main)getActivity()).LaunchPurchaseFlowFromChatForAChat(SKU_CHAT, Chat.this.id);
	    	 }
	     });
	     
	     builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int id) {
		    	dialog.dismiss();
		     }
		  });
	    
	      builder.setNeutralButton(R.string.upgrade, new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int id) {
	    		 dialog.dismiss();
	    		 ((Main)getActivity()).LaunchPurchaseFlowFromChat(SKU_VIP, Chat.this.id);
	    	 }
	      });
	      
	     Dialog dialog = builder.create();
	     dialog.show();
	}
	
	/**
	 * The account type is written locally first and the user reread, so the account_type parameter
	 * comes from the updated row.
	 */
	public void SubmitSubscription() {
		datasourceUser.updateAccountType(user.getId(), "vip");
		user = datasourceUser.getUser();

		WSChat webServiceTask = new WSChat();                
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		nameValuePairs.add(new BasicNameValuePair("action", "update_subscription"));
		nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("account_type", user.getAccountType()));

		webServiceTask.upgrade = true;
		webServiceTask.execute(getActivity().getResources().getString(R.string.url), this, nameValuePairs);
	}
	
	/**
	 * The free-chat pair is stored locally before the request is made, whatever the server
	 * answers; del is sent only when the argument equals "1" in any case.
	 */
	public void SubmitChatBuying(String del) {
		freechatsds.open();
		freechatsds.addFreeChat(user.getUserId(), id);
		freechatsds.close();
		
		WSChat webServiceTask = new WSChat();                
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		nameValuePairs.add(new BasicNameValuePair("action", "add_free_chat"));
		nameValuePairs.add(new BasicNameValuePair("user1", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("user2", id));
		if(del.equalsIgnoreCase("1")) {
			nameValuePairs.add(new BasicNameValuePair("del", "1"));
		}

		webServiceTask.add_free_chat = true;
		webServiceTask.execute(getActivity().getResources().getString(R.string.url), this, nameValuePairs);
		
	}
	
	
	
	/**
	 * Only logs the reply.
	 */
	public void DoNothing(String result) {
		Log.d("WeLoveTrafficNothing", "Raspuns: " + result);
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  // Runs on every resume, so the partner's profile is requested again each time the screen
	  // returns; user must already be loaded by onCreateView.
	  GetUserInfo(id);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
		
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			
		}
	}
	
	
	/**
	 * Both fields are assigned in onCreateView, before any method that reads them runs.
	 */
	User user;
    FreeChatsDataSource freechatsds;
    
    
    /**
     * The id parameter hides the field; onResume passes the field's value.
     */
    private void GetUserInfo(String id) {
    	
    	WSChat webServiceTask = new WSChat();                
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

        nameValuePairs.add(new BasicNameValuePair("action", "get_user_info_2"));
        nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
        nameValuePairs.add(new BasicNameValuePair("id", id));
        
        webServiceTask.get_user_info = true;
        webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
    }
    
    
	/**
	 * Fields are assigned in order, so a missing key throws partway and the fields already set
	 * keep their new values while the rest keep the argument values. Picture names here get the
	 * url_pictures prefix, unlike the arguments, which are used as passed.
	 */
	public void FillUserInfo(String response) {
		Log.d("WeLoveTrafficLog", "User: " + response);
		try {
			JSONObject jObj = new JSONObject(response);
			Log.d("WeLoveTrafficLog", "Am intrat.");
			// Datele userului
			
			picture = getActivity().getResources().getString(R.string.url_pictures) + jObj.getString("picture");
			picture2 = getActivity().getResources().getString(R.string.url_pictures) + jObj.getString("picture2");
			picture3 = getActivity().getResources().getString(R.string.url_pictures) + jObj.getString("picture3");
			picture_avatar = picture;
			license_number = jObj.getString("license_number");
			gender = jObj.getString("gender");
			age = jObj.getString("age");
			car = jObj.getString("car");
			display_name = jObj.getString("display_name");
			country = jObj.getString("country");
			
			// The friend check chooses the first argument of ShowLikeButtons; the partner id is
			// passed twice and all other values come from the fields just set.
			if(friendsDatasource.IsMyFriend(id)) {
				Log.d("WeLoveTrafficLog", "Am intrat like.");
				((Main)getActivity()).ShowLikeButtons(true, id, id, picture, gender, display_name, license_number, country, age, car);
			} else {
				Log.d("WeLoveTrafficLog", "Am intrat not like.");
				((Main)getActivity()).ShowLikeButtons(false, id, id, picture, gender, display_name, license_number, country, age, car);
			}
			
			// free_chats is a string that itself holds a JSON array of objects with user1 and
			// user2; only pairs not already stored are added, so repeated replies add no
			// duplicates.
			String free_chats = jObj.getString("free_chats");
			freechatsds.open();
    		
	        try  
	        {
	        	// A malformed array ends the merge early, but the pairs already added stay and
	        	// freechatsds is still closed below.
	        	JSONArray jArray = new JSONArray(free_chats);
	        	for (int i = 0; i < jArray.length(); i++)
		        {
	        		JSONObject json_data = jArray.getJSONObject(i);
	        		if(!freechatsds.HasChat(json_data.getString("user1"), json_data.getString("user2"))) {
	        			freechatsds.addFreeChat(json_data.getString("user1"), json_data.getString("user2"));
	        		}
		        }
	        }   
	        catch (JSONException e)  
	        {   
	        }  
	        freechatsds.close();
		} catch (JSONException e) {
			 Log.d("Error: ", e.getMessage());
		}
		
	}
	
	/**
	 * Hides the like buttons on Main that FillUserInfo showed.
	 */
	@Override
	public void onDestroy() {
	  super.onDestroy();
	  ((Main)getActivity()).HideLikeButtons();
	}
	
	/**
	 * Hands the current profile fields, including those refreshed by FillUserInfo, to Main.
	 */
	public void ShowUserInfo() {
		((Main)getActivity()).ShowInfo(id, picture, picture2, picture3, license_number, gender, age, car, display_name, country);
	}
	
	/**
	 * Hides all three icon rows, the traffic row included.
	 */
	public void HideIcons() {
		LinearLayout BottomIcons = (LinearLayout) rootView.findViewById(R.id.BottomIcons);
		LinearLayout BottomIcons2 = (LinearLayout) rootView.findViewById(R.id.BottomIcons2);
		LinearLayout BottomIcons3 = (LinearLayout) rootView.findViewById(R.id.BottomIcons3);
  		
		BottomIcons.setVisibility(View.GONE);
		BottomIcons2.setVisibility(View.GONE);
		BottomIcons3.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the traffic row first so the emoticon rows and the traffic row are never open
	 * together.
	 */
	public void ShowIcons() {
		HideTrafficButtons();
		LinearLayout BottomIcons = (LinearLayout) rootView.findViewById(R.id.BottomIcons);
		LinearLayout BottomIcons2 = (LinearLayout) rootView.findViewById(R.id.BottomIcons2);
  		
		BottomIcons.setVisibility(View.VISIBLE);
		BottomIcons2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The reverse of ShowIcons: emoticon rows closed, traffic row open.
	 */
	public void ShowTrafficButtons() {
		HideIcons();
		LinearLayout BottomIcons3 = (LinearLayout) rootView.findViewById(R.id.BottomIcons3);
		BottomIcons3.setVisibility(View.VISIBLE);
	}
	
	public void HideTrafficButtons() {
		LinearLayout BottomIcons3 = (LinearLayout) rootView.findViewById(R.id.BottomIcons3);
		BottomIcons3.setVisibility(View.GONE);
	}
	
	private void ShowChoosePicture() {
		ChoosePicture choosePicture = new ChoosePicture();
		choosePicture.id = id;
		choosePicture.show(getActivity().getSupportFragmentManager(), "w");
	}
	
	
	/**
	 * Compares each row id as a string with id_chat, ignoring case, and marks every match opened
	 * "1"; incoming rows, which carry id 0, only match "0".
	 */
	public void RefreshMessages(String id_chat) {
		Log.d("WeLoveTrafficPingPong", "Am facut refresh.");
		int i = 0;
		for(i=0; i < chatArrayAdapter.getCount(); i++) {
			ChatMessage ch = chatArrayAdapter.getItem(i);
			Log.d("WeLoveTrafficPingPong", "Toate mesajele: " + ch.id);
			if(String.valueOf(ch.id).equalsIgnoreCase(id_chat)) {
				ch.opened = "1";
			}
		}
		chatArrayAdapter.notifyDataSetChanged();
	}
	
	public void AddMessage(String id_user, String message, String picture, String photo, String date_sent) {	
		freechatsds.open();
		// "[photo]" records the pair (id_user, local user id) as a free chat and hands the
		// download to DownloadImageTask with all message fields; no row is added to the list here.
		if(message.equalsIgnoreCase("[photo]")) {
			if(!freechatsds.HasChat(id_user, user.getUserId())) {
				freechatsds.addFreeChat(id_user, user.getUserId());
			}
			DownloadImageTask d = new DownloadImageTask();
			d.url_photo = photo;
			d.id_user = id_user;
			d.message = message;
			d.picture = picture;
			d.date_sent = date_sent;
			d.execute(this, photo);
		} else if(message.equalsIgnoreCase("[hello]")) {
			ShowTrafficButtons();
			
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
		} else if(message.equalsIgnoreCase("[friend]")) {
			ShowTrafficButtons();
			
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
		} else if(message.equalsIgnoreCase("[movie]")) {
			ShowTrafficButtons();
			
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
		} else if(message.equalsIgnoreCase("[flowers]")) {
			ShowTrafficButtons();
			
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
		} else if(message.equalsIgnoreCase("[beer]")) {
			ShowTrafficButtons();
			
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
		} else if(message.equalsIgnoreCase("[coffee]")) {
			ShowTrafficButtons();
			
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
		} else if(message.equalsIgnoreCase("[kiss]")) {
			ShowTrafficButtons();
			
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
		} else if(message.equalsIgnoreCase("[radar]")) {
			ShowTrafficButtons();
			
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
		} else if(message.equalsIgnoreCase("[party]")) {
			ShowTrafficButtons();
			
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
		} else if(message.equalsIgnoreCase("[police]")) {
			ShowTrafficButtons();
			
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
		} else {
			// Plain text is stored and shown like a token, and also records the pair (id_user,
			// local user id) as a free chat if missing.
			datasource.addChat(id_user, message, "not_me", photo, "", date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
			chatArrayAdapter.add(new ChatMessage(0, true, message, picture, photo, "", date_sent, "1", "1"));
			if(!freechatsds.HasChat(id_user, user.getUserId())) {
				freechatsds.addFreeChat(id_user, user.getUserId());
			}
			
		}
		freechatsds.close();
	}
	
	/**
	 * Stores and shows an incoming picture; file fills both the picture and the downloaded
	 * position of the row, and the row carries id 0.
	 */
	public void AddPictureToChat(String file, String id_user, String message, String picture, String date_sent) {
		datasource.addChat(id_user, message, "not_me", picture, file, date_sent, license_number, display_name, picture_avatar, country, gender, car, age);
		chatArrayAdapter.add(new ChatMessage(0, true, message, picture, file, file, date_sent, "1", "1"));
	}
	
	/**
	 * The row is stored first so its database id can be shown with sent "0" and sent as id_chat,
	 * which lets the reply find it. The text is read from chatText three times and only cleared at
	 * the end, so clearing earlier would store and send an empty message.
	 */
	private boolean sendChatMessage() {
		// Dates use "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	String data = sdf.format(new Date());
		last_chat = datasource.addChat(id, chatText.getText().toString(), "me", "", "", data, license_number, display_name, picture_avatar, country, gender, car, age);
		datasource.updateCitit(id);
		chatArrayAdapter.add(new ChatMessage(last_chat.getId(), false, chatText.getText().toString(), getResources().getString(R.string.url_pictures) + user.getPicture(), "", "", data, "0", "0"));
		
		Log.d("WeLoveTrafficPingPong", "Am trimis mesajul cu id: " + String.valueOf(last_chat.getId()));

		WSChat webServiceTask = new WSChat();                
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		nameValuePairs.add(new BasicNameValuePair("action", "send_message"));
		nameValuePairs.add(new BasicNameValuePair("device_id", ((Main)getActivity()).getRegistrationId(getActivity())));
		nameValuePairs.add(new BasicNameValuePair("to", id));
		nameValuePairs.add(new BasicNameValuePair("os", "android"));
		nameValuePairs.add(new BasicNameValuePair("id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("message", chatText.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("id_chat", String.valueOf(last_chat.getId())));

		// id_chat is set on the task as well as sent as a parameter.
		webServiceTask.id_chat = last_chat.getId();
		webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
		
		chatText.setText("");
		return true;
	}
	
	
	/**
	 * Same store, show and post sequence as sendChatMessage, with the text from the argument and
	 * chatText left untouched.
	 */
	private void SendMessageToServer(String message) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	String data = sdf.format(new Date());
		last_chat = datasource.addChat(id, message, "me", "", "", data, license_number, display_name, picture_avatar, country, gender, car, age);
		datasource.updateCitit(id);
		chatArrayAdapter.add(new ChatMessage(last_chat.getId(), false, message, getResources().getString(R.string.url_pictures) + user.getPicture(), "", "", data, "0", "0"));

		WSChat webServiceTask = new WSChat();                
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		nameValuePairs.add(new BasicNameValuePair("action", "send_message"));
		nameValuePairs.add(new BasicNameValuePair("device_id", ((Main)getActivity()).getRegistrationId(getActivity())));
		nameValuePairs.add(new BasicNameValuePair("to", id));
		nameValuePairs.add(new BasicNameValuePair("os", "android"));
		nameValuePairs.add(new BasicNameValuePair("id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("message", message));
		nameValuePairs.add(new BasicNameValuePair("id_chat", String.valueOf(last_chat.getId())));

		webServiceTask.id_chat = last_chat.getId();
		webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
	}
	
	/**
	 * The answer to the send of message id_chat: other messages may have been sent or received
	 * since, so the row is found by its id.
	 */
	public void GetResponse(String result, long id_chat) {
		// If several rows share id_chat, the last one found is updated.
		ChatMessage chat = null;
		for(int i = 0; i < chatArrayAdapter.getCount(); i++) {
			if(chatArrayAdapter.getItem(i).id == id_chat) {
				chat = chatArrayAdapter.getItem(i);
			}
		}
		// A null result marks the row not sent both in the database and on screen; any other
		// result marks it sent.
		if(result == null) {
			Log.d("WeLoveTrafficLog", "Nu am trimis mesajul");
			datasource.updateNotSent(id_chat);
			chat.sent = "0";
			chatArrayAdapter.notifyDataSetChanged();
		} else {
			Log.d("WeLoveTrafficLog", "Am trimis: " + result);
			datasource.updateSent(id_chat);
			chat.sent = "1";
			chatArrayAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * The camera is launched only when some activity can handle the intent and the output file was
	 * created; otherwise the call does nothing.
	 */
	public void onTakePhotoClickChat() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
	        // Create the File where the photo should go
	        File photoFile = null;
	        try {
	            photoFile = createImageFile();
	        } catch (IOException ex) {
	            // Error occurred while creating the File
	        	
	        }
	        // Continue only if the File was successfully created
	        if (photoFile != null) {
	            // The camera writes straight into the file createImageFile made, so on RESULT_OK
	            // sendPic can read mCurrentPhotoPath without a confirmation dialog.
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
	            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	        }
	    }
	}
	
	/**
	 * Opens a fixed video address with ACTION_VIEW.
	 */
	public void StartYoutube() {
		startActivity(new Intent(Intent.ACTION_VIEW, 
				   Uri.parse("http://www.youtube.com/watch?v=MCV0atwAfpo")));
	}
	
    FullImage image;
    /**
     * Puts a non-cancelable FullImage in place of the activity content, on the back stack so Back
     * returns to the chat.
     */
    public void ShowFullimage(String img) {
    	image = new FullImage();
		image.setCancelable(false);
	 	Bundle args = new Bundle();
	 	args.putString("picture", img);
	 	image.setArguments(args);
	 	
	 	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction(); 
	 	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        
	    transaction.replace(android.R.id.content, image).addToBackStack("tag").commit();
    }
    
	
	public void onChooseFromGalleryClickChat() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*")
        	.setAction(Intent.ACTION_GET_CONTENT)
        	.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	}
	
	
	
	private File createImageFile() throws IOException {
		Log.d("WeLoveTrafficPoza", "Scriem pe disk fisierul.");
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES);
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );
	 
	    // Both fields are set before the camera starts so the later result can find the file.
	    PictureFile = image;
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
    /**
     * Kept between uploads; a switch value with no matching case leaves the previous rotation in
     * place.
     */
    private int rotation = 0;
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		if (requestCode == REQUEST_IMAGE_CAPTURE && Activity.RESULT_OK == resultCode) {
    		  this.sendPic();
    		  return;
    		}
    		
    		if(requestCode == SELECT_PHOTO && Activity.RESULT_OK == resultCode) {
                // Below API 19 the picked item is resolved to an existing file path through
                // MediaStore; from 19 on it is decoded and rewritten to a cache file so sendPic
                // always gets a file path.
                Uri selectedImage = data.getData();
                if(Build.VERSION.SDK_INT < 19) {
                	Log.d("WeLoveTrafficPoza", "Preluam calea fisierului deja existent.");
                	mCurrentPhotoPath = getPath(selectedImage);
                } else {
                	Log.d("WeLoveTrafficPoza", "Scriem fisierul.");
                    
                	try {
                	    ParcelFileDescriptor parcelFileDescriptor =
                	            getActivity().getContentResolver().openFileDescriptor(selectedImage, "r");
                	    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                	    Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                	    parcelFileDescriptor.close();
                	    // Not a picture: there is nothing to confirm or send.
                	    if (image == null) {
                	    	// Returning here skips the confirmation dialog entirely.
                	    	return;
                	    }
                	    
                	    // Create an image file name
                	    String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                	    String imageFileName = "JPEG_" + timeStamp + "_";
                	    
                	    // The cache file has no extension; a second pick in the same second reuses
                	    // the name and FileOutputStream overwrites it.
                	    File f = new File(getActivity().getCacheDir(), imageFileName);
                	    f.createNewFile();
                	    mCurrentPhotoPath = f.getAbsolutePath();
                		ByteArrayOutputStream bos = new ByteArrayOutputStream();
                		image.compress(CompressFormat.JPEG, 90, bos);
                		byte[] bitmapdata = bos.toByteArray();
                	   
                	   //write the bytes in file
                		FileOutputStream fos = new FileOutputStream(f);
                		fos.write(bitmapdata);

                		fos.flush();
                		fos.close();
                	} catch (FileNotFoundException e) {
                	    // On an I/O failure the stack trace is printed and the dialog still opens
                	    // with whatever path mCurrentPhotoPath holds.
                	    e.printStackTrace();
                	} catch (IOException e) {
                	    e.printStackTrace();
                	}
                }
                
                Log.d("WeLoveTrafficLog", "Poza selectata este: " + selectedImage.toString());
                
            	// Full-screen confirmation: Ok uploads, Retry dismisses and reopens the picker,
            	// Close only dismisses, leaving mCurrentPhotoPath set.
            	final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black);
	            
            	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
            	dialog.setContentView(R.layout.dialog_confirm_picture);
	            
            	ImageView avatar = (ImageView) dialog.findViewById(R.id.avatar);
            	
            	Picasso.with(getActivity()).load(new File(mCurrentPhotoPath)).into(avatar);
	            
	            Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
	            Button buttonRetry = (Button) dialog.findViewById(R.id.buttonRetry);
	            Button buttonClose = (Button) dialog.findViewById(R.id.buttonClose);
	            
	            buttonOk.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						sendPic();
					}
	            });
	            
	            buttonRetry.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						onChooseFromGalleryClickChat();
					}
	            });
	            
	            buttonClose.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
	            });
            
            	dialog.show();
                
            }
    		
    }
    
    /**
     * A null uri gives null; when the query returns no cursor the uri's own path is used instead.
     */
    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        if(uri != null) {
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else {
            return uri.getPath();
        }
        } else {
        	return null;
        }
    }
    
    ProgressDialog barProgressDialog;
    
    private void sendPic() {
    	
    	// The dialog is built on every call but shown only from onStart, once the request begins.
    	barProgressDialog = new ProgressDialog(getActivity());
        
    	barProgressDialog.setTitle("Uploading Image ...");
    	barProgressDialog.setMessage("Upload in progress ...");
    	barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	barProgressDialog.setProgress(0);
    	barProgressDialog.setMax(100);
        
        // With no path nothing is stored or sent.
        if(mCurrentPhotoPath != null) {
            ExifInterface exif;
    		try {
    			exif = new ExifInterface(mCurrentPhotoPath);
    			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
    		    
    		    // The sent rotation swaps the 90 and 270 cases: ORIENTATION_ROTATE_90 sends 270,
    		    // ORIENTATION_ROTATE_270 sends 90, ORIENTATION_ROTATE_180 sends 180.
    		    switch (orientation) {
    		        case ExifInterface.ORIENTATION_NORMAL:
    		            rotation = 0;
    		        break;
    		        case ExifInterface.ORIENTATION_ROTATE_180:
    		        	rotation = 180;
    		        break;
    		        case ExifInterface.ORIENTATION_ROTATE_90:
    		        	rotation = 270;
    		        break;
    		        case ExifInterface.ORIENTATION_ROTATE_270:
    		        	rotation = 90;
    		        break;
    		        default:
    		        break;
    		    }
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
        	
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	String data = sdf.format(new Date());
	    	
        	String file_str = "x";
        	
        	// The row is stored with file_str in the picture position and the local path
        	// alongside; GetResponseFromSendFile later overwrites the picture with the server
        	// address.
        	last_chat = datasource.addChat(id, "[photo]", "me", file_str, mCurrentPhotoPath , data, license_number, display_name, picture_avatar, country, gender, car, age);
        	// Uses the destination id from the stored row rather than the id field.
        	datasource.updateCitit(last_chat.getIdDestinatar());
        	
        	AsyncHttpClient client = new AsyncHttpClient();
    		
    		RequestParams params = new RequestParams();
    		
    		params.put("action", "send_message");
    		params.put("device_id", ((Main)getActivity()).getRegistrationId(getActivity()));
    		params.put("to", id);
    		params.put("os", "android");
    		params.put("id", user.getUserId());
    		params.put("message", "[photo]");
    		params.put("picture", "send_message");
    		params.put("id_chat", String.valueOf(last_chat.getId()));
    		
    		File file;
    		try {
    			// new File never throws; params.put with a missing file throws
    			// FileNotFoundException, which is swallowed, and the request is still posted with
    			// rotation but without the file.
    			file = new File(mCurrentPhotoPath);
    			
    			params.put("rotation", String.valueOf(rotation));
    			params.put("picture", file);
    		} catch (FileNotFoundException e1) {
    		}

    		
    		// Unlike text, the photo row is added to the list only when the server answers:
    		// onSuccess through GetResponseFromSendFile, onFailure directly with sent "0".
    		client.post(getResources().getString(R.string.url), params, new AsyncHttpResponseHandler() {
                
    			@Override
                public void onStart() {
                    barProgressDialog.show();
                }

    			@Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    
                    Log.d("ShowFullimage", "Raspuns: " + new String(response));
                    
                    if (barProgressDialog.isShowing()) {
                    	barProgressDialog.dismiss();
                    }
                    GetResponseFromSendFile(new String(response));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                	if (barProgressDialog.isShowing()) {
                		barProgressDialog.dismiss();
                	}
                	datasource.updateNotSent(last_chat.getId());
                	chatArrayAdapter.add(new ChatMessage(last_chat.getId(), false, "[photo]", getResources().getString(R.string.url_pictures) + user.getPicture(), "", mCurrentPhotoPath, data, "0", "0"));
                }

                @Override
                public void onRetry(int retryNo) {
                	
                }

                @Override
                public void onProgress(int position, int length) {
                    // Progress is position * 100 / length, e.g. 512 bytes of 2048 gives 25.
                    Log.d("WeLoveTrafficLog","pos: " + String.valueOf(position) + " len: " + String.valueOf(length) + " progress:" + String.valueOf((position*100)/length) + " progress bar: " + barProgressDialog.getProgress());
                    
                    if(barProgressDialog.getProgress() <= barProgressDialog.getMax()) {
                    	barProgressDialog.setProgress((position *100)/length);
                    } else {
                    	if (barProgressDialog.isShowing()) {
                        	barProgressDialog.dismiss();
                        }
                    }                
                }

            });
        }
    }
    
    /**
     * The reply nests JSON inside strings: the "data" value is parsed again, and its "upload_data"
     * value once more, to reach file_name. A parse failure leaves file empty, yet the row is still
     * updated and shown.
     */
    public void GetResponseFromSendFile(String response) {
    	String file = "";
    	try {
            
    		JSONObject jObj = new JSONObject(response);
            String data = jObj.getString("data");
            
            
            JSONObject jObj_upload = new JSONObject(data);
            
            JSONObject jObj_upload1 = new JSONObject(jObj_upload.getString("upload_data"));
            
            file = getResources().getString(R.string.url_pictures) + jObj_upload1.getString("file_name");
            
    	} catch(JSONException e) {
    		Log.d("Error: ", e.getMessage());
    	}
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	String data = sdf.format(new Date());
    	datasource.updatePicture(last_chat.getId(), file);
    	
		chatArrayAdapter.add(new ChatMessage(0, false, "[photo]", getResources().getString(R.string.url_pictures) + user.getPicture(), file, mCurrentPhotoPath, data, "1", "0"));
		// The row is added with id 0 and then given the stored row's id, so later read marks for
		// it can match.
		ChatMessage chat = chatArrayAdapter.getItem(chatArrayAdapter.getCount()-1);
		chat.id = last_chat.getId();
		chatArrayAdapter.notifyDataSetChanged();
    }
	
}
