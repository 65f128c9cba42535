/*
 * Binds one channel row of a list. getChannelsView inflates the layout on first use and stores a
 * ChannelsViewHelperNew in the row's tag, so later calls reuse the child views it looked up and
 * only refill them from a ChannelListItem. The item is also set as the tag of the close and
 * favorite buttons. That way the click handlers, attached once in the constructor, report
 * whichever item the recycled row shows at the moment of the tap. The item's access level decides
 * whether close and the member count are visible and whether the private indicator is selected.
 */
package com.zenbenex.cbline.viewhelpers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.nortevel.cbline.R;

public class ChannelsViewHelperNew {

    private final View favorite;
    private TextView title;
    private TextView membersCount;
    private View close;
    private View accepted;
    private View privateIndicator;
    private OnItemClickListener<ChannelListItem> removeListener;
    private final TextView description;
    private final ImageView image;

    /**
     * Plain data for one row. access is compared against the three ACCESS_ constants in
     * getChannelsView; any other value takes the default branch there, which makes both close and
     * the member count invisible.
     */
    public static class ChannelListItem {
        public long id;
        public String name;
        public String img;
        public String description;
        public long members;
        public boolean isFavorite;
        public boolean isPublic;
        public boolean isActivated;
        public int access = ACCESS_DENIED; // default value
        public static final int ACCESS_DENIED = 0;
        public static final int ACCESS_GRANTED = 1;
        public static final int ACCESS_FULL = 2;
    }

    /**
     * Looks up the child views once per inflated row. The close handler is attached only when a
     * remove listener is given. The favorite handler is always attached and calls favoriteListener
     * on every tap, so that listener has to be supplied.
     */
    public ChannelsViewHelperNew(View view, final OnItemClickListener<ChannelListItem> removeListener,
                                 final OnItemCheckListener<ChannelListItem> favoriteListener) {
        this.title = view.findViewById(R.id.title);
        this.membersCount = view.findViewById(R.id.membersCount);
        this.close = view.findViewById(R.id.close);
        this.accepted = view.findViewById(R.id.accepted);
        this.privateIndicator = view.findViewById(R.id.privateIndicator);
        this.description = view.findViewById(R.id.description);
        this.favorite = view.findViewById(R.id.favorite);
        this.image = view.findViewById(R.id.image);

        this.removeListener = removeListener;
        this.favoriteListener = favoriteListener;
        if (removeListener != null)
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getChannelsView sets this tag on every bind, so the item is the one the row
                    // shows now, not the one present when the handler was created.
                    ChannelListItem item = (ChannelListItem) v.getTag();
                    removeListener.onItemClick(item);
                }
            });
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favorite state is flipped in place before the listener runs, so the row
                // shows the tap at once; the next bind resets it from item.isFavorite.
                boolean newSelectedState = !favorite.isSelected();
                favorite.setSelected(newSelectedState);
                ChannelListItem item = (ChannelListItem) v.getTag();
                favoriteListener.onItemChecked(item, newSelectedState);
            }
        });
    }

    private OnItemCheckListener<ChannelListItem> favoriteListener;

    /**
     * viewId is the layout to inflate, and view is the recycled row or null. The returned row is
     * either that row refilled or a newly inflated one.
     */
    public static View getChannelsView(int viewId, View view, ViewGroup viewGroup,
                                       ChannelListItem item,
                                       OnItemClickListener<ChannelListItem> removeListener,
                                       OnItemCheckListener<ChannelListItem> favoriteListener) {
        Context context = viewGroup.getContext();
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(viewId, viewGroup, false);
            view.setTag(new ChannelsViewHelperNew(view, removeListener, favoriteListener));
        }
        ChannelsViewHelperNew viewHelper = (ChannelsViewHelperNew) view.getTag();
        viewHelper.title.setText(item.name);
        // TextView has no setText overload for a long, so the count is turned into its decimal
        // text; 42 becomes "42".
        viewHelper.membersCount.setText("" + item.members);
        viewHelper.description.setText(item.description);
        viewHelper.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        viewHelper.close.setTag(item);
        viewHelper.favorite.setTag(item);
        viewHelper.image.setVisibility(TextUtils.isEmpty(item.img) ? View.GONE : View.VISIBLE);
        viewHelper.favorite.setSelected(item.isFavorite);
        // Picasso rejects an empty or blank path; null clears the image.
        Picasso.get().load(item.img == null || item.img.trim().isEmpty() ? null : item.img).into(viewHelper.image);
        viewHelper.privateIndicator.setVisibility(item.isPublic ? View.GONE : View.VISIBLE);
        // The activated state goes on the whole row, not on one child.
        view.setActivated(item.isActivated);
        // ACCESS_GRANTED and ACCESS_FULL both show the member count and select the private
        // indicator. Only ACCESS_FULL can show close, and only when the helper was created with a
        // remove listener. ACCESS_DENIED removes close with GONE, but keeps the count's space with
        // INVISIBLE.
        switch (item.access) {
            case ChannelListItem.ACCESS_GRANTED: {
                viewHelper.close.setVisibility(View.GONE);
                viewHelper.membersCount.setVisibility(View.VISIBLE);
                viewHelper.privateIndicator.setSelected(true);
                break;
            }
            case ChannelListItem.ACCESS_FULL: {
                if (viewHelper.removeListener != null)
                    viewHelper.close.setVisibility(View.VISIBLE);
                viewHelper.membersCount.setVisibility(View.VISIBLE);
                viewHelper.privateIndicator.setSelected(true);
                break;
            }
            case ChannelListItem.ACCESS_DENIED: {
                viewHelper.close.setVisibility(View.GONE);
                viewHelper.membersCount.setVisibility(View.INVISIBLE);
                viewHelper.privateIndicator.setSelected(false);
                break;
            }
            default: {
                viewHelper.close.setVisibility(View.INVISIBLE);
                viewHelper.membersCount.setVisibility(View.INVISIBLE);
                break;
            }
        }
        return view;
    }

}
