/*
 * Posts form pairs from GcmIntentService through BasicWebService on a background thread, then
 * passes the response body, or null after a failed post, to its GetResponse.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.GcmIntentService;

import java.util.List;

import org.apache.http.NameValuePair;

public class WSGcm extends AsyncTask<Object, Boolean, String> {

    public Boolean get_user_info = false;
    public Boolean upgrade = false;
    public Boolean add_free_chat = false;
    GcmIntentService callerActivity;

    @Override
    protected String doInBackground(Object... params) {

        // params order is the URL, the GcmIntentService and the pair list.
        String webServiceUrl = (String) params[0];
        callerActivity = (GcmIntentService) params[1];
        List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[2];

        BasicWebService webService = new BasicWebService(webServiceUrl);
        webService.nameValuePairs = nameValuePairs;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Every result, null included, goes to GetResponse; an exception thrown there is
            // logged at debug level, not rethrown.
            callerActivity.GetResponse(result);
        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
