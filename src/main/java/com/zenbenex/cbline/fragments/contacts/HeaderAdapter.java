/*
 * Supplies exactly one item, a row inflated from the given layout whose click goes to the given
 * listener, so it can serve as a fixed header inside a RecyclerView adapter group.
 */
package com.zenbenex.cbline.fragments.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class HeaderAdapter extends RecyclerView.Adapter<HeaderAdapter.HeaderViewHolder> {

    private int layoutResId;
    private View.OnClickListener headerClickListener;

    public HeaderAdapter(int layoutResId, View.OnClickListener headerClickListener) {
        this.layoutResId = layoutResId;
        this.headerClickListener = headerClickListener;
    }

    @Override
    public HeaderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HeaderViewHolder headerViewHolder, int position) {
        // The listener is attached on every bind, so a recycled view gets it again.
        headerViewHolder.itemView.setOnClickListener(headerClickListener);
    }

    @Override
    public int getItemCount() {
        // Fixed at one, so the header appears once no matter what data the other adapters hold.
        return 1;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }
}
