/*
 * Fetches data for an InfoDialog by posting form pairs through BasicWebService in the background;
 * when get_user_info is set, the body reaches FillUserInfo on the UI thread.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.dialogs.InfoDialog;

import java.util.List;

import org.apache.http.NameValuePair;

public class WSInfoDialog extends AsyncTask<Object, Boolean, String> {

    /**
     * Must be set to true before execute; left false, the result is dropped and no dialog method
     * is called.
     */
    public Boolean get_user_info = false;
    InfoDialog callerActivity;

    @Override
    protected String doInBackground(Object... params) {

        String webServiceUrl = (String) params[0];
        callerActivity = (InfoDialog) params[1];
        List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[2];

        BasicWebService webService = new BasicWebService(webServiceUrl);
        webService.nameValuePairs = nameValuePairs;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            if (get_user_info) {
                callerActivity.FillUserInfo(result);
            }
        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
