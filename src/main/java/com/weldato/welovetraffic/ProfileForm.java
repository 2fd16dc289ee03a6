/*
 * Holds the profile form logic that a hosting fragment shares: it checks the fields, adds the text
 * and file parts to a multipart entity, and manages three picture slots. SetUp wires each picture
 * to a ChooseProfilePicture dialog for its slot, and the choice made there comes back to
 * onTakePhotoClick or onChooseFromGalleryClick. Those methods record the slot and start an
 * activity from the fragment. The fragment's onActivityResult hands the result here, and
 * SetPicture stores the file path in pictures and shows the image. The slot number and camera path
 * are kept between starting a request and handling its result, so only the latest request is
 * tracked. Every lookup goes through the fragment's view, so no method but the constructor may run
 * before that view exists.
 */
package com.weldato.welovetraffic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import com.squareup.picasso.Picasso;
import com.weldato.welovetraffic.dialogs.ChooseProfilePicture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * The form Register and EditProfile share: its checks, its multipart parts and the three pictures
 * (imageView1, imageView2, imageView3). The camera and gallery requests are started from the
 * fragment, so their results reach its onActivityResult, which forwards them here.
 */
class ProfileForm {

	/**
	 * These request codes are the only way onActivityResult tells the camera result from the
	 * gallery result, so they must stay different.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int SELECT_PHOTO = 2;
	
	/**
	 * The fields and pictures are found in this fragment's view, and activities are started from
	 * it so that their results reach it.
	 */
	private Fragment fragment;
	/**
	 * Which picture (1, 2 or 3) the running camera or gallery request is for.
	 */
	private int which_picture = 1;
	/**
	 * This is the file made for the latest camera request; its result carries no path, so the path
	 * is read back from here.
	 */
	private String mCurrentPhotoPath = null;
	/**
	 * Local file paths of the pictures chosen on the screen, index 0 for picture 1; null while none
	 * is chosen.
	 */
	String[] pictures = new String[3];
	
