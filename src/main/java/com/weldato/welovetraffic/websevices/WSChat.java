package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.Chat;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * params must be {url String, Chat, List<NameValuePair>}. Any other order or type fails the casts
 * with ClassCastException on the background thread.
 */
public class WSChat extends AsyncTask<Object, Boolean, String> {

    public Boolean get_user_info = false;
    public Boolean upgrade = false;
    public Boolean add_free_chat = false;
    /** The chat row that a send_message request carries, handed back with its answer. */
    public long id_chat;
    Chat callerActivity;

    @Override
    protected String doInBackground(Object... params) {

        String webServiceUrl = (String) params[0];
        callerActivity = (Chat) params[1];
        List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[2];

        BasicWebService webService = new BasicWebService(webServiceUrl);
        webService.nameValuePairs = nameValuePairs;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            // Flags are tested in this order and the first true one wins. With none set,
            // GetResponse receives the result, which may be null, and id_chat.
            if (get_user_info) {
                callerActivity.FillUserInfo(result);
            } else if (upgrade) {
                callerActivity.DoNothing(result);
            } else if (add_free_chat) {
                callerActivity.DoNothing(result);
            }else {
                callerActivity.GetResponse(result, id_chat);
            }
        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
