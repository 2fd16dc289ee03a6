/*
 * Loads people lists for the Social screen. Form pairs go through BasicWebService in the
 * background, and the reply is sent to one of three Social fill methods chosen by the caller's
 * flags.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.Social;

import java.util.List;

import org.apache.http.NameValuePair;

public class WSSocial extends AsyncTask<Object, Boolean, String> {

    Social callerActivity;
    public boolean more = false;
    public boolean more_init = false;

    @Override
    protected String doInBackground(Object... params) {

        String webServiceUrl = (String) params[0];
        callerActivity = (Social) params[1];
        List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[2];

        BasicWebService webService = new BasicWebService(webServiceUrl);
        webService.nameValuePairs = nameValuePairs;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            // more wins over more_init when both are true. With neither set, the reply goes to
            // FillPeople, null included after a failed request.
            if (more) {
                callerActivity.FillMorePeople(result);
            } else if (more_init) {
                callerActivity.FillInitMorePeople(result);
            } else {
                callerActivity.FillPeople(result);
            }

        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
