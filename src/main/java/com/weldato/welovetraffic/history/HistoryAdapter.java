/*
 * Binds History entries to rows of the conversation list and recycles row views through a
 * ViewHolder kept in each view's tag. Entries come in through addItem, either as separate strings
 * or as a whole object. getView shows the first line of the message, marks unread entries bold and
 * blocked ones red, loads the avatar with the shared ImageLoader and makes the avatar open the
 * user's info. The context passed in must be a Main activity for that tap to work.
 */
package com.weldato.welovetraffic.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weldato.welovetraffic.Main;
import com.weldato.welovetraffic.R;

public class HistoryAdapter extends ArrayAdapter<History> {
    /**
     * It is reset on every getView call and carries only the current row's holder within that
     * call.
     */
    public ViewHolder holder = null;
    Typeface tf;
    public ImageLoader imageLoader;
    Context mContext;

    public static class ViewHolder {
        public final TextView license_number;
        public final TextView display_name;
        public final RoundedImageView picture; 
        public final TextView message;
        public final TextView date;


        public ViewHolder(RoundedImageView picture ,TextView license_number, TextView display_name,TextView date,TextView message) {
        	this.license_number = license_number;
        	this.display_name = display_name;
        	this.picture = picture;
        	this.message = message;
        	this.date = date;
        }
    }

    public HistoryAdapter(Context context) {
        super(context, 0);
        // The font asset is loaded once here and reused for every row.
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica.ttf");
        imageLoader = ImageLoader.getInstance();
        mContext = context;

    }

   
    /**
     * The arguments follow the History constructor's order, so a swapped pair of strings lands in
     * the wrong field without any error.
     */
    public void addItem(final String id,final String display_name, final String license_number, final String avatar,final String mesaj, final String data,final String citit,final String blocat,final String country,final String gender, final String car, final String age) {
    	add(new History(id,display_name,license_number,avatar,mesaj,data,citit,blocat,country,gender, car,age));
    }
    
    public void addItem(final History itemModel) {
        add(itemModel);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	holder = null;

    	final History item = getItem(position);
        View view = convertView;
        // A row is inflated only when there is no recycled view; a recycled row's children are
        // reached through its stored holder.
        if (view == null) {
            final int layout = R.layout.history;
            view = LayoutInflater.from(getContext()).inflate(layout, null);
            final RoundedImageView picture = (RoundedImageView) view.findViewById(R.id.picture);
            final TextView license_number = (TextView) view.findViewById(R.id.license_number);
            final TextView display_name = (TextView) view.findViewById(R.id.display_name);
            final TextView date = (TextView) view.findViewById(R.id.date);
            final TextView message = (TextView) view.findViewById(R.id.message);
            
            license_number.setTypeface(tf);
            display_name.setTypeface(tf);
            

            view.setTag(new ViewHolder(picture, license_number, display_name,date,message));
        }

        // Try to get view holder if exists
        if (holder == null && view != null) {
            final Object tag = view.getTag();
            if (tag instanceof ViewHolder) {
                holder = (ViewHolder) tag;
            }
        }
        // mesaj, citit and blocat must be non-null, because a method is called on each of them.
        if (item != null && holder != null) {
        	holder.license_number.setText(item.license_number);
            holder.display_name.setText(item.display_name);
            
            // Only the first line is shown, so "Hi\nsee you" shows "Hi"; a message made only of
            // line breaks gives an empty array and leaves the text as it was.
            final String[] lines = item.mesaj.split("\\r?\\n");
            if (lines.length > 0) 
            	holder.message.setText(lines[0]);
            
            holder.date.setText(item.data);
            
            // Typefaces are set in both branches because a recycled row may carry the other state;
            // any citit value other than "1" counts as unread.
            if (!item.citit.equalsIgnoreCase("1")) {
            	holder.license_number.setTypeface(tf, Typeface.BOLD);
            	holder.display_name.setTypeface(tf, Typeface.BOLD);
            	holder.date.setTypeface(Typeface.DEFAULT_BOLD);
            	holder.message.setTypeface(Typeface.DEFAULT_BOLD);
            }
            else  {
            	holder.license_number.setTypeface(tf, Typeface.NORMAL);
            	holder.display_name.setTypeface(tf, Typeface.NORMAL);   
            	holder.date.setTypeface(Typeface.DEFAULT);
            	holder.message.setTypeface(Typeface.DEFAULT);
            }
            imageLoader.displayImage(item.avatar, holder.picture); // Load image, decode it to bitmap and display bitmap in ImageView (or any other view which implements ImageAware interface)
            // The colour is set in both branches for the same recycling reason.
            if (item.blocat.equalsIgnoreCase("1")) 
            	holder.license_number.setTextColor(Color.parseColor("#FF0000"));
            else 
            	holder.license_number.setTextColor(Color.parseColor("#00BCD4"));
            // A new listener replaces the old one on each bind, so a recycled avatar opens the
            // info of its current item; the avatar URL fills all three picture arguments of
            // ShowInfo.
            holder.picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Main)mContext).ShowInfo(item.id, item.avatar, item.avatar, item.avatar, item.license_number, item.gender, item.age, item.car, item.display_name, item.country);
				}
			});
        }

        return view;
    }

}
