/*
 * Handles Google Cloud Messaging push intents on the IntentService worker thread and turns them
 * into chat updates. A "[like]" text is first replaced by a localized string. An "[opened]"
 * receipt marks the chat as opened in ChatHistoryDataSource and is forwarded to a bound client
 * when the app is in front. Any other message is acknowledged to the server through
 * SendBackToServer. It is then either handed to the bound client through outMessenger or, in the
 * background, saved to shared preferences and shown as a notification that opens Intro.
 * ShowNotification then stores the message in chat history, or for "[photo]" starts a
 * DownloadImageTaskService.
 */
package com.weldato.welovetraffic;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weldato.welovetraffic.database.ChatHistoryDataSource;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.websevices.WSGcm;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public  class GcmIntentService extends IntentService {
    /**
     * Every notification is posted with this same id, so a new message replaces the previous
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    public String TAG = "WeLoveTrafficLog";
    /**
     * Set only in onBind. The foreground paths send through it inside try blocks that ignore any
     * exception.
     */
    private Messenger outMessenger;
    
    
    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	// outMessenger is only set when a client binds with a "messenger" extra. Until then a chat
    	// message takes the background way below, and an [opened] receipt is only stored.
    	Bundle b = intent.getExtras();
    	if(b!=null){
    		outMessenger = (Messenger)b.get("messenger");
    	}
    	// The returned binder lets the bound client send messages to IncomingHandler.
    	return inMessenger.getBinder();
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    }
    
    
    @Override
    public void onStart(Intent intent, int startid) {
    	super.onStart(intent, startid);
	}
    
    final Messenger inMessenger = new Messenger(new IncomingHandler());
    class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	    	Bundle bundle = msg.getData();	    	
	    }
	    
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	   
		String messageType = gcm.getMessageType(intent);
		// Every message branch below reads the "message" extra; other push types may have none.
		Log.d("WLT", "Message:"+extras.getString("message"));
		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			// The rewrite happens before any branch, so later checks and the notification text see
			// the localized string rather than "[like]".
			if("[like]".equalsIgnoreCase(extras.getString("message"))){
				extras.putString("message", getResources().getString(R.string.added_to_friends));
			}
		
			// Only ordinary data messages are handled; other GCM message types do no work and go
			// straight to completeWakefulIntent.
			if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) ) {
				if(extras.getString("message").equalsIgnoreCase("[opened]")){
					
					ChatHistoryDataSource datasourceChat = new ChatHistoryDataSource(this);
					datasourceChat.open();
					// Marks the chat row named by the id_chat extra as opened; this database
					// update happens whether or not the app is in the foreground.
					datasourceChat.updateOpened(extras.getString("id_chat"));
					datasourceChat.close();

					if(isAppForground()){
						try{
							Message backMsg = Message.obtain();
							Bundle bundle = new Bundle();
							bundle.putString("id_user", extras.getString("id_user"));
							bundle.putString("id_chat", extras.getString("id_chat"));
							backMsg.setData(bundle);
							outMessenger.send(backMsg);	
						}catch(Exception e){
							
						}
					}
				}else{
					//Chat message
					SendBackToServer(extras);
					// An "[unlike]" push does nothing beyond the receipt: no message to the
					// client, no saved profile and no notification.
					if(extras.getString("message").equalsIgnoreCase("[unlike]")){
						
					}else{
				            
				            // In the foreground the message goes to the bound client. In the
				            // background, or with no client bound, the sender's profile is saved to
				            // preferences, where Intro reads it back when the notification is opened.
				            if(isAppForground() && outMessenger != null){
				            	
				            	//App este deschisa
				            	try{
					                Message backMsg = Message.obtain();
					                Bundle bundle = new Bundle();
					                bundle.putString("id_user", extras.getString("id_user"));
					                bundle.putString("message", extras.getString("message"));
					                bundle.putString("photo", extras.getString("photo"));
					                bundle.putString("display_name", extras.getString("display_name"));
					                bundle.putString("age", extras.getString("age"));
					                bundle.putString("car", extras.getString("car"));
					                bundle.putString("license_number", extras.getString("license_number"));
					                bundle.putString("gender", extras.getString("gender"));
					                bundle.putString("country", extras.getString("country"));
					                // Picture fields arrive as names and become full addresses by
					                // prefixing the url_pictures string. The same rule is used for
					                // the saved preferences and for chat history.
					                bundle.putString("picture", getResources().getString(R.string.url_pictures)+extras.getString("picture"));
					                bundle.putString("picture2", getResources().getString(R.string.url_pictures)+extras.getString("picture2"));
					                bundle.putString("picture3", getResources().getString(R.string.url_pictures)+extras.getString("picture3"));
					                // The push carries the time under "data_sent", and it is
					                // passed on to the client as "date_sent".
					                bundle.putString("date_sent", extras.getString("data_sent"));
					                backMsg.setData(bundle);
					                outMessenger.send(backMsg);	
				            	}catch(Exception e){
				            		
				            	}
				            }else{
				            	
				            	// Each SavePref call commits on its own, and each push overwrites
				            	// the previous sender's values, so Intro only sees the latest
				            	// sender.
				            	SavePref("id_user",extras.getString("id_user"));
				            	SavePref("picture", getResources().getString(R.string.url_pictures)+extras.getString("picture"));
			            		SavePref("picture2", getResources().getString(R.string.url_pictures)+extras.getString("picture2"));
			            		SavePref("picture3", getResources().getString(R.string.url_pictures)+extras.getString("picture3"));
			            		SavePref("license_number",extras.getString("license_number"));
			            		SavePref("display_name",extras.getString("display_name"));
			            		SavePref("age",extras.getString("age"));
			            		SavePref("gender",extras.getString("gender"));
			            		SavePref("car",extras.getString("car"));
			            		SavePref("country",extras.getString("country"));

				            	
				            	// The notification is posted after the preferences are saved, so
				            	// tapping it finds this sender's profile.
				            	ShowNotification(extras);	
				            }
					}
				}
				
			}
			
		}
	    // Reached after every branch that does not throw, including empty extras and non-message
	    // types.
	    GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
    /**
     * Picks the text: fixed strings for "[like]", "[unlike]" and "[photo]", otherwise the message
     * itself. The notification reads "display_name: text", so a sender shown as "Driver1" writing
     * "Hi" appears as "Driver1: Hi".
     */
    private void ShowNotification(Bundle extras){
    	String message = "";
    	if(extras.getString("message").equalsIgnoreCase("[like]")){
    		message = getResources().getString(R.string.like_message);
    	}else{
    		if(extras.getString("message").equalsIgnoreCase("[unlike]")){
    			message = getResources().getString(R.string.unlike_message);
    		}else if(extras.getString("message").equalsIgnoreCase("[photo]")){
    			message = getResources().getString(R.string.photo_sent);
    		}else{
    			message = extras.getString("message");
    		}
    	}
    	
    	NotificationCompat.Builder mBuilder =
				 new NotificationCompat.Builder(this)
				 	
				 .setSmallIcon(R.drawable.ic_launcher)
				 .setContentTitle("We.Love.Traffic").setAutoCancel(true)
				 .setContentText(extras.getString("display_name")+": "+message);
		
		Intent resultIntent = new Intent(this, Intro.class);

		// Intro's declared parent activities, if any, are placed beneath it, so Back from the
		// opened screen follows that chain.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		
		stackBuilder.addParentStack(Intro.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across notifications.
		// Intro reads the sender from preferences rather than from this intent, so it carries no
		// extras.
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		 Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		 mBuilder.setSound(alarmSound);
		 // In a vibration pattern the first value is a delay and the rest alternate on and off.
		 // This one waits 1 s, vibrates 1 s, pauses 1 s, vibrates 1 s, then pauses 1 s.
		 long[] pattern = {1000, 1000, 1000, 1000, 1000};
		 mBuilder.setVibrate(pattern);
		 
		 mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		 
		 // Photo messages are handed to DownloadImageTaskService with the photo address and sender
		 // profile. Every other message is written to chat history here with an empty file field.
		 if(extras.getString("message").equalsIgnoreCase("[photo]")){
			DownloadImageTaskService downloadTask = new DownloadImageTaskService();
			downloadTask.url_photo = extras.getString("photo");
			downloadTask.id_user = extras.getString("id_user");
			downloadTask.message = extras.getString("message");
			downloadTask.picture = getResources().getString(R.string.url_pictures)+extras.getString("picture");
			// The avatar is built from the same "picture" field as picture, as it is in the
			// chat-history call below.
			downloadTask.avatar = getResources().getString(R.string.url_pictures)+extras.getString("picture");
			downloadTask.license_number = extras.getString("license_number");
			downloadTask.display_name = extras.getString("display_name");
			downloadTask.country = extras.getString("country");
			downloadTask.age = extras.getString("age");
			downloadTask.gender = extras.getString("gender");
			downloadTask.car = extras.getString("car");
			downloadTask.date_sent = extras.getString("data_sent");
			downloadTask.execute(this, extras.getString("photo"));
		 }else{
			
			ChatHistoryDataSource datasourceChat = new ChatHistoryDataSource(this);
			datasourceChat.open();
			datasourceChat.addChat(extras.getString("id_user"), extras.getString("message"), "not_me", 
    			 getResources().getString(R.string.url_pictures)+extras.getString("picture"), 
    			 "", extras.getString("data_sent"), extras.getString("license_number"), extras.getString("display_name"),
    			 getResources().getString(R.string.url_pictures)+extras.getString("picture"),
    			 extras.getString("country"), extras.getString("gender"), extras.getString("car"), extras.getString("age"));
			datasourceChat.close();
		}
    }
    
    /**
     * True when any running process with this app's uid has foreground importance. Processes of
     * other apps never match.
     */
    private boolean isAppForground(){
	    ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
	    List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
	    
	    for (ActivityManager.RunningAppProcessInfo info : processes) {
	        if (info.uid == getApplicationInfo().uid  && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            return true;
	        }
	    }
	    return false;
    }
    
    /**
     * Stores a received picture message in chat history. It differs from the text path in
     * ShowNotification by passing the picture's file where that path passes an empty string.
     */
    public void AddPictureToChat(String file, String id_user, String message, 
    		String picture, String license_number, String display_name, String avatar,
    		String country, String gender, String car, String age, String date_sent){
    	ChatHistoryDataSource datasourceChat = new ChatHistoryDataSource(this);
    	datasourceChat.open();
    	datasourceChat.addChat(id_user, message, "not_me", picture, 
			 file, date_sent, 
			 license_number, display_name, avatar, country, gender, 
			 car, age);
    	datasourceChat.close();
    }
    
    public void GetResponse(String response){}
    
    /**
     * Writes into the preference file named by preference_file_key, the same file Intro.getValue
     * reads. commit writes synchronously before returning.
     */
    private void SavePref(String key, String value){
  	  SharedPreferences sharedPref = getSharedPreferences(
  		      getString(R.string.preference_file_key), Context.MODE_PRIVATE);
  		    SharedPreferences.Editor editor = sharedPref.edit();
  		    editor.putString(key, value);
  		    editor.commit();
    }
    
    /**
     * Sends a "send_message_read" request with the local user's id and with the sender's device
     * id, OS and chat id taken from the push. The local user is read and its source closed before
     * the request is built. Any exception while building or starting the request is ignored, so a
     * failed receipt never stops the message from being handled.
     */
    private void SendBackToServer(Bundle extras){
    	

	  	
   	 	UserDataSource datasourceUser = new UserDataSource(this);
   	 	datasourceUser.open();
	  		 	
	  	User user = datasourceUser.getUser();
	  	datasourceUser.close();
	  	
	  	try{
		    WSGcm webServiceTask = new WSGcm();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "send_message_read"));
			nameValuePairs.add(new BasicNameValuePair("id_user", user.getUserId()));
			nameValuePairs.add(new BasicNameValuePair("device_id", extras.getString("device_id_from")));
			nameValuePairs.add(new BasicNameValuePair("os", extras.getString("os")));
			nameValuePairs.add(new BasicNameValuePair("id_chat", extras.getString("id_chat")));
			webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
	  	}catch(Exception e){
	  		
	  	}

    }
}
