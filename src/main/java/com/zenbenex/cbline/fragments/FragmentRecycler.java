/*
 * Base fragment for screens that show a RecyclerView with a linear layout manager, a
 * pull-to-refresh container, a progress bar, and one text view that serves as both the empty view
 * and the error view. Subclasses supply the empty and error messages. Views are looked up in
 * onViewCreated, so every other method here depends on that having run. Pull-to-refresh starts
 * disabled and is enabled only when a refresh listener is set.
 */
package com.zenbenex.cbline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.nortevel.cbline.R;

abstract public class FragmentRecycler extends Fragment {


    private TextView emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View progressBar;
    private LinearLayoutManager layoutManager;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lay_recycler, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        recyclerView = view.findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        emptyView = view.findViewById(R.id.empty_view);
        progressBar = view.findViewById(R.id.progressBar);
        // The swipe gesture stays inactive until setOnRefreshListener is called.
        swipeRefreshLayout.setEnabled(false);
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener){
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(listener);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRefreshing(boolean refresh){
        swipeRefreshLayout.setRefreshing(refresh);
    }

    /**
     * The list and the progress bar always show opposite states: true shows the list and hides
     * progress, false does the reverse. The empty/error view is hidden in both cases.
     */
    public void setListShown(boolean shown) {
        recyclerView.setVisibility(shown ? View.VISIBLE : View.GONE);
        setProgressBarVisibility(!shown);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Use this method to show/hide progressBar clearly
     * @param visible whether the progress bar is shown
     */
    public void setProgressBarVisibility(boolean visible){
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setEmptyView() {
        setupEmptyView(getEmptyText());
    }

    public void setErrorView(View.OnClickListener retryListener) {
        setupErrorView(getErrorText(), retryListener);
    }

    /**
     * Set message in textView for empty state
     */
    protected void setEmptyText(CharSequence message){
        // Changes only the text, not the visibility or click behaviour.
        emptyView.setText(message);
    }

    protected abstract CharSequence getEmptyText();
    protected abstract CharSequence getErrorText();

    /**
     * By default a retry just hides the list and shows progress; subclasses that override this
     * decide what else happens.
     */
    protected void onRetryClick() {
        setListShown(false);
    }

    /**
     * Undoes what setupErrorView sets (clickability, retry listener and button background), so a
     * view that earlier showed an error no longer reacts to taps. The list's visibility is left
     * unchanged.
     */
    protected void setupEmptyView(CharSequence message) {
        emptyView.setClickable(false);
        emptyView.setOnClickListener(null);
        emptyView.setBackgroundDrawable(null);
        emptyView.setText(message);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setTextColor(0xFF6F6F6F);
        setProgressBarVisibility(false);
    }

    /**
     * Makes the message tappable with a button-style background, and tapping it calls
     * retryListener.
     */
    protected void setupErrorView(CharSequence message, View.OnClickListener retryListener) {
        emptyView.setClickable(true);
        emptyView.setOnClickListener(retryListener);
        emptyView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_button_selector));
        emptyView.setTextColor(0xFF6F6F6F);
        emptyView.setText(message);
        emptyView.setVisibility(View.VISIBLE);
        setProgressBarVisibility(false);
    }

}
