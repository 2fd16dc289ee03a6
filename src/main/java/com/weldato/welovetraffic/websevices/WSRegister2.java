/*
 * Posts form pairs for the Register2 screen through BasicWebService in the background and hands
 * the body, or null after a failed request, to its GetResponse on the UI thread.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.Register2;

import java.util.List;

import org.apache.http.NameValuePair;

public class WSRegister2 extends AsyncTask<Object, Boolean, String> {

    Register2 callerActivity;

    @Override
    protected String doInBackground(Object... params) {

        String webServiceUrl = (String) params[0];
        callerActivity = (Register2) params[1];
        List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[2];

        BasicWebService webService = new BasicWebService(webServiceUrl);
        webService.nameValuePairs = nameValuePairs;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            // An exception thrown by GetResponse is caught and logged at debug level, so the task
            // still finishes.
            callerActivity.GetResponse(result);

        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
