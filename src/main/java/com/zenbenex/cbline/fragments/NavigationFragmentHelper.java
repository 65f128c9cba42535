/*
 * Carries content requests between screens as app-local broadcasts. The static setContent and
 * hideContent methods pack class names, bundle, title and request code into an intent limited to
 * this app's package. An instance registers a receiver for the two actions and passes each request
 * to its ContentListener, until unregister is called. The request code -1 means no result is
 * expected, both when sending and when a received intent lacks the extra.
 */
package com.zenbenex.cbline.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Build;

public class NavigationFragmentHelper {

	public static final String FIELD_CONTENT_FRAGMENT_EMBEDDED = "com.zenbenex.cbline.fragments.FIELD_CONTENT_FRAGMENT_EMBEDDED";
	public static final String FIELD_CONTENT_FRAGMENT = "com.zenbenex.cbline.fragments.FIELD_CONTENT_FRAGMENT";
	public static final String FIELD_CONTENT_BUNDLE = "com.zenbenex.cbline.fragments.FIELD_CONTENT_BUNDLE";
	public static final String FIELD_CONTENT_TITLE = "com.zenbenex.cbline.fragments.FIELD_CONTENT_TITLE";
	public static final String FIELD_CONTENT_REQUEST_CODE = "com.zenbenex.cbline.fragments.FIELD_CONTENT_REQUEST_CODE";

	public static final String EVENT_SET_CONTENT = "com.zenbenex.cbline.fragments.EVENT_SET_CONTENT";
	public static final String EVENT_HIDE_CONTENT = "com.zenbenex.cbline.fragments.EVENT_HIDE_CONTENT";

	/**
	 * With a single class name, the same class is used both for the embedded pane and for the
	 * sub-activity.
	 */
	public static void setContent(Context context, String fullClassName, Bundle bundle, String title) {
		setContent(context, fullClassName, fullClassName, bundle, title, -1);
	}

	public static void setContent(Context context, String fullClassName, Bundle bundle, String title, int requestCode) {
		setContent(context, fullClassName, fullClassName, bundle, title, requestCode);
	}

	public static void setContent(Context context, String fullClassName, String className, Bundle bundle, String title) {
		setContent(context, fullClassName, className, bundle, title, -1);
	}

	public static void setContent(Context context, String fullClassName, String className, Bundle bundle, String title,
			int requestCode) {

		Intent intent = new Intent(EVENT_SET_CONTENT);
		// Setting the package limits delivery to receivers in this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra(FIELD_CONTENT_FRAGMENT, fullClassName);
		intent.putExtra(FIELD_CONTENT_FRAGMENT_EMBEDDED, className);
		intent.putExtra(FIELD_CONTENT_BUNDLE, bundle);
		intent.putExtra(FIELD_CONTENT_TITLE, title);
		intent.putExtra(FIELD_CONTENT_REQUEST_CODE, requestCode);

		context.sendBroadcast(intent);
	}

	public static void hideContent(Context context) {
		Intent intent = new Intent(EVENT_HIDE_CONTENT);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	private Context context;
	private ContentListener eventsListener;
	private ContentReceiver receiver;

	/**
	 * Registration happens in the constructor, so each instance must be paired with exactly one
	 * unregister call. NavigationFragment does this in onStart and onStop.
	 */
	public NavigationFragmentHelper(Context context, ContentListener eventsListener) {
		this.context = context;
		this.eventsListener = eventsListener;
		receiver = new ContentReceiver();

		// Only these two actions reach the receiver, and onReceive has a case for each.
		IntentFilter filter = new IntentFilter();
		filter.addAction(NavigationFragmentHelper.EVENT_SET_CONTENT);
		filter.addAction(NavigationFragmentHelper.EVENT_HIDE_CONTENT);

		// RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions here; before API 33,
		// which ignores it, the app's own signature permission does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}


	public void unregister() {
		context.unregisterReceiver(receiver);
	}

	public interface ContentListener {
		/**
		 * fullClassName is the class started as a sub-activity. className is the class embedded in
		 * the content pane.
		 */
		void setContent(String fullClassName, String className, Bundle bundle, String title, int requestCode);
		/**
		 * Called when hideContent broadcasts. NavigationFragment clears its pane and restores its
		 * title here.
		 */
		void hideContent();
	}


	/**
	 * An inner class so it can reach the helper's eventsListener. It runs on the main thread of
	 * the context it was registered with.
	 */
	public class ContentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case NavigationFragmentHelper.EVENT_SET_CONTENT: {
					String fullClassName = intent.getStringExtra(NavigationFragmentHelper.FIELD_CONTENT_FRAGMENT);
					String className = intent.getStringExtra(NavigationFragmentHelper.FIELD_CONTENT_FRAGMENT_EMBEDDED);
					Bundle bundle = intent.getBundleExtra(NavigationFragmentHelper.FIELD_CONTENT_BUNDLE);
					String title = intent.getStringExtra(NavigationFragmentHelper.FIELD_CONTENT_TITLE);
					// A missing request code reads as -1, the same value the shorter setContent
					// overloads send.
					int requestCode = intent.getIntExtra(NavigationFragmentHelper.FIELD_CONTENT_REQUEST_CODE, -1);
					eventsListener.setContent(fullClassName, className, bundle, title, requestCode);
					break;
				}
				case NavigationFragmentHelper.EVENT_HIDE_CONTENT: {
					eventsListener.hideContent();
					break;
				}
			}
		}
	}

}
