package com.weldato.welovetraffic;

import android.os.AsyncTask;
import android.util.Log;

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

		return DownloadImageTask.Download(callerService, url);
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
