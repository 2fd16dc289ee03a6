/*
 * Runs a multipart upload off the UI thread for a Chat screen and passes the reply to its
 * GetResponseFromSendFile. Before posting, doInBackground reads the file named by
 * mCurrentPhotoPath end to end and logs the percentage read. The caller must set that path and
 * pass the URL, the Chat and the entity as params 0 to 2.
 */
package com.weldato.welovetraffic.websevices;

import android.os.AsyncTask;
import android.util.Log;

import com.weldato.welovetraffic.Chat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class WSChatSendFile extends AsyncTask<Object, Integer, String> {

    Chat callerActivity;
    public String mCurrentPhotoPath;
    private FileBody fb;

    @Override
    protected String doInBackground(Object... params) {

        try {

            File file = new File(mCurrentPhotoPath);
            long totalSize = file.length();
            fb = new FileBody(file);

            InputStream in = fb.getInputStream();
            byte[] tmp = new byte[1024];
            int l;
            long progress = 0;

            while ((l = in.read(tmp)) != -1) {
                progress += l;
                // Integer math: for a 512000-byte file, after 5120 bytes this logs 5120*100/512000
                // = 1; an empty file ends the loop before any division.
                Log.d("Progress", "Progress: " + (int) (progress * 100 / totalSize));
            }
            in.close();

            String webServiceUrl = (String) params[0];
            callerActivity = (Chat) params[1];
            MultipartEntity entity = (MultipartEntity) params[2];

            MultipartWebService webService = new MultipartWebService(webServiceUrl);
            webService.entity = entity;

            return webService.webPost();
        } catch (ClientProtocolException e) {
            // Only the file read can land here, since webPost catches its own errors; the
            // exception text becomes the task result.
            return e.toString();
        } catch (IOException e) {
            return e.toString();
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            callerActivity.GetResponseFromSendFile(result);

        } catch (Exception e) {
            Log.d("Error: ", " " + e.getMessage());
        }
        super.onPostExecute(result);
    }


}
