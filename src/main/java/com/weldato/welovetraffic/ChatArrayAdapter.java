/*
 * Binds chat messages to list rows: each row shows one message as a text bubble, a built-in
 * sticker picture or a photo thumbnail, aligned left or right with an avatar, a date line and, for
 * right-aligned messages, a sent/opened status icon. Messages enter through add, which fills the
 * local list that getCount and getItem read and also fetches the ImageLoader that getView needs
 * for avatars. getView picks the row content by matching the whole message text against bracketed
 * keywords, ignoring case. Taps on video, photo and avatar views go to the owning Chat activity.
 */
package com.weldato.welovetraffic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.weldato.welovetraffic.database.ChatHistoryDataSource;
import com.weldato.welovetraffic.dialogs.FullImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Raw ArrayAdapter whose items are ChatMessage objects held twice: once in the superclass store
 * through super.add, and once in chatMessageList, which getCount and getItem read.
 */
public class ChatArrayAdapter extends ArrayAdapter {

	//List type
	private List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
	//Views
	private TextView chatText;
	/**
	 * These view fields are reassigned on every getView call, so between calls they point at the
	 * views of the most recently bound row, not at any particular message.
	 */
	private LinearLayout singleMessageContainer;
	public ImageView chatImg;
	public ImageView singleImageStatusForText;
	public ImageView singleImageStatusForImage;
	private TextView singleMessageDateForImage;
	private TextView singleMessageDateForText;
	//Classes
	public Context context;
	/**
	 * Owning chat screen; row taps call its StartYoutube, ShowFullimage and ShowUserInfo.
	 */
	public Chat act;
	private ChatHistoryDataSource datasource;
	public FullImage image;
	/**
	 * Assigned only in add, so it stays null until the first message is added, while getView
	 * dereferences it for every row's avatar.
	 */
	public ImageLoader imageLoader;

	//Public Constructor
	public ChatArrayAdapter(Context context, int textViewResourceId, Chat act){	
		// The resource id only goes to the superclass; getView inflates
		// activity_chat_singlemessage itself.
		super(context, textViewResourceId);
		this.context = context;
		this.act = act;
	}

