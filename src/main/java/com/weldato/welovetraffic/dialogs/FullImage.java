package com.weldato.welovetraffic.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.imagezoom.ImageAttacher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.weldato.welovetraffic.R;

/**
 * A chat photo at full size with zoom. The argument "picture" is the local file path. Chat adds it
 * over the whole screen on the back stack, so Back or the close button takes it away.
 */
public class FullImage extends DialogFragment {
	View view;
	private String picture;
	DisplayImageOptions options;
	private ImageLoader imageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.full_image, container, false);

		imageLoader = ImageLoader.getInstance();
		// EXACTLY scaling and RGB_565, at two bytes per pixel instead of four, keep a large
		// photo's bitmap smaller in memory.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		picture = getArguments().getString("picture");

		ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
		usingSimpleImage(imageView);
		imageLoader.displayImage("file://" + picture, imageView, options);

		ImageView close = (ImageView) view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the activity's last back stack entry, so the picture closes only while that
				// entry is the one that added it.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		return view;
	}

	private void usingSimpleImage(ImageView imageView) {
		new ImageAttacher(imageView);
		// These zoom limits are static, so they apply to every ImageAttacher, not only this one.
		ImageAttacher.MAX_ZOOM = 2.0f; // Double the current Size
		ImageAttacher.MIN_ZOOM = 0.5f; // Half the current Size
	}
}
