/*
 * Plain data holder for one chat row, filled by its constructor and read directly by
 * ChatArrayAdapter: left picks the side, message doubles as a sticker keyword, data holds the date
 * text and downloaded holds a local photo path.
 */
package com.weldato.welovetraffic;

public class ChatMessage {
	public long id;
	public boolean left;
	public String message;
	public String data;
	public String icon;
	public String sent; //0 - Unsent; 1 - Sent
	public String opened; //0 - Unopen; 1 - Open	 
	public String photo;
	public String downloaded;

	public ChatMessage(final long id, final boolean left, final String message, 
			final String icon, final String photo, final String downloaded, final String data, final String sent, final String opened) {
		super();
		this.id = id;
		this.left = left;
		this.message = message;
		this.icon = icon;
		this.photo = photo;
		this.downloaded = downloaded;
		this.data = data;	
		this.sent = sent;
		this.opened = opened;
	}
}
