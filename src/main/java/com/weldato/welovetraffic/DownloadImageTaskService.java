package com.weldato.welovetraffic;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * params must be {GcmIntentService, photo url String}. Downloads the photo into the app's files
 * dir, then hands the local path to GcmIntentService.AddPictureToChat together with the fields set
 * before execute. AddPictureToChat receives a null path when the download fails.
 */
public class DownloadImageTaskService extends AsyncTask<Object, Boolean, String> {

	GcmIntentService callerService;
	public String url_photo;
	public String id_user;
	public String message;
	public String picture;
	public String avatar;
	public String license_number;
	public String display_name;
	public String country;
	public String age;
	public String gender;
	public String car;
	public String date_sent;

	@Override
	protected String doInBackground(Object... params) {

		callerService = (GcmIntentService) params[0];
		String url = (String) params[1];

		try {
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			File f = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg",
					callerService.getFilesDir());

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

			callerService.AddPictureToChat(result, id_user, message, picture, license_number,
					display_name, avatar, country, gender, car, age, date_sent);

		} catch (Exception e) {
			Log.d("Error: ", " " + e.getMessage());
		}
		super.onPostExecute(result);
	}


}
