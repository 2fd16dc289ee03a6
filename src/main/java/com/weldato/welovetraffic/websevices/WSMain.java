/*
 * Runs the Main screen's form requests through BasicWebService in the background and routes each
 * reply back to Main by flag. The caller sets a flag before execute and passes the URL, Main and
 * the pair list as params. onPostExecute tests the flags in a fixed order. It calls the matching
 * Main method with the body, or with null after a failed request.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.Main;

import java.util.List;

import org.apache.http.NameValuePair;

public class WSMain extends AsyncTask<Object, Boolean, String> {

    public Boolean do_like = false;
    public Boolean do_unlike = false;
    public Boolean do_block = false;
    public Boolean do_unblock = false;
    public Boolean change_visible = false;
    public Boolean do_the_like = false;
    public Boolean share = false;
    public Boolean update_user = false;
    public Boolean get_free_chats = false;
    public Boolean delete_account = false;
    Main callerActivity;

    @Override
    protected String doInBackground(Object... params) {

        String webServiceUrl = (String) params[0];
        callerActivity = (Main) params[1];
        List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[2];

        BasicWebService webService = new BasicWebService(webServiceUrl);
        webService.nameValuePairs = nameValuePairs;

        return webService.webPost();
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            // The test order is not the declaration order: do_unblock is tested before do_block,
            // so with both true only GetResponseFromUnBlock runs. With no flag set, the reply goes
            // to GetResponseFromUpdateAddress.
            if (do_like) {
                callerActivity.GetResponseFromDoLike(result);
            } else if (do_unlike) {
                callerActivity.GetResponseFromDoLike(result);
            } else if (do_unblock) {
                callerActivity.GetResponseFromUnBlock(result);
            } else if (do_block) {
                callerActivity.GetResponseFromBlock(result);
            } else if (change_visible) {
                callerActivity.DoNothing(result);
            } else if (share) {
                callerActivity.DoNothing(result);
            } else if (do_the_like) {
                callerActivity.ChangeTheLikeButton(result);
            } else if (get_free_chats) {
                callerActivity.UpdateFreeChats(result);
            } else if (update_user) {
                callerActivity.UpdateUser(result);
            } else if (delete_account) {
                Log.d("WeLoveTrafficLog", "Raspuns: " + result);
                // The reply is only logged; logout happens whatever the server answered, null
                // included.
                callerActivity.DoLogout();
            } else {
                callerActivity.GetResponseFromUpdateAddress(result);
            }

        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
