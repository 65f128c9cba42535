/*
 * Drives a swipe-refresh list screen from paging load events. onStopLoading and onItemCountChange
 * reveal the list and stop the refresh spinner. onLoadingError turns the list's empty view into a
 * centred retry button whose click calls onRetryClick. The empty and error states share that one
 * view, so setupEmptyView and setupErrorView each reset clickability, background and sizing
 * together. Every handler checks isAdded first, because getString and getListView need an attached
 * fragment.
 */
package com.zenbenex.cbline.fragments.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenbenex.cbline.fragments.SwipeRefreshListFragment;
import com.zenbenex.datapager.PageLoadingStateListener;

import ru.nortevel.cbline.R;

public class PagedListFragment extends SwipeRefreshListFragment implements PageLoadingStateListener, SwipeRefreshLayout.OnRefreshListener {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registers this fragment as its own refresh listener; onRefresh does nothing here, so a
		// pull only shows the spinner until a load event calls setRefreshing(false).
		setOnRefreshListener(this);
	}

	@Override public void onRefresh() { }

	@Override public void onPageRequested() { }

	@Override public void onStartLoading() {
		if(!isAdded()) return;
	}

	@Override public void onStopLoading(int itemCount) {
		if(isAdded()) {
			setListShown(true);
			// Only an empty result restyles the empty view, which undoes any button look left by
			// an earlier onLoadingError.
			if(itemCount == 0) {
				setEmptyText(getEmptyText());
				setupEmptyView(getListView().getEmptyView());
			}
			setRefreshing(false);
		}
	}

	protected CharSequence getEmptyText() {
		return getString(R.string.list_is_empty);
	}

	protected CharSequence getErrorText() {
		return getString(R.string.retry);
	}

	@Override public void onItemCountChange(int itemCount) {
		// A count of zero is ignored here, so the loading state stays until onStopLoading chooses
		// between the list and the empty text.
		if(itemCount > 0 && isAdded()) {
			setListShown(true);
			setRefreshing(false);
		}
	}

	@Override public void onLoadingError() {
		if(isAdded()) {
			setListShown(true);
			setEmptyText(getErrorText());
			View emptyView = getListView().getEmptyView();
			setupErrorView(emptyView);
			// Each error report sets a fresh listener that replaces the previous one, so repeated
			// errors do not stack click handlers.
			emptyView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onRetryClick();
				}
			});
			setRefreshing(false);
		}
	}

	public static void setupErrorView(View emptyView) {
		emptyView.setClickable(true);
		Context context = emptyView.getContext();
		// Converts 100 dp to pixels for the current screen; at density 2.0 this is 200 px.
		int min = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
		emptyView.setMinimumWidth(min);
		emptyView.setBackgroundDrawable(ContextCompat.getDrawable(context, android.R.drawable.btn_default_small));
		// The cast on the next line requires the empty view's parent to be a FrameLayout; any
		// other parent type throws ClassCastException.
		emptyView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
		emptyView.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
		((FrameLayout.LayoutParams) emptyView.getLayoutParams()).gravity = Gravity.CENTER;
	}

	public static void setupEmptyView(View emptyView) {
		// Returns the view to plain text: not clickable and with no background, but with the same
		// centred wrap-content sizing as the error state.
		emptyView.setClickable(false);
		Context context = emptyView.getContext();
		int min = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
		emptyView.setMinimumWidth(min);
		emptyView.setBackgroundDrawable(null);
		emptyView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
		emptyView.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
		((FrameLayout.LayoutParams) emptyView.getLayoutParams()).gravity = Gravity.CENTER;
	}

	protected void onRetryClick() {
		// Hides the list, so the progress indicator shows again; this base version starts no
		// request itself.
		setListShown(false);
	}
}
