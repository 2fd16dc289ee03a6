/*
 * Binds PeopleList entries to rows of a people list and lets the user like or unlike each person.
 * Rows are recycled through a ViewHolder kept in the view tag. getView sets the gender and like
 * icons, a red licence number for blocked people, the name and the avatar. The info icon opens
 * details through Main, and the like icon flips the item's flag, tells Main and updates the local
 * friends store. The context must be a Main activity.
 */
package com.weldato.welovetraffic.people;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weldato.welovetraffic.Main;
import com.weldato.welovetraffic.R;
import com.weldato.welovetraffic.database.FriendsDataSource;
import com.weldato.welovetraffic.dialogs.InfoDialog;

public class PeopleListAdapter extends ArrayAdapter<PeopleList> {
	InfoDialog info_dialog;
	/**
	 * The data source is opened once in the constructor and shared by every row's like listener.
	 */
	private FriendsDataSource friendsDatasource;

	public static class ViewHolder {
		public final TextView license_number;
		public final TextView display_name;
		public final RoundedImageView picture; 
		public final ImageView gender;
		public final ImageView info;
		public final ImageView like;


		public ViewHolder(TextView license_number, TextView display_name, RoundedImageView picture ,ImageView gender,ImageView info,ImageView like) {
			this.license_number = license_number;
			this.display_name = display_name;
			this.picture = picture;
			this.gender = gender;
			this.info = info;
			this.like = like;
		}
	}
	public ViewHolder holder = null;
	Typeface tf;
	public ImageLoader imageLoader;
	Context mContext;


	public PeopleListAdapter(Context context) {
		super(context, 0);
		tf = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica.ttf");
		imageLoader = ImageLoader.getInstance();
		mContext = context;
		
		friendsDatasource = new FriendsDataSource(mContext);
	    friendsDatasource.open();

	}


	/**
	 * The arguments follow the PeopleList constructor's order, with car and age before like,
	 * blocat and country.
	 */
	public void addItem(final String picture, final String picture2,final String picture3,final String gender, final String license_number, final String display_name,final String user_id,final String car,final String age, final String like,final String blocat,final String country) {
		add(new PeopleList(picture,picture2,picture3,gender, license_number, display_name,user_id,car,age,like,blocat,country));
	}

	public void addItem(final PeopleList itemModel) {
		add(itemModel);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// It is reset on each call and then taken from the row's tag.
		holder = null;

		final PeopleList item = getItem(position);
		View view = convertView;
		// Views are inflated only for a new row; a recycled row keeps its holder in the tag.
		if (view == null) {
			final int layout = R.layout.people;
			view = LayoutInflater.from(getContext()).inflate(layout, null);
			final RoundedImageView picture = (RoundedImageView) view.findViewById(R.id.picture);
			final ImageView gender = (ImageView) view.findViewById(R.id.gender);
			final ImageView info = (ImageView) view.findViewById(R.id.info);
			final ImageView like = (ImageView) view.findViewById(R.id.like);
			final TextView license_number = (TextView) view.findViewById(R.id.license_number);
			final TextView display_name = (TextView) view.findViewById(R.id.display_name);

			license_number.setTypeface(tf);
			display_name.setTypeface(tf);

			view.setTag(new ViewHolder(license_number, display_name, picture,gender,info,like));
		}

		// Try to get view holder if exists
		if (holder == null && view != null) {
			final Object tag = view.getTag();
			if (tag instanceof ViewHolder) {
				holder = (ViewHolder) tag;
			}
		}
		// gender, like and blocat must be non-null, because equalsIgnoreCase is called on each of
		// them.
		if (item != null && holder != null) {
			// Any gender other than "male", with case ignored, gets the female icon, an empty
			// value included.
			if (item.gender.equalsIgnoreCase("male"))
				holder.gender.setImageResource(R.drawable.male);
			else
				holder.gender.setImageResource(R.drawable.female);
			// A liked person ("1") shows the unlike drawable, and the listener below keeps this
			// pairing.
			if (item.like.equalsIgnoreCase("1"))
				holder.like.setImageResource(R.drawable.unlike);
			else
				holder.like.setImageResource(R.drawable.like);
			holder.license_number.setText(item.license_number);
			// The colour is set in both branches because a recycled row may still show the
			// previous item's colour.
			if (item.blocat.equalsIgnoreCase("1"))
				holder.license_number.setTextColor(Color.parseColor("#FF0000"));
			else
				holder.license_number.setTextColor(Color.parseColor("#00BCD4"));
			holder.display_name.setText(item.display_name);
			imageLoader.displayImage(item.picture, holder.picture); 
			// Listeners are replaced on each bind, so they capture the item at the current
			// position.
			holder.info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Main)mContext).ShowInfo(item.user_id, item.picture, item.picture2, item.picture3, item.license_number, item.gender, item.age, item.car, item.display_name, item.country);
				}
			});
			holder.like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The like icon is found through the clicked view's parent, which must be a
					// LinearLayout.
					LinearLayout layout = (LinearLayout) v.getParent();
					ImageView like = (ImageView) layout.findViewById(R.id.like);
					// The item's flag is flipped first, so a later getView of this row and the
					// next tap see the new state. For example, "1" becomes "0", Main is told to
					// unlike, the icon returns to like and the friend entry is removed.
					if (item.like.equalsIgnoreCase("1")) {
						item.like = "0";
						((Main)mContext).DoUnLike(item.user_id);
						like.setImageResource(R.drawable.like);
						friendsDatasource.removeFriend(item.user_id);
					} else {
						item.like = "1";
						((Main)mContext).DoLike(item.user_id);
						like.setImageResource(R.drawable.unlike);
						friendsDatasource.addFriend(item.user_id, item.picture, item.gender, item.display_name, item.license_number,item.country,item.age,item.car);

					}
				}
			});

		}

		return view;
	}

}
