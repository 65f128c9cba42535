/*
 * Hosts a navigation fragment beside an optional content pane, each named by class in the
 * arguments. When the layout has a content pane, content requests from NavigationFragmentHelper
 * broadcasts replace the fragment in that pane. When it has none, the requested class opens as a
 * sub-activity instead. The broadcast helper exists only between onStart and onStop. The activity
 * title follows the shown content and goes back to the starting title when the content is hidden.
 */
package com.zenbenex.cbline.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenbenex.cbline.activities.ActivitySubEvented;

import ru.nortevel.cbline.R;

public class NavigationFragment extends Fragment implements NavigationFragmentHelper.ContentListener {
	private static final String NAVIGATION_FRAGMENT = "navigation_fragment";
	private static final String NAVIGATION_BUNDLE = "navigation_bundle";
	private static final String CONTENT_FRAGMENT = "content_fragment";
	private static final String CONTENT_BUNDLE = "content_bundle";
	private static final String MAIN_TITLE = "main_title";

	/**
	 * navigationBundle becomes the navigation fragment's arguments. Any argument may be null.
	 */
	public static Bundle createBundle(String navigationFragment, Bundle navigationBundle, String contentFragment, Bundle contentBundle, String mainTitle) {
		// The keys are private, so these arguments should be built through createBundle for
		// onViewCreated to read them back.
		Bundle bundle = new Bundle();
		bundle.putBundle(NAVIGATION_BUNDLE, navigationBundle);
		bundle.putBundle(CONTENT_BUNDLE, contentBundle);

		bundle.putString(NAVIGATION_FRAGMENT, navigationFragment);
		bundle.putString(CONTENT_FRAGMENT, contentFragment);
		bundle.putString(MAIN_TITLE, mainTitle);
		return bundle;
	}

	public static Bundle createBundle(String navigationFragment, Bundle navigationBundle) {
		return createBundle(navigationFragment, navigationBundle, null, null, null);
	}
	
	/**
	 * Sets up only the navigation side; no content fragment is named, so the pane starts hidden.
	 */
	public static Fragment create(Context context, String navigationFragment, Bundle navigationBundle, String mainTitle) {
		Bundle bundle = createBundle(navigationFragment, navigationBundle, null, null, mainTitle);

		return Fragment.instantiate(context, NavigationFragment.class.getName(), bundle);
	}

	private View contentFrame;
	private Fragment navFragment;
	private CharSequence originalTitle;
	private NavigationFragmentHelper fragmentNavigationHelper;

	@Override
	public void onStart() {
		super.onStart();
		// Created fresh on every start. onStop unregisters it, so broadcasts sent while the
		// fragment is stopped are not handled.
		fragmentNavigationHelper = new NavigationFragmentHelper(getContext(), this);
	}

	@Override
	public void onStop() {
		super.onStop();
		fragmentNavigationHelper.unregister();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.navigations, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();

		contentFrame = view.findViewById(R.id.navigationContent);
		// The content pane stays hidden until setContent, or an initial content with its bundle,
		// shows it.
		if (contentFrame != null)
			contentFrame.setVisibility(View.GONE);

		if (args != null) {
			Bundle rightBundle = args.getBundle(CONTENT_BUNDLE);
			Bundle leftNavigationBundle = args.getBundle(NAVIGATION_BUNDLE);
			String contentFragmnent = args.getString(CONTENT_FRAGMENT);
			String navigationFragment = args.getString(NAVIGATION_FRAGMENT);
			String mainTitle = args.getString(MAIN_TITLE);

			// The title is applied before originalTitle is read below, so hideContent restores
			// this main title rather than the activity's earlier one.
			if (!TextUtils.isEmpty(mainTitle))
				getActivity().setTitle(mainTitle);

			// A content fragment is placed only when the layout has a content pane, and the pane
			// is shown only when that content also has a bundle.
			if (contentFragmnent != null) {
				if (contentFrame != null) {
					setFragment(R.id.navigationContent, contentFragmnent, rightBundle, CONTENT_FRAGMENT, false);
					if (rightBundle != null && contentFrame != null)
						contentFrame.setVisibility(View.VISIBLE);
				}
			}

			if (navigationFragment != null) {
				// The navigation fragment is placed only when the layout includes navFrame.
				if (view.findViewById(R.id.navFrame) != null)
					setFragment(R.id.navFrame, navigationFragment, leftNavigationBundle, NAVIGATION_FRAGMENT, false);
			}
		}
		// Read after any main title was set, so hideContent returns to this title.
		originalTitle = getActivity().getTitle();
	}

	/**
	 * Without forceNew, a fragment already held under the tag is reused, for example one the child
	 * manager restored after recreation, and the given bundle is then unused. navFragment always
	 * ends up as the last fragment placed, so activity results go to it.
	 */
	protected void setFragment(int frameId, String className, Bundle bundle, String tag, boolean forceNew) {
		FragmentManager fragmentManager = getChildFragmentManager();
		navFragment = fragmentManager.findFragmentByTag(tag);
		if (forceNew || navFragment == null) {
			navFragment = Fragment.instantiate(getActivity(), className, bundle);
		}
		// commitAllowingStateLoss lets the swap run even after the state is saved, at the cost of
		// the change being dropped if the state is later restored.
		fragmentManager.beginTransaction().replace(frameId, navFragment, tag).commitAllowingStateLoss();
	}

	public void showContent(String className, Bundle bundle, String title) {
		getActivity().setTitle(title);
		// forceNew makes a new instance on every call, so new content replaces the old instead of
		// reusing it by tag.
		setFragment(R.id.navigationContent, className, bundle, CONTENT_FRAGMENT, true);
	}

	@Override
	public void setContent(String fullClassName, String className, Bundle bundle, String title, int requestCode) {
		// In two-pane layouts the content is embedded by its className. Otherwise fullClassName
		// opens as a sub-activity. A requestCode of -1 means no result is awaited.
		if (contentFrame != null) {
			contentFrame.setVisibility(View.VISIBLE);
			showContent(className, bundle, title);
		} else {
			if (requestCode != -1) {
				ActivitySubEvented.startSubActivityForResult(this, requestCode, fullClassName,
						"content " + title, bundle, title, 0);
			} else {
				ActivitySubEvented.startSubActivity(getActivity(), fullClassName, "content " + title, bundle, title, 0);
			}
		}
	}

	@Override
	public void hideContent() {
		if (contentFrame != null) {
			FragmentManager fragmentManager = getChildFragmentManager();
			// Removes the content fragment, not whichever fragment setFragment placed last.
			Fragment content = fragmentManager.findFragmentByTag(CONTENT_FRAGMENT);
			// Only the embedded fragment is removed. In single-pane layouts just the title is
			// restored.
			if (content != null) {
				fragmentManager.beginTransaction().remove(content).commitAllowingStateLoss();
			}
			contentFrame.setVisibility(View.GONE);
		}
		getActivity().setTitle(originalTitle);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed to the last fragment placed, either the navigation fragment or the
		// content fragment. super is not called.
		if (navFragment != null) {
			navFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

}