	/**
	 * Appends to both the local list and the superclass store, keeping them the same length;
	 * adding the same object twice shows it twice. Also fetches imageLoader from the ImageLoader
	 * singleton, which getView needs.
	 */
	public void add(ChatMessage object) {
		chatMessageList.add(object);
		super.add(object);
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Counts the local list, so items that reach the superclass by any path other than this add
	 * are not shown.
	 */
	public int getCount() {
		return this.chatMessageList.size();
	}

	/**
	 * Reads by position from the local list; an index outside 0 to getCount() minus 1 makes
	 * List.get throw IndexOutOfBoundsException.
	 */
	public ChatMessage getItem(int index) {
		return this.chatMessageList.get(index);
	}

	/**
	 * A recycled row keeps the visibility, drawables and listeners the previous message left on
	 * it, so each step here sets what it relies on. Order matters: defaults come first, one
	 * message-type branch overrides them, and the left-side rule at the end overrides the status
	 * icons last.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Inflates only when the list offers no view to recycle; otherwise every lookup below
		// returns the old row's children.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.activity_chat_singlemessage, parent, false);
		}
		this.singleMessageContainer = (LinearLayout) row.findViewById(R.id.singleMessageContainer);
		final ChatMessage chatMessageObj = this.getItem(position);

		final RoundedImageView left_image = (RoundedImageView)row.findViewById(R.id.imageView1);
		final RoundedImageView right_image = (RoundedImageView)row.findViewById(R.id.imageView2);
		this.singleMessageDateForImage = (TextView)row.findViewById(R.id.singleMessageDateForImage);
		this.singleMessageDateForText = (TextView)row.findViewById(R.id.singleMessageDateForText);
		this.singleImageStatusForText = (ImageView)row.findViewById(R.id.singleImageStatusForText);
		this.singleImageStatusForImage = (ImageView)row.findViewById(R.id.singleImageStatusForImage);
		// Default for the sticker and photo cases: the date under the image is shown and the
		// text-side date is hidden. Only the plain text branch swaps these.
		this.singleMessageDateForImage.setVisibility(View.VISIBLE);
		this.singleMessageDateForText.setVisibility(View.GONE);		
		//Layout ChatDate
		String[] sep = (chatMessageObj.data).split(" ");
		// data is split on single spaces and its first two pieces are joined by sixteen spaces, so
		// data needs at least one space. For example "a b c" gives sep = [a, b, c] and shows "a",
		// sixteen spaces, then "b", dropping "c". Both date views get the same string.
		this.singleMessageDateForText.setText(sep[0] + "                " + sep[1]);
		this.singleMessageDateForImage.setText(sep[0] + "                " + sep[1]);
		//Layout ChatIcons
		if (chatMessageObj.left){
			left_image.setVisibility(View.VISIBLE);
			right_image.setVisibility(View.GONE);
			imageLoader.displayImage(chatMessageObj.icon, left_image);
		} else {
			right_image.setVisibility(View.VISIBLE);
			left_image.setVisibility(View.GONE);
			imageLoader.displayImage(chatMessageObj.icon, right_image);
		}
		//Layout ChatMessages
		this.chatText = (TextView) row.findViewById(R.id.singleMessage);
		// The text is set even for stickers and photos, where chatText is then hidden.
		this.chatText.setText(chatMessageObj.message);		
		// Bubble background is grey for left messages and green for the others; the image view
		// below gets the same background.
		this.chatText.setBackgroundResource(chatMessageObj.left ? R.drawable.grey_chat : R.drawable.green_chat);
		//Layot ChatImages & Caricaturi
		this.chatImg = (ImageView) row.findViewById(R.id.singleImage);
		chatImg.setBackgroundResource(chatMessageObj.left ? R.drawable.grey_chat : R.drawable.green_chat);
		// A recycled photo or video row still carries its tap and may still be loading its
		// thumbnail: only the branches below that need them set them again.
		chatImg.setOnClickListener(null);
		Picasso.with(context).cancelRequest(chatImg);

		// Keywords must match the whole message, ignoring case, so "[KISS]" shows the kiss
		// drawable but "hi [kiss]" falls through to plain text. Each sticker branch hides the
		// text, shows a fixed drawable and uses the image-side status icon. The branches differ
		// only in keyword and drawable; for example [hello] shows race and [friend] shows
		// handshake.
		if (chatMessageObj.message.equalsIgnoreCase("[kiss]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.kiss);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				// Status rule: sent "0" shows unsent and "1" shows sent, and any other value
				// leaves the icon's current drawable. opened "1" is checked afterwards and
				// replaces either of them, so a message with sent "0" and opened "1" shows opened.
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[coffee]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.coffee);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[beer]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.beer);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[flowers]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.flowers);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[movie]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.movie);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[friend]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.handshake);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[hello]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.race);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[party]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.party);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[radar]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.radar);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[police]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.police);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[like]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.like);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[unlike]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.unlike);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[traffic_green]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.traffic_green);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[traffic_yellow]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.traffic_yellow);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[traffic_red]")) {
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.traffic_red);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else if (chatMessageObj.message.equalsIgnoreCase("[video_wlt]")) {
			// The video drawable is a fixed placeholder. The tap calls act.StartYoutube with no
			// argument, so nothing from the message itself picks what plays.
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageResource(R.drawable.video);
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
			//Intent to Youtube
			chatImg.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					act.StartYoutube();
				}
			});
		} else if (chatMessageObj.message.equalsIgnoreCase("[photo]")) {
			// Photo messages show a thumbnail of the local file path in downloaded. The image is
			// cleared first so a recycled row does not show another message's picture while
			// Picasso loads, and the view stays empty when downloaded is null.
			chatText.setVisibility(View.GONE);
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setImageBitmap(null);			
			if (chatMessageObj.downloaded != null){
			// Picasso loads the file in the background, scales it to fill 100 by 100 pixels and
			// crops the centre, then sets it on chatImg unless a later bind cancels the request.
			Picasso.with(context)
			  .load(new File(chatMessageObj.downloaded))
			  .resize(100, 100)
		      .centerCrop()
		      .into(chatImg);
			}
			// The tap logs the path and passes the same downloaded path to act.ShowFullimage.
			chatImg.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Log.d("WeLoveTrafficClick", "Am dat click pe poza: " + chatMessageObj.downloaded);
					act.ShowFullimage(chatMessageObj.downloaded);
				}
			});
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForImage.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}
		} else {
			// Plain text is the only branch that switches to the text-side date and status views,
			// undoing the defaults set above.
			chatImg.setVisibility(View.GONE);
			chatText.setVisibility(View.VISIBLE);
			singleMessageDateForImage.setVisibility(View.GONE);
			singleMessageDateForText.setVisibility(View.VISIBLE);
			singleImageStatusForImage.setVisibility(View.GONE);
			singleImageStatusForText.setVisibility(View.VISIBLE);
			//Layout ImageChatStatus
			if (chatMessageObj.sent.equalsIgnoreCase("0")){
				// Same status rule as the sticker and photo branches, applied to the text-side
				// icon.
				singleImageStatusForText.setImageDrawable(context.getResources().getDrawable(R.drawable.unsent));
			} else if (chatMessageObj.sent.equalsIgnoreCase("1")){
				singleImageStatusForText.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			}
			if (chatMessageObj.opened.equalsIgnoreCase("1")){
				singleImageStatusForText.setImageDrawable(context.getResources().getDrawable(R.drawable.opened));
			}	

			//Plain text: image clicks do nothing
			chatImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});  
		}
		//Layout separate
		if (chatMessageObj.left) {
			// Runs after every branch, so left messages never show a status icon whatever a branch
			// set; only right-aligned rows keep one.
			singleImageStatusForText.setVisibility(View.GONE);
			singleImageStatusForImage.setVisibility(View.GONE);
		}	
		// Set on every row, although only left rows show left_image; the tap calls
		// act.ShowUserInfo without passing any message or position.
		left_image.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				act.ShowUserInfo();					
			}
		});
		// Aligns the whole bubble group; Gravity.LEFT and RIGHT are absolute and are not flipped
		// for right-to-left layouts.
		this.singleMessageContainer.setGravity(chatMessageObj.left ? Gravity.LEFT : Gravity.RIGHT);
		return row;
	}


	/**
	 * Decodes the whole array with BitmapFactory, which returns null when the bytes are not a
	 * supported image; a null array throws NullPointerException when its length is read.
	 */
	public Bitmap decodeToBitmap(byte[] decodedByte) {
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);	
	}

}