	/**
	 * Only the reference is stored, so a fragment can build this in a field initializer before its
	 * view exists.
	 */
	ProfileForm(Fragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Fills the car list, whose first entry is a prompt put before cars_array (while it is selected
	 * no car is chosen), and lets each picture open ChooseProfilePicture.
	 */
	void SetUp(View view) {
		// The prompt sits at index 0, so the real cars start at position 1 and CheckForm treats
		// position 0 as no choice.
		List<String> cars = new ArrayList<String>();
		cars.add(fragment.getResources().getString(R.string.please_choose_car));
		cars.addAll(Arrays.asList(fragment.getResources().getStringArray(R.array.cars_array)));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragment.getActivity(),
				android.R.layout.simple_spinner_item, cars);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) view.findViewById(R.id.spinner1)).setAdapter(adapter);
		
		int[] images = { R.id.imageView1, R.id.imageView2, R.id.imageView3 };
		for (int i = 0; i < images.length; i++) {
			// The slot is 1-based, so imageView1 gives 1, and SetPicture maps that to index 0 of
			// pictures.
			final int which = i + 1;
			view.findViewById(images[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ShowChooseProfilePicture(which);
				}
			});
		}
	}
	
	/**
	 * The text typed in the form's field id, as it is (not trimmed).
	 */
	private String Text(int id) {
		return ((EditText) fragment.getView().findViewById(id)).getText().toString();
	}
	
	/**
	 * Returns the message id of the first check of the shared fields that fails, or 0. The password
	 * may be empty only when it is not required; a typed one must be typed twice.
	 */
	int CheckForm(boolean password_required) {
		String email = Text(R.id.editText3).trim();
		String password = Text(R.id.editText4);
		Spinner car = (Spinner) fragment.getView().findViewById(R.id.spinner1);
		
		if (Text(R.id.editText2).trim().length() == 0)
			return R.string.please_fill_display_name;
		if (email.length() == 0)
			return R.string.please_fill_email;
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			return R.string.please_fill_corect_email;
		// For example, with the password not required and both fields empty, the check passes. A
		// password of "abc" with an empty confirmation fails.
		if ((password_required && password.length() == 0) || !password.equals(Text(R.id.editText5)))
			return R.string.please_fill_password;
		if (Text(R.id.age).trim().length() == 0)
			return R.string.please_fill_age;
		// Position 0 is the prompt, and -1 means nothing is selected, so both fail here.
		if (car.getSelectedItemPosition() <= 0)
			return R.string.please_choose_car;
		return 0;
	}
	
	/**
	 * Adds the shared text parts, display_name to car, in that order.
	 */
	void AddFormParts(MultipartEntity entity, ContentType text) {
		Switch gender = (Switch) fragment.getView().findViewById(R.id.switch1);
		Spinner car = (Spinner) fragment.getView().findViewById(R.id.spinner1);
		
		// The fields are trimmed the same way as in CheckForm, so the server gets the values that
		// were checked.
		entity.addPart("display_name", new StringBody(Text(R.id.editText2).trim(), text));
		entity.addPart("email", new StringBody(Text(R.id.editText3).trim(), text));
		entity.addPart("password", new StringBody(Text(R.id.editText4), text));
		// Unchecked is male, checked is female.
		entity.addPart("gender", new StringBody(gender.isChecked() ? "female" : "male", text));
		entity.addPart("age", new StringBody(Text(R.id.age).trim(), text));
		// The car's text from cars_array is sent, not its position in the list.
		entity.addPart("car", new StringBody(car.getSelectedItem().toString(), text));
	}
	
	/**
	 * Adds the pictures chosen on the screen as picture, picture2 and picture3; the others are left out.
	 */
	void AddPictureParts(MultipartEntity entity) {
		// Each slot is checked on its own. With only slots 1 and 3 filled, the parts sent are
		// picture and picture3.
		if (pictures[0] != null)
			entity.addPart("picture", new FileBody(new File(pictures[0])));
		if (pictures[1] != null)
			entity.addPart("picture2", new FileBody(new File(pictures[1])));
		if (pictures[2] != null)
			entity.addPart("picture3", new FileBody(new File(pictures[2])));
	}
	
	void ShowChooseProfilePicture(int which) {
		ChooseProfilePicture choosePicture = new ChooseProfilePicture();
		Bundle args = new Bundle();
		// This key tells the dialog which slot it serves, and the same number comes back with the
		// user's choice.
		args.putInt("which_picture", which);
		choosePicture.setArguments(args);
		choosePicture.show(fragment.getActivity().getSupportFragmentManager(), "w");
	}
	
	void onTakePhotoClick(int what_picture) {
		// The slot must be stored before the activity starts, because the result brings no slot. A
		// second request made before the first returns replaces it.
		which_picture = what_picture;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				Log.d("WeLoveTrafficPoza", "Nu am putut crea fisierul: " + ex.getMessage());
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// With EXTRA_OUTPUT the camera writes the full image into photoFile, so the result
				// is read from mCurrentPhotoPath and not from the returned intent.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				// The request is started from the fragment so that its onActivityResult receives
				// the result.
				fragment.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			}
		}
	}
	
	void onChooseFromGalleryClick(int what_picture) {
		which_picture = what_picture;
		// Any app offering images can answer; the content uri it returns is copied in
		// onActivityResult.
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		fragment.startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	}
	
	private File createImageFile() throws IOException {
		// The timestamp goes down to the second. createTempFile adds its own random part, so two
		// photos in the same second still get separate files.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = fragment.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		// The path is saved before the camera starts, because only this field links the result to
		// the file.
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
	
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture changes nothing, and the slot keeps its earlier picture.
		if (requestCode == REQUEST_IMAGE_CAPTURE && Activity.RESULT_OK == resultCode) {
			SetPicture(which_picture, mCurrentPhotoPath);
			return;
		}
		
		// The chosen image is copied into the cache, so the upload reads a plain file whatever the
		// gallery's content uri is.
		if (requestCode == SELECT_PHOTO && Activity.RESULT_OK == resultCode && data != null) {
			Uri selectedImage = data.getData();
			try {
				String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				// The slot number is part of the name, so picks for different slots in the same
				// second get separate files. A repeat pick for one slot in the same second writes
				// over the same file.
				File f = new File(fragment.getActivity().getCacheDir(), "JPEG_" + timeStamp + "_" + which_picture + ".jpg");
				InputStream in = fragment.getActivity().getContentResolver().openInputStream(selectedImage);
				OutputStream out = new FileOutputStream(f);
				byte[] buffer = new byte[8192];
				int read;
				// The copy runs in 8192-byte chunks until read returns -1 at the end of the
				// stream.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
				// The slot is set only after the whole copy, so a failed read leaves its earlier
				// path in place.
				SetPicture(which_picture, f.getAbsolutePath());
			} catch (IOException e) {
				Log.d("WeLoveTrafficPoza", "Nu am putut citi poza: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Keeps the path for the upload and shows the picture in its place (1, 2 or 3).
	 */
	private void SetPicture(int which, String path) {
		// The value of which must be 1 to 3. Any other value throws ArrayIndexOutOfBoundsException
		// here, before any view is touched.
		pictures[which - 1] = path;
		ImageView imageView;
		if (which == 1)
			imageView = (ImageView) fragment.getView().findViewById(R.id.imageView1);
		else if (which == 2)
			imageView = (ImageView) fragment.getView().findViewById(R.id.imageView2);
		else
			imageView = (ImageView) fragment.getView().findViewById(R.id.imageView3);
		// fit waits until the view has its size and scales the image to it, and centerCrop fills
		// the view by cropping the overflow.
		Picasso.with(fragment.getActivity()).load(new File(path)).fit().centerCrop().into(imageView);
	}
}
