// Stand-in for the compound adapter library (compountadapter): one RecyclerView adapter showing
// several adapters one after the other. Positions are mapped to the part holding them, the view
// type is the part's index (each part has one view type), and a part's change notification
// refreshes the whole group.
package com.negusoft.compountadapter.recyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AdapterGroup extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Part> parts = new ArrayList<>();

    private class Part extends RecyclerView.AdapterDataObserver {
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

        @SuppressWarnings("unchecked")
        Part(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
            this.adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        }

        int offset() {
            int offset = 0;
            for (Part part : parts) {
                if (part == this) {
                    break;
                }
                offset += part.adapter.getItemCount();
            }
            return offset;
        }

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    }

    public AdapterGroup() {
    }

    // Appends an adapter after those already added.
    public void addAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        Part part = new Part(adapter);
        int start = getItemCount();
        parts.add(part);
        adapter.registerAdapterDataObserver(part);
        int count = adapter.getItemCount();
        if (count > 0) {
            notifyItemRangeInserted(start, count);
        }
    }

    private Part partAt(int position) {
        int offset = 0;
        for (Part part : parts) {
            int count = part.adapter.getItemCount();
            if (position < offset + count) {
                return part;
            }
            offset += count;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + offset);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Part part : parts) {
            count += part.adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return parts.indexOf(partAt(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return parts.get(viewType).adapter.onCreateViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Part part = partAt(position);
        part.adapter.onBindViewHolder(holder, position - part.offset());
    }
}
