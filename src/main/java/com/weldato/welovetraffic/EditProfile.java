package com.weldato.welovetraffic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.dialogs.LoadingDialog;
import com.weldato.welovetraffic.websevices.WSEditProfile;


import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's profile, opened from Main's menu. Main forwards the ChooseProfilePicture
 * clicks here. Only the pictures chosen on this screen are uploaded; the others stay as they are.
 */
public class EditProfile extends Fragment{

	private View view;
	User user = null;
	private UserDataSource datasource;
	private ImageLoader imageLoader;
	LoadingDialog loading;
	
	private ProfileForm profileForm = new ProfileForm(this);

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.edit_profile, container, false);
		
		((Main) getActivity()).ChangeActionBarName(getResources().getString(R.string.edit));
		
		imageLoader = ImageLoader.getInstance();
		
		datasource = new UserDataSource(getActivity());
		datasource.open();
		user = datasource.getUser();
		datasource.close();
		
		TextView license_number = (TextView) view.findViewById(R.id.license_number);
		EditText editText2 = (EditText) view.findViewById(R.id.editText2);
		EditText editText3 = (EditText) view.findViewById(R.id.editText3);
		EditText editText4 = (EditText) view.findViewById(R.id.editText4);
		EditText editText5 = (EditText) view.findViewById(R.id.editText5);
		EditText age = (EditText) view.findViewById(R.id.age);
		Switch gender = (Switch) view.findViewById(R.id.switch1);
		TextView textView7 = (TextView) view.findViewById(R.id.textView7);
		Button save = (Button) view.findViewById(R.id.button1);
		
		((Main) getActivity()).ApplyFont(license_number);
		((Main) getActivity()).ApplyFont(editText2);
		((Main) getActivity()).ApplyFont(editText3);
		((Main) getActivity()).ApplyFont(editText4);
		((Main) getActivity()).ApplyFont(editText5);
		((Main) getActivity()).ApplyFont(age);
		((Main) getActivity()).ApplyFont(gender);
		((Main) getActivity()).ApplyFont(textView7);
		((Main) getActivity()).ApplyFontToButton(save);
		
		profileForm.SetUp(view);
		ShowUser();
		
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SaveProfile();
			}
		});
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Fills the form from the stored user. Its pictures are file names under url_pictures, "" when
	 * there is none.
	 */
	private void ShowUser() {
		TextView license_number = (TextView) view.findViewById(R.id.license_number);
		EditText editText2 = (EditText) view.findViewById(R.id.editText2);
		EditText editText3 = (EditText) view.findViewById(R.id.editText3);
		EditText age = (EditText) view.findViewById(R.id.age);
		Switch gender = (Switch) view.findViewById(R.id.switch1);
		Spinner car = (Spinner) view.findViewById(R.id.spinner1);
		
		license_number.setText(getResources().getString(R.string.license_plate) + ": " + user.getLicenseNumber());
		editText2.setText(user.getDisplayName());
		editText3.setText(user.getEmail());
		age.setText(user.getAge());
		gender.setChecked(user.getGender().equalsIgnoreCase("female"));
		
		// Position 0 of the spinner is the prompt, so car i of cars_array is at i + 1.
		String[] cars = getResources().getStringArray(R.array.cars_array);
		for (int i = 0; i < cars.length; i++) {
			if (cars[i].equalsIgnoreCase(user.getCar())) {
				car.setSelection(i + 1);
			}
		}
		
		if (user.getPicture().length() > 0)
			imageLoader.displayImage(getResources().getString(R.string.url_pictures) + user.getPicture(), (ImageView) view.findViewById(R.id.imageView1));
		if (user.getPicture2().length() > 0)
			imageLoader.displayImage(getResources().getString(R.string.url_pictures) + user.getPicture2(), (ImageView) view.findViewById(R.id.imageView2));
		if (user.getPicture3().length() > 0)
			imageLoader.displayImage(getResources().getString(R.string.url_pictures) + user.getPicture3(), (ImageView) view.findViewById(R.id.imageView3));
	}
	
	public void onTakePhotoClick(int what_picture) {
		profileForm.onTakePhotoClick(what_picture);
	}
	
	public void onChooseFromGalleryClick(int what_picture) {
		profileForm.onChooseFromGalleryClick(what_picture);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		profileForm.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runs the checks first: a failed one shows its message and nothing is sent. An empty password
	 * keeps the old one. Otherwise shows the loading dialog and posts the form and the newly chosen
	 * pictures as multipart.
	 */
	private void SaveProfile() {
		TextView textView7 = (TextView) view.findViewById(R.id.textView7);
		int error = profileForm.CheckForm(false);
		if (error != 0) {
			textView7.setText(getResources().getString(error));
			return;
		}
		textView7.setText("");
		
		loading = new LoadingDialog();
		loading.setCancelable(false);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.add(android.R.id.content, loading).commit();
		
		// Text parts are UTF-8, so names with diacritics reach the server as typed.
		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Consts.UTF_8);
		entity.addPart("action", new StringBody("edit_profile", text));
		entity.addPart("user_id", new StringBody(user.getUserId(), text));
		profileForm.AddFormParts(entity, text);
		profileForm.AddPictureParts(entity);
		
		WSEditProfile webServiceTask = new WSEditProfile();
		webServiceTask.execute(getResources().getString(R.string.url), this, entity);
	}
	
	/**
	 * The loading dialog is always dismissed first. The answer's user replaces the stored one,
	 * except for the address, which only this device knows.
	 */
	public void GetEditProfileResponse(String response) {
		loading.dismiss();
		TextView textView7 = (TextView) view.findViewById(R.id.textView7);
		try {
			JSONObject jObj = new JSONObject(response);
			if (jObj.getString("validation").equalsIgnoreCase("false")) {
				textView7.setText(jObj.getString("message"));
			} else {
				// "user" is read as a string and parsed again, as Login does.
				JSONObject jObjUser = new JSONObject(jObj.getString("user"));
				
				datasource.open();
				datasource.updateUser(user.getId(), jObjUser.getString("license_number"), jObjUser.getString("display_name"),
						jObjUser.getString("email"),
						jObjUser.getString("gender"),
						jObjUser.getString("picture"), jObjUser.getString("account_type"),
						jObjUser.getString("device_id"), user.getAddress(), jObjUser.getString("visible"),
						jObjUser.getString("car"), jObjUser.getString("age"),
						jObjUser.getString("picture2"), jObjUser.getString("picture3"),
						jObjUser.getString("chats"), jObjUser.getString("share"));
				user = datasource.getUser();
				datasource.close();
				
				// The pictures are on the server now, so a later save does not send them again.
				profileForm.pictures = new String[3];
				EditText editText4 = (EditText) view.findViewById(R.id.editText4);
				EditText editText5 = (EditText) view.findViewById(R.id.editText5);
				editText4.setText("");
				editText5.setText("");
			}
		} catch (JSONException e) {
			Log.d("Error: ", e.getMessage());
		}
		Log.d("WeLoveTrafficLog", "Raspuns: " + response);
	}
}
