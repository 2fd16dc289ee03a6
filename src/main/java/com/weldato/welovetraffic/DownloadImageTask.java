package com.weldato.welovetraffic;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * params must be {Chat, photo url String}. Downloads the photo into the app's files dir, then
 * hands the local path to Chat.AddPictureToChat together with the fields set before execute.
 * AddPictureToChat receives a null path when the download fails.
 */
public class DownloadImageTask extends AsyncTask<Object, Boolean, String> {

	Chat callerActivity;
	public String url_photo;
	public String id_user;
	public String message;
	public String picture;
	public String date_sent;

	@Override
	protected String doInBackground(Object... params) {

		callerActivity = (Chat) params[0];
		String url = (String) params[1];

		return Download(callerActivity.getActivity(), url);
	}

	/**
	 * Downloads url into a new file in context's files dir and returns its path, or null when the
	 * download fails. Also used by DownloadImageTaskService and Main.
	 */
	static String Download(Context context, String url) {
		try {
			// Same name pattern as the photos Chat takes itself.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			File f = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", context.getFilesDir());

			InputStream in = new URL(url).openStream();
			FileOutputStream fos = new FileOutputStream(f);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				fos.write(buffer, 0, n);
			}
			fos.flush();
			fos.close();
			in.close();

			return f.getAbsolutePath();
		} catch (Exception e) {
			Log.d("Error: ", " " + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		try {

			callerActivity.AddPictureToChat(result, id_user, message, picture, date_sent);

		} catch (Exception e) {
			Log.d("Error: ", " " + e.getMessage());
		}
		super.onPostExecute(result);
	}


}
