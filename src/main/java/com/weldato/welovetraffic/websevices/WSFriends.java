/*
 * Sends form pairs for the Friends screen through BasicWebService off the UI thread; the URL, the
 * Friends caller and the pair list arrive as params 0, 1 and 2.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.Friends;

import java.util.List;

import org.apache.http.NameValuePair;

public class WSFriends extends AsyncTask<Object, Boolean, String> {

    public Boolean get_nearby_people = false;
    Friends callerActivity;

    @Override
    protected String doInBackground(Object... params) {

        String webServiceUrl = (String) params[0];
        callerActivity = (Friends) params[1];
        // Unchecked cast: a list holding other element types fails only later, inside webPost,
        // where the error is logged and null returned.
        List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[2];

        BasicWebService webService = new BasicWebService(webServiceUrl);
        webService.nameValuePairs = nameValuePairs;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            if (get_nearby_people) {
            }


        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
