/*
 * Loads nearby-people lists for the Trafic screen. Form pairs go through BasicWebService on a
 * worker thread, and the reply is passed to one Trafic fill method picked by the flags.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.Trafic;

import java.util.List;

import org.apache.http.NameValuePair;

public class WSTrafic extends AsyncTask<Object, Boolean, String> {

    public Boolean get_nearby_people = false;
    public Boolean get_more_nearby_people = false;
    public Boolean get_more_nearby_init = false;
    Trafic callerActivity;

    @Override
    protected String doInBackground(Object... params) {

        String webServiceUrl = (String) params[0];
        callerActivity = (Trafic) params[1];
        List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[2];

        BasicWebService webService = new BasicWebService(webServiceUrl);
        webService.nameValuePairs = nameValuePairs;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            // Flags are tested in declaration order and the first true one wins; with none set,
            // the reply reaches no Trafic method. A null reply after a failed request is passed on
            // as is.
            if (get_nearby_people) {
                callerActivity.FillNearbyPeople(result);
            } else if (get_more_nearby_people) {
                callerActivity.FillMoreNearbyPeople(result);
            } else if (get_more_nearby_init) {
                callerActivity.FillInitNearbyPeople(result);
            }

        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
