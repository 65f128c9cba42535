/*
 * Feeds contact rows to a RecyclerView and narrows them by a typed query through Android's Filter.
 * originalList holds the full list from the constructor or setDataList, and dataList holds the
 * rows shown now. Filtering always reads originalList, and publishResults swaps in a new dataList
 * and stores the lower-cased query that onBindViewHolder passes to every row. setDataList resets
 * both lists and refreshes the view, so a filtered view is dropped until the filter runs again,
 * though searchText keeps the last query.
 */
package com.zenbenex.cbline.fragments.contacts;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbenex.cbline.viewhelpers.ContactViewHolder;
import com.zenbenex.cbline.viewhelpers.OnItemClickListener;
import com.zenbenex.cbline.viewhelpers.OnItemViewClickListener;

import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;

public class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder>
        implements Filterable{

    /**
     * The rows the RecyclerView shows: the full list, or the latest filtered copy.
     */
    private List<ContactViewHolder.ContactViewModel> dataList;
    /**
     * The source every filter pass searches, so a new query is never applied to an already
     * narrowed list.
     */
    private List<ContactViewHolder.ContactViewModel> originalList;

    private OnItemClickListener<ContactViewHolder.ContactViewModel> onItemClickListener;
    private OnItemViewClickListener<ContactViewHolder.ContactViewModel> onItemViewClickListener;
    /**
     * Null until the first filter result is published, so rows are bound with a null query before
     * then.
     */
    private String searchText;
    private Filter filter;

    public ContactsAdapter(List<ContactViewHolder.ContactViewModel> dataList,
                           OnItemClickListener<ContactViewHolder.ContactViewModel> onItemClickListener,
                           OnItemViewClickListener<ContactViewHolder.ContactViewModel> onItemViewClickListener) {
        this.dataList = dataList;
        // Both fields point to the same list at first; filtering builds new lists and only ever
        // replaces dataList.
        this.originalList = dataList;
        this.onItemClickListener = onItemClickListener;
        this.onItemViewClickListener = onItemViewClickListener;
    }

    public void setDataList(List<ContactViewHolder.ContactViewModel> dataList) {
        this.dataList = dataList;
        this.originalList = dataList;
        this.notifyDataSetChanged();
    }

    /**
     * One filter for the adapter: each query drops the ones still waiting, so no older result is
     * published after a newer one.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Set here, on the main thread, with the rows that onBindViewHolder highlights
                // with it.
                searchText = constraint.toString().toLowerCase();
                // The values are the new list made in performFiltering, so this cast always
                // matches.
                dataList = (List<ContactViewHolder.ContactViewModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this method on a worker thread; publishResults keeps the query for
                // onBindViewHolder.
                String searchText = constraint.toString().toLowerCase();
                FilterResults filteredResults = new FilterResults();
                List<ContactViewHolder.ContactViewModel> filteredArrList = new ArrayList<>();

                for (int i = 0; i < originalList.size(); i++) {
                    ContactViewHolder.ContactViewModel item = originalList.get(i);
                    // A null name is treated as "", which is only matched by the empty query.
                    String name = item.name == null ? "" : item.name.toLowerCase();

                    // A query with no space matches the start of any word, so "an" matches "john
                    // anders". A query with a space must match the start of the whole name, so
                    // "john a" matches it but "anders j" doesn't. An empty query matches every
                    // row, since every word starts with "".
                    if(!searchText.contains(" ")){
                        // split whole name
                        String[] names = name.split(" ");
                        for (String s : names) {
                            // any part of name starts with inputted text
                            if(s.startsWith(searchText)) {
                                filteredArrList.add(item);
                                break;
                            }
                        }
                    } else {
                        // only start word
                        if(name.startsWith(searchText)){
                            filteredArrList.add(item);
                        }
                    }
                }
                filteredResults.count = filteredArrList.size();
                filteredResults.values = filteredArrList;

                Log.e("VALUES", filteredResults.values.toString());

                return filteredResults;
            }
        };
        return filter;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_contact, parent, false);
        return new ContactViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int pos) {
        // After filtering, pos indexes the filtered list, not originalList.
        ContactViewHolder.ContactViewModel model = dataList.get(pos);
        boolean active = isActive(model);
        holder.setup(model, searchText, active, onItemClickListener, onItemViewClickListener);
    }

    protected boolean isActive(ContactViewHolder.ContactViewModel model) {
        // Always false here, so the holder never marks a row active unless a subclass overrides
        // this.
        return false;
    }

    @Override
    public int getItemCount() {
        // The count follows dataList, so it shrinks and grows with the filter.
        return dataList.size();
    }

}
