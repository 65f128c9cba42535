/*
 * A RecyclerView adapter with a single row. It inflates the given layout and puts the given string
 * resource into that layout's R.id.title view. Both resource ids are fixed when the adapter is
 * constructed.
 */
package com.zenbenex.cbline.fragments.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.nortevel.cbline.R;

/**
 * An adapter with exactly one row, inflated from layoutResId, whose R.id.title shows titleResId.
 * Used as a section title inside a grouped list.
 */
public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {

    private int layoutResId;
    private int titleResId;

    public SectionAdapter(int layoutResId, int titleResId) {
        this.layoutResId = layoutResId;
        this.titleResId = titleResId;
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
        return new SectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SectionViewHolder sectionViewHolder, int position) {
        // Every bind sets the same text, because position is always 0.
        sectionViewHolder.title.setText(titleResId);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        public SectionViewHolder(View view) {
            super(view);
            // The layout must hold a TextView with id R.id.title, or binding throws
            // NullPointerException.
            title = view.findViewById(R.id.title);
        }
    }
}
