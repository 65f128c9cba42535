/*
 * Puts a SwipeRefreshLayout around the list view that ListFragment builds, in the list's old slot
 * in its parent, so sibling views keep their order and the wrapper takes over the list's layout
 * params. The wrapper reference lives only between onCreateView and onDestroyView. The two setters
 * pass through to it and do nothing outside that window.
 */
package com.zenbenex.cbline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * ListFragment whose list view sits in a SwipeRefreshLayout. ListFragment's own progress container
 * and empty text stay where they are, beside the refresh layout in the list container.
 */
public class SwipeRefreshListFragment extends ListFragment {

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        View list = root.findViewById(android.R.id.list);
        // If the base layout has no list with a ViewGroup parent, the root goes back unwrapped and
        // swipeRefreshLayout stays null, so the setters below do nothing.
        if (list != null && list.getParent() instanceof ViewGroup) {
            // The refresh layout takes the list's place and layout params; the list fills it.
            ViewGroup listContainer = (ViewGroup) list.getParent();
            int index = listContainer.indexOfChild(list);
            ViewGroup.LayoutParams params = list.getLayoutParams();
            // The list must leave its parent before the refresh layout can take it, because a view
            // has only one parent.
            listContainer.removeView(list);
            swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
            swipeRefreshLayout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Putting the wrapper back at the old index keeps the list in the same place among its
            // siblings.
            listContainer.addView(swipeRefreshLayout, index, params);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // Cleared so the fragment holds no destroyed view; after this the setters do nothing.
        swipeRefreshLayout = null;
        super.onDestroyView();
    }

    /**
     * Does nothing while there is no view.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(listener);
        }
    }

    /**
     * Shows or hides the refresh indicator; does nothing while there is no view.
     */
    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }
}
