/*
 * Posts the login form on a background thread through BasicWebService and passes the answer text
 * to the Login activity on the main thread.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.Login;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * params must be {url String, Login, List<NameValuePair>}. GetResponseFromLogin receives null when
 * the request fails or the status is not 200. Its exceptions are logged only.
 */
public class WSLogin extends AsyncTask<Object, Boolean, String> {

    Login callerActivity;

    @Override
    protected String doInBackground(Object... params) {

        String webServiceUrl = (String) params[0];
        // Kept in a field so that onPostExecute, which runs later on the main thread, can reach
        // the activity.
        callerActivity = (Login) params[1];
        List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[2];

        BasicWebService webService = new BasicWebService(webServiceUrl);
        webService.nameValuePairs = nameValuePairs;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            // Any exception thrown from Login's handler is caught and logged here, so it does not
            // propagate out of the task.
            callerActivity.GetResponseFromLogin(result);

        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
