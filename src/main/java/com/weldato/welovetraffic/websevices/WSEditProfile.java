/*
 * Posts a caller-built multipart entity through MultipartWebService off the UI thread and hands
 * the reply, null on failure, to the EditProfile screen's GetEditProfileResponse.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.EditProfile;

import org.apache.http.entity.mime.MultipartEntity;

public class WSEditProfile extends AsyncTask<Object, Boolean, String> {

    EditProfile callerActivity;

    @Override
    protected String doInBackground(Object... params) {

        // params must be the URL, the EditProfile caller and the MultipartEntity, in that order;
        // other types fail the casts.
        String webServiceUrl = (String) params[0];
        callerActivity = (EditProfile) params[1];
        MultipartEntity entity = (MultipartEntity) params[2];

        MultipartWebService webService = new MultipartWebService(webServiceUrl);
        webService.entity = entity;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            callerActivity.GetEditProfileResponse(result);

        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
