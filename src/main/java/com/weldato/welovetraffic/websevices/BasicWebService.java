/*
 * Sends one HTTP/1.1 POST of URL-encoded form fields to a fixed URL and returns the response body
 * as text. The constructor builds the client and stores the URL. Callers in the same package then
 * set nameValuePairs directly and call webPost. Non-200 statuses and exceptions are logged rather
 * than thrown. The client is shut down at the end of webPost, so each instance serves a single
 * request.
 */
package com.weldato.welovetraffic.websevices;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class BasicWebService {

    String webServiceUrl;
    List<NameValuePair> nameValuePairs;
    DefaultHttpClient httpClient;
    HttpResponse response = null;
    HttpPost httpPost = null;
    /**
     * Set only from a 200 response; on a first call that fails it stays null, and that null is
     * what webPost returns.
     */
    String returnedValue;

    public BasicWebService(String webServiceUrl) {
        HttpParams myParams = new BasicHttpParams();

        myParams.setParameter(CoreProtocolPNames
                .PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        // Bounds only the time to open a connection, at 10000 ms; the wait for response data is
        // not limited here.
        HttpConnectionParams.setConnectionTimeout(myParams, 10000);

        httpClient = new DefaultHttpClient(myParams);

        this.webServiceUrl = webServiceUrl;

    }


    /**
     * nameValuePairs must be assigned before this call.
     */
    public String webPost() {
        httpPost = new HttpPost(webServiceUrl);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                    HTTP.UTF_8));
            response = httpClient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                returnedValue = EntityUtils.toString(response.getEntity());
            } else
                Log.e("WebService:", "Server responded with status code: "
                        + statusLine.getStatusCode());

        } catch (IOException ioE) {
            Log.e("WebService:", " Eroare lvl 1: " + ioE.getLocalizedMessage());
        } catch (Exception ex) {
            Log.e("WebService:", " Eroare lvl 2: " + ex.getMessage());
        }
        // One client a request: its connections go with it.
        httpClient.getConnectionManager().shutdown();

        return returnedValue;
    }


}
