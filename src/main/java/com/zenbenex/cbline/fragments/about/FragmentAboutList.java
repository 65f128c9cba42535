/*
 * Loads the about content through an AboutLoader and shows it as an expandable list. The first
 * item of the response becomes a header above the list, and each later item becomes a group whose
 * title expands into one child holding its content. The loader is made in onAttach, so it exists
 * before onViewCreated starts the first request. onStop cancels a pending request, and onStart
 * repeats it only while no request is open and no adapter has been set.
 */
package com.zenbenex.cbline.fragments.about;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.models.ContentData;

import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentAboutList extends Fragment {

    private ExpandableListView expandableList;
    /**
     * Created in onAttach; every request in this fragment goes through it.
     */
    private AboutLoader aboutLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_expandable_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        expandableList = view.findViewById(R.id.expandableList);
        // The response callback writes into expandableList, so the view must be looked up before
        // the request starts.
        updateData();
    }

    private void updateData() {
        aboutLoader.startLoading(new DataProvider.DataListener<List<ContentData>>() {
            @Override
            public void onResponse(List<ContentData> response) {
                // An empty response sets no adapter, so after the next stop and start the onStart
                // check still finds no list and requests again.
                if (response.size() > 0) {
                    ContentData header = response.get(0);
                    // Example: a response of four items gives a header from item 0 and three
                    // groups from items 1 to 3; subList is a view backed by the response list.
                    List<ContentData> items = response.subList(1, response.size());
                    AboutAdapter adapter = new AboutAdapter(getActivity(), items);
                    expandableList.addHeaderView(createHeader(header, expandableList));
                    expandableList.setAdapter(adapter);
                }
            }
        }, new ToastedErrorHandler(getActivity()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built here rather than in onViewCreated, so onStart and onStop always find a loader.
        aboutLoader = new AboutLoader(ApplicationCBLine.getInstance().getDataProvider());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A request that onStop cancelled before the list came is made again.
        if (!aboutLoader.isStarted() && expandableList.getExpandableListAdapter() == null) {
            updateData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending request so its callback does not touch the views after the fragment
        // stops; onStart makes it again.
        aboutLoader.cancel();
    }

    /**
     * Inflates the header against the list for its layout params without attaching it; the header
     * text is set as plain text, not rendered from HTML.
     */
    private View createHeader(ContentData header, ExpandableListView expandableList) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.list_header_about, expandableList, false);
        TextView textView = root.findViewById(R.id.content);
        textView.setText(header.content);
        return root;
    }

    /**
     * Adapter over the items after the header: one group per item, titled by its title, each with
     * exactly one child showing its content.
     */
    public class AboutAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<ContentData> items;

        AboutAdapter(Context context, List<ContentData> items) {
            this.context = context;
            this.items = items;
        }

        public Context getContext() {
            return context;
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return items.get(groupPosition).title;
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).content;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every id is 0 and hasStableIds returns false, so the list does not track rows by id.
            return 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each group has exactly one child, the item's content.
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View result = convertView;
            // Reuses a recycled row when one is given and inflates a new one only when convertView
            // is null.
            if (result == null) {
                result = LayoutInflater.from(getContext()).inflate(R.layout.list_section_info_box, parent, false);
            }

            CharSequence title = getGroup(groupPosition);
            CheckedTextView tv = result.findViewById(R.id.title);
            // Only a non-empty title is parsed as HTML; an empty or null one is set directly.
            if (TextUtils.isEmpty(title)) {
                tv.setText(title);
            } else {
                tv.setText(Html.fromHtml((String) title));
            }
            // The checked state follows expansion, so the title's check mark shows whether the
            // group is open.
            tv.setChecked(isExpanded);
            return result;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                result = LayoutInflater.from(getContext()).inflate(R.layout.list_item_info_box, parent, false);
            }

            CharSequence content = getChild(groupPosition, childPosition);
            // The root view of list_item_info_box is cast to a TextView, so that layout must have
            // a TextView as its root.
            TextView tv = (TextView) result;
            if (TextUtils.isEmpty(content)) {
                tv.setText(content);
            } else {
                tv.setText(Html.fromHtml((String) content));
            }
            return result;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children cannot be selected; only the group rows respond by expanding and
            // collapsing.
            return false;
        }
    }
}
