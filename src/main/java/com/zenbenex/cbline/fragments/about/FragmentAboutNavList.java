/*
 * Loads the same about content as a selectable list of titles inside a PagedListFragment. Tapping
 * a title hands its HTML content to the host activity, which shows it in a FragmentAboutContent.
 * The loader is made in onAttach, the first request starts in onViewCreated, onStop cancels a
 * pending request and onStart repeats it while no adapter exists. When the host reports a content
 * frame, the first item is clicked automatically so both panes show content.
 */
package com.zenbenex.cbline.fragments.about;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ContentChangeListener;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.models.ContentData;
import com.zenbenex.cbline.fragments.utils.PagedListFragment;

import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentAboutNavList extends PagedListFragment {

    private AboutLoader aboutLoader;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateData();
    }

    private void updateData() {
        aboutLoader.startLoading(new DataProvider.DataListener<List<ContentData>>() {
            @Override
            public void onResponse(List<ContentData> response) {
                if (response.size() > 0) {
                    // The adapter holds the whole response, first item included; each row shows
                    // only the item's title, parsed as HTML when it is not empty.
                    setListAdapter(new ArrayAdapter<ContentData>(getActivity(), R.layout.list_item_about_title, response) {

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            if (convertView == null) {
                                // Inflates a row only when no recycled view is given.
                                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_about_title, parent, false);
                            }

                            TextView textView = convertView.findViewById(R.id.title);
                            ContentData item = getItem(position);
                            if (TextUtils.isEmpty(item.title)) {
                                textView.setText(item.title);
                            } else {
                                textView.setText(Html.fromHtml(item.title));
                            }
                            return convertView;
                        }
                    });

                    // Single choice mode keeps the tapped row marked as the current selection.
                    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    selectFirstItem();
                } else {
                    // With no items, the list area is shown with an empty-list message.
                    setListShown(true);
                    setEmptyText(getString(R.string.list_is_empty));
                }
            }
        }, new ToastedErrorHandler(getActivity()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        aboutLoader = new AboutLoader(ApplicationCBLine.getInstance().getDataProvider());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A request that onStop cancelled before the list came is made again.
        if (!aboutLoader.isStarted() && getListAdapter() == null) {
            updateData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending request so its callback does not set an adapter on a stopped fragment.
        aboutLoader.cancel();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        FragmentActivity activity = getActivity();
        // A host that is not a ContentChangeListener gets no content change on a click.
        if(activity instanceof ContentChangeListener) {
            // Positions without an adapter item are ignored.
            if(position < getListAdapter().getCount()) {
                ContentData item = (ContentData) getListAdapter().getItem(position);
                Bundle args = new Bundle();
                args.putString(FragmentAboutContent.CONTENT_TAG, item.content);
                ContentChangeListener listener = (ContentChangeListener) activity;
                // Sends the title, the fragment class name and the content in arguments;
                // FragmentAboutContent reads the content back under the same CONTENT_TAG key.
                listener.showNewContent(item.title, FragmentAboutContent.class.getName(), args);
            }
        }
    }

    /**
     * Selects first item of the list when the activity has a content frame.
     */
    public void selectFirstItem() {
        if(hasContentFrame()) {
            // Posting runs the click after the current message, once the list has taken its new
            // adapter; a click at position 0 reaches onListItemClick as a tap would.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getListView().performItemClick(null, 0, 0);
                }
            });
        }
    }

    /**
     * Indicates presence of a content frame on parent activity.
     * @return true - for dual-pane {@link View}, otherwise false.
     */
    public boolean hasContentFrame() {
        // Only a ContentChangeListener host can report a content frame; any other host counts as
        // single-pane.
        FragmentActivity activity = getActivity();
        if(activity instanceof ContentChangeListener) {
            return ((ContentChangeListener) activity).hasContentFrame();
        }
        return false;
    }
}
