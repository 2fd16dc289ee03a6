/*
 * Uploads chat messages not yet marked as sent. Each start reads the stored user and every unsent
 * chat, posts one send_message request per chat, and marks a chat sent only when its own request
 * succeeds. The chat datasource stays open after onStartCommand returns, because the asynchronous
 * callbacks still write to it.
 */
package com.weldato.welovetraffic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldato.welovetraffic.database.ChatHistory;
import com.weldato.welovetraffic.database.ChatHistoryDataSource;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;

import java.util.List;

import org.apache.http.Header;

public class SchedulerEventService extends Service {
	private static final String APP_TAG = "WeLoveTrafficLogService";

	private ChatHistoryDataSource datasource;
	private UserDataSource datasourceUser;
	User user;
	int SIMPLE_NOTFICATION_ID;
	/**
	 * Overwritten on each loop pass, so after the loop it holds the id of the last unsent chat,
	 * which is the one GetResponse marks.
	 */
	private long Id = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; returning null tells the system that no interface is offered.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		datasource = new ChatHistoryDataSource(this);
		datasource.open();
		
		datasourceUser = new UserDataSource(this);
		datasourceUser.open();
		user = datasourceUser.getUser();
		datasourceUser.close();

		// With an empty list, no requests are sent and the method simply returns.
		List<ChatHistory> allChats = datasource.getAllUnsentChats();
		
		for (ChatHistory chat : allChats) {
			Id = chat.getId();
			// the callback runs later, so keep this chat's id for it
			final long chatId = chat.getId();
			
			// send each unsent message to the server
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			
			params.put("action", "send_message");
			params.put("to", chat.getIdDestinatar());
			params.put("os", "android");
			params.put("id", user.getUserId());
			params.put("message", chat.getMesaj());
			params.put("id_chat", String.valueOf(chat.getId()));

			client.post(getResources().getString(R.string.url), params ,new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					Log.d(APP_TAG, "Incep sa trimit mesaj.");
				}
				
				@Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					Log.d(APP_TAG, "Am trimis mesaj: " + new String(response));
					
					datasource.updateSent(chatId);
			    }

			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			    	// A failed post leaves the chat unsent, so it is picked up again on the next
			    	// start.
			    	Log.d(APP_TAG, "Nu am trimis mesaj");

			    }
			    
			    @Override
				public void onRetry(int retryNo) {
					Log.d(APP_TAG, "Mai incerc.");
				}
			});
		}
	    
		// If the process is killed, the system does not restart the service by itself; only a new
		// start request runs it again.
		return START_NOT_STICKY;
	}
	
	public void GetResponse(String response) {
		if(response==null) {
			Log.d(APP_TAG, "Nu am trimis mesajul");
		} else {
			datasource.updateSent(Id);
			Log.d(APP_TAG, "Am trimis mesajul "+Id);
		}
	}
}
