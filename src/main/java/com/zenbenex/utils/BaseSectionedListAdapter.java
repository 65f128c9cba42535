/*
 * Expandable list adapter that answers counts and items by index into two parallel lists, with the
 * i-th group heading the i-th child list. getChildrenCount looks up children with a group
 * position, so the two lists must stay the same length. Creating the views is left to subclasses.
 */
package com.zenbenex.utils;

import android.widget.BaseExpandableListAdapter;

import java.util.List;

/**
 * Expandable list adapter over sections: groups.get(i) heads children.get(i). Both lists are kept
 * by reference, so changes to them show after notifyDataSetChanged. Subclasses draw the views.
 */
public abstract class BaseSectionedListAdapter<G, C> extends BaseExpandableListAdapter {

    private final List<G> groups;
    private final List<List<C>> children;

    public BaseSectionedListAdapter(List<G> groups, List<List<C>> children) {
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public G getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    /**
     * Ids are plain positions, and the same child id repeats in every group. They change whenever
     * items move, and hasStableIds reports false to match.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
