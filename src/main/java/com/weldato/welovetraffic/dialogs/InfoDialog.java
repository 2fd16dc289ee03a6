/*
 * Shows another user's profile in a dialog: the plate, gender, age, car, name and country, plus a
 * swipeable pager of up to three zoomable photos. onCreateView fills the views from the argument
 * Bundle and reads the local signed-in user from UserDataSource. It then calls GetUserInfo, which
 * hands the request, the endpoint URL and this fragment to a WSInfoDialog task. FillUserInfo
 * parses a JSON profile, overwrites the fields and rebuilds the pager, so the same photo-count
 * logic runs in both places. The hosting activity must be Main, because fonts and closing go
 * through it.
 */
package com.weldato.welovetraffic.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.imagezoom.ImageAttacher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.weldato.welovetraffic.Main;
import com.weldato.welovetraffic.R;
import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.websevices.WSInfoDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoDialog extends DialogFragment {
	ViewPager pager;
	/**
	 * Bundle key that onCreateDialog reads the restored pager page from.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	/**
	 * Starts at 0. DialogFragment builds its dialog before onCreateView, so a value restored in
	 * onCreateDialog is already set when the pager is first filled.
	 */
	int pagerPosition;
	/**
	 * Kept so that FillUserInfo, which runs after onCreateView has returned, can still find the
	 * text views and the pager.
	 */
	View view;
	private UserDataSource datasourceUser;
	User user;

	/**
	 * Filled first from the arguments; FillUserInfo later overwrites them, except id and country.
	 */
	private String picture,picture2,picture3,license_number,gender,age,car,
			id,display_name,country;
	DisplayImageOptions options;
	private ImageLoader imageLoader;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.info_dialog, container, false);

		imageLoader = ImageLoader.getInstance();
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory; each
		// loaded photo then fades in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

		// The arguments must be present; picture2 and picture3 must be non-null because they are
		// compared below, while a missing text value simply shows as "null".
		id=getArguments().getString("id");
		picture=getArguments().getString("picture");
		picture2=getArguments().getString("picture2");
		picture3=getArguments().getString("picture3");
		license_number=getArguments().getString("license_number");
		gender=getArguments().getString("gender");
		age=getArguments().getString("age");
		car=getArguments().getString("car");
		display_name=getArguments().getString("display_name");
		country=getArguments().getString("country");

		TextView license_numberTxt = view.findViewById(R.id.license_number);
		TextView genderTxt = view.findViewById(R.id.gender);
		TextView ageTxt = view.findViewById(R.id.age);
		TextView carTxt = view.findViewById(R.id.car);
		TextView display_nameTxt = view.findViewById(R.id.display_name);
		TextView countryTxt = view.findViewById(R.id.country);

		((Main)getActivity()).ApplyFont(license_numberTxt);
		((Main)getActivity()).ApplyFont(genderTxt);
		((Main)getActivity()).ApplyFont(ageTxt);
		((Main)getActivity()).ApplyFont(carTxt);
		((Main)getActivity()).ApplyFont(display_nameTxt);
		((Main)getActivity()).ApplyFont(countryTxt);


		// Each line is the localized label, then ": ", then the value; the display name below is
		// shown without a label.
		license_numberTxt.setText(getActivity().getResources().getString(R.string.license_plate)+": "+license_number);
		genderTxt.setText(getActivity().getResources().getString(R.string.gender)+": "+gender);
		ageTxt.setText(getActivity().getResources().getString(R.string.age)+": "+age);
		carTxt.setText(getActivity().getResources().getString(R.string.car)+": "+car);
		display_nameTxt.setText(display_name);
		countryTxt.setText(getActivity().getResources().getString(R.string.country)+": "+country);

		ImageView close = view.findViewById(R.id.close);

		// Closing is left to Main.CloseInfo rather than dismissing the dialog here.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Main)getActivity()).CloseInfo();
			}
		});

		// A photo slot counts as empty when it equals the bare pictures base URL, ignoring case,
		// since FillUserInfo builds each URL as that base plus a file name. If both extra slots
		// are set, three pages are shown; if only picture2 is set, two; otherwise one, so a
		// picture3 with an empty picture2 is not shown.
		if(!picture3.equalsIgnoreCase(getResources().getString(R.string.url_pictures))
				&&
				!picture2.equalsIgnoreCase(getResources().getString(R.string.url_pictures))){
			String[] imageUrls={picture,picture2,picture3};

			pager = view.findViewById(R.id.pager);
			pager.setAdapter(new ImagePagerAdapter(imageUrls));
			// ViewPager clamps the item to the adapter's range, so a restored position of 2 with a
			// single photo opens page 0.
			pager.setCurrentItem(pagerPosition);
		}else
			if (!picture2.equalsIgnoreCase(getResources().getString(R.string.url_pictures))){
				String[] imageUrls={picture,picture2};

				pager = view.findViewById(R.id.pager);
				pager.setAdapter(new ImagePagerAdapter(imageUrls));
				pager.setCurrentItem(pagerPosition);
			}else{
				String[] imageUrls={picture};

				pager = view.findViewById(R.id.pager);
				pager.setAdapter(new ImagePagerAdapter(imageUrls));
				pager.setCurrentItem(pagerPosition);
			}

		// GetUserInfo sends this user's user_id, so a row with logout 0 must exist when the dialog
		// opens.
		datasourceUser = new UserDataSource(getActivity());
		datasourceUser.open();
		user = datasourceUser.getUser();
		datasourceUser.close();

		// The web task receives the endpoint URL, this fragment and the request pairs.
		GetUserInfo(id);

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The dialog is shown without a title bar; the feature is requested here, before any
		// content is set on it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		return dialog;
	}

	/**
	 * MAX_ZOOM and MIN_ZOOM are static, so setting them on every page changes them for all
	 * attachers, each time to the same values.
	 */
	public void usingSimpleImage(ImageView imageView) {
		ImageAttacher mAttacher = new ImageAttacher(imageView);
		ImageAttacher.MAX_ZOOM = 2.0f; // Double the current Size
		ImageAttacher.MIN_ZOOM = 0.5f; // Half the current Size
		MatrixChangeListener mMaListener = new MatrixChangeListener();
		mAttacher.setOnMatrixChangeListener(mMaListener);
		PhotoTapListener mPhotoTap = new PhotoTapListener();
		mAttacher.setOnPhotoTapListener(mPhotoTap);
	}

	/**
	 * Receives each zoom or pan change of a photo and ignores it.
	 */
	private class MatrixChangeListener implements  ImageAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {

		}
	}

	/**
	 * Receives taps on a photo and ignores them.
	 */
	private class PhotoTapListener implements ImageAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {

		}

	}

	/**
	 * One page per URL; the array is fixed when the adapter is built, so new photos need a new
	 * adapter.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the layout that instantiateItem returned, so removing it detaches that
			// page.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// The layout is inflated without attaching it, then added to the container below, and
			// the layout itself serves as the page key.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			ImageView imageView = imageLayout.findViewById(R.id.image);

			usingSimpleImage(imageView);

			// The loader fetches and decodes the image off the calling thread, then sets it on the
			// view; each callback is empty, so a failed load just leaves the view as it is.
			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					switch (failReason.getType()) {
						default:
							return;
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key is the layout view itself, so a page matches only its own view.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing of the adapter is saved, and restoreState ignores what it is given.
			return null;
		}
	}

	/**
	 * The country field and its text view are left untouched, since this response does not supply
	 * a country value.
	 */
	public void FillUserInfo(
			final String response) {
		Log.d("WeLoveTrafficLog", "User: " + response);

		try {
			// Each getString throws if its key is missing, and the handler below skips the rest.
			// For example, a missing "car" leaves the three pictures, plate, gender and age fields
			// updated, but no text view or pager changed.
			JSONObject jObj = new JSONObject(response);

			// An empty file name leaves just the base URL, which the checks below treat as an
			// empty slot.
			picture = getActivity().getResources().getString(R.string.url_pictures)
					+ jObj.getString("picture");

			picture2 = getActivity().getResources().getString(R.string.url_pictures)
					+ jObj.getString("picture2");

			picture3 = getActivity().getResources().getString(R.string.url_pictures)
					+ jObj.getString("picture3");


			license_number=jObj.getString("license_number");
			gender=jObj.getString("gender");
			age=jObj.getString("age");
			car=jObj.getString("car");
			display_name=jObj.getString("display_name");

			TextView license_numberTxt = view.findViewById(R.id.license_number);
			TextView genderTxt = view.findViewById(R.id.gender);
			TextView ageTxt = view.findViewById(R.id.age);
			TextView carTxt = view.findViewById(R.id.car);
			TextView display_nameTxt = view.findViewById(R.id.display_name);


			license_numberTxt.setText(getActivity().getResources().getString(R.string.license_plate)+": "+license_number);
			genderTxt.setText(getActivity().getResources().getString(R.string.gender)+": "+gender);
			ageTxt.setText(getActivity().getResources().getString(R.string.age)+": "+age);
			carTxt.setText(getActivity().getResources().getString(R.string.car)+": "+car);
			display_nameTxt.setText(display_name);


			if(!picture3.equalsIgnoreCase(getResources().getString(R.string.url_pictures))
					&&
					!picture2.equalsIgnoreCase(getResources().getString(R.string.url_pictures))){
				String[] imageUrls={picture,picture2,picture3};

				// A new adapter replaces the old one, so the pages are rebuilt from the new URLs.
				pager = view.findViewById(R.id.pager);
				pager.setAdapter(new ImagePagerAdapter(imageUrls));
				pager.setCurrentItem(pagerPosition);
			}else
				if (!picture2.equalsIgnoreCase(getResources().getString(R.string.url_pictures))){
					String[] imageUrls={picture,picture2};

					pager = view.findViewById(R.id.pager);
					pager.setAdapter(new ImagePagerAdapter(imageUrls));
					pager.setCurrentItem(pagerPosition);
				}else{
					String[] imageUrls={picture};

					pager = view.findViewById(R.id.pager);
					pager.setAdapter(new ImagePagerAdapter(imageUrls));
					pager.setCurrentItem(pagerPosition);
				}

		} catch (JSONException e) {
			Log.d("Error: ", e.getMessage());
		}
	}

	/**
	 * Needs the user loaded in onCreateView; the request carries an action name, the local user's
	 * user_id and the profile id, and the list capacity of 3 matches those pairs.
	 */
	private void GetUserInfo(String id) {
		WSInfoDialog webServiceTask = new WSInfoDialog();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "get_user_info"));
		nameValuePairs.add(new BasicNameValuePair("user_id", user.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("id", id));
		// The flag is set on the task before execute, together with the URL and this fragment.
		webServiceTask.get_user_info=true;
		webServiceTask.execute(getResources().getString(R.string.url),this,
							   nameValuePairs);
	}
}
