package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the list widget com.costum.android.widget.PullAndLoadListView: the
 * PullToRefreshListView stand-in plus load-more. When the user scrolls the list to its last row
 * (and the rows do not all fit on the screen), onLoadMore() shows a "Loading..." footer row and
 * calls the OnLoadMoreListener; the app calls onLoadMoreComplete() when the next rows are in.
 */
public class PullAndLoadListView extends PullToRefreshListView {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;
	private LinearLayout footerView;
	private boolean isLoadingMore = false;
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	public PullAndLoadListView(Context context) {
		super(context);
		init(context);
	}

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullAndLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);

		// The footer row holds a LinearLayout that is hidden until a load-more runs, so the row
		// has no height in between.
		LinearLayout footerRow = new LinearLayout(context);
		footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		footerView.setPadding(0, padding, 0, padding);
		footerView.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		TextView footerText = new TextView(context);
		footerText.setText("Loading...");
		footerText.setPadding(padding, 0, 0, 0);
		footerView.addView(footerText);
		footerView.setVisibility(GONE);
		footerRow.addView(footerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footerRow, null, false);

		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				scrollState = state;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only a scroll by the user loads more, and only when not every row is shown.
				if (onLoadMoreListener == null || isLoadingMore || isRefreshing()
						|| scrollState == SCROLL_STATE_IDLE || visibleItemCount >= totalItemCount) {
					return;
				}
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					onLoadMore();
				}
			}
		});
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	/**
	 * Starts a load-more: shows the footer and calls the OnLoadMoreListener. Reaching the last row
	 * comes here.
	 */
	public void onLoadMore() {
		isLoadingMore = true;
		footerView.setVisibility(VISIBLE);
		if (onLoadMoreListener != null) {
			onLoadMoreListener.onLoadMore();
		}
	}

	/**
	 * Called by the app when its next rows are in: the footer hides again.
	 */
	public void onLoadMoreComplete() {
		isLoadingMore = false;
		footerView.setVisibility(GONE);
	}
}
