// Stand-in for the compound adapter library (compountadapter): one RecyclerView adapter showing
// several adapters one after the other. Positions are mapped to the part holding them, each
// part's view types get their own group-wide numbers, and the parts' change notifications are
// passed on with shifted positions.
package com.negusoft.compountadapter.recyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterGroup extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Part> parts = new ArrayList<>();
    // Group-wide view type -> the part and its own view type.
    private final List<Part> typeParts = new ArrayList<>();
    private final List<Integer> typeLocal = new ArrayList<>();
    private final Map<Part, Map<Integer, Integer>> typeIds = new HashMap<>();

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

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(offset() + positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(offset() + positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(offset() + positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(offset() + positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // A moved range stays inside its part.
            int offset = offset();
            for (int i = 0; i < itemCount; i++) {
                notifyItemMoved(offset + fromPosition + i, offset + toPosition + i);
            }
        }
    }

    public AdapterGroup() {
    }

    // Appends an adapter after those already added.
    public void addAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        Part part = new Part(adapter);
        int start = getItemCount();
        parts.add(part);
        typeIds.put(part, new HashMap<Integer, Integer>());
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
        Part part = partAt(position);
        int local = part.adapter.getItemViewType(position - part.offset());
        Map<Integer, Integer> ids = typeIds.get(part);
        Integer id = ids.get(local);
        if (id == null) {
            id = typeParts.size();
            typeParts.add(part);
            typeLocal.add(local);
            ids.put(local, id);
        }
        return id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return typeParts.get(viewType).adapter.onCreateViewHolder(parent, typeLocal.get(viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Part part = partAt(position);
        part.adapter.onBindViewHolder(holder, position - part.offset());
    }
}
