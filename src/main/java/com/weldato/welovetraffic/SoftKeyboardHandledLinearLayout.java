/*
 * Turns height changes seen in onMeasure into keyboard show and hide callbacks. The height the
 * parent now offers, read from the measure spec, is compared with the height of the last layout.
 * isKeyboardShown keeps each callback from firing twice in a row.
 */
package com.weldato.welovetraffic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Chat's root layout. With the window resized for the soft keyboard, a measure that makes the
 * layout shorter than it is means the keyboard came up, and a taller one that it went away. The
 * listener hears each change once.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {
	/**
	 * Starts false, so the first shrink reports a show, and a growth before any shrink reports
	 * nothing; it only changes while a listener is set.
	 */
	private boolean isKeyboardShown = false;
	private SoftKeyboardVisibilityChangeListener listener;

	public interface SoftKeyboardVisibilityChangeListener {
		public void onSoftKeyboardShow();
		public void onSoftKeyboardHide();
	}

	public SoftKeyboardHandledLinearLayout(Context context) {
		super(context);
	}

	public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Holds one listener only: a new call replaces the old one, and null stops the reports and
	 * freezes isKeyboardShown.
	 */
	public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int actualHeight = getHeight();

		// getHeight is 0 until the first layout, so the first measure reports nothing.
		if (actualHeight > 0 && listener != null) {
			// Example: laid out at 1200 px and offered 700 px, the layout shrinks, so a show is
			// reported; an equal height reports nothing.
			if (actualHeight > proposedHeight) {
				if (!isKeyboardShown) {
					isKeyboardShown = true;
					listener.onSoftKeyboardShow();
				}
			} else if (actualHeight < proposedHeight) {
				if (isKeyboardShown) {
					isKeyboardShown = false;
					listener.onSoftKeyboardHide();
				}
			}
		}
		// The parent measures only after the check, so getHeight above still gives the previous
		// layout's height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
