/*
 * Posts a multipart entity for the SplashScreen through MultipartWebService off the UI thread and
 * hands the reply, null on failure, to its GetRegistrationResponse.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.SplashScreen;

import org.apache.http.entity.mime.MultipartEntity;

public class WSSplashScreen extends AsyncTask<Object, Boolean, String> {

    SplashScreen callerActivity;

    @Override
    protected String doInBackground(Object... params) {

        // params must be the URL, the SplashScreen caller and the MultipartEntity, in that order;
        // a wrong type fails its cast.
        String webServiceUrl = (String) params[0];
        callerActivity = (SplashScreen) params[1];
        MultipartEntity entity = (MultipartEntity) params[2];

        MultipartWebService webService = new MultipartWebService(webServiceUrl);
        webService.entity = entity;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            callerActivity.GetRegistrationResponse(result);

        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
