/*
 * Binds one channel to a reused list row. getChannelsView inflates the layout once and keeps a
 * helper in the view tag. On every call it sets the name, clears the member count, and shows or
 * hides the private, accepted and close views from the channel's type and access. The close view
 * carries the bound channel in its tag, so the shared click handler reports whichever channel the
 * row shows at that moment.
 */
package com.zenbenex.cbline.viewhelpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.zenbenex.cbline.domain.models.ChannelBaseData;

import ru.nortevel.cbline.R;

public class ChannelsViewHelper {
    private TextView title;
    private TextView membersCount;
    private View close, accepted, privateIndicator;

    public ChannelsViewHelper(View view, OnItemClickListener<ChannelBaseData> removeListener) {
        title = view.findViewById(R.id.title);
        membersCount = view.findViewById(R.id.membersCount);
        close = view.findViewById(R.id.close);
        accepted = view.findViewById(R.id.accepted);
        privateIndicator = view.findViewById(R.id.privateIndicator);
        // The listener is captured only when the row is first created; a later call with a
        // different listener has no effect on a reused row.
        if (removeListener != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChannelBaseData subscribeData = (ChannelBaseData) v.getTag();
                    removeListener.onItemClick(subscribeData);
                }
            });
        }
    }

    public static View getChannelsView(@LayoutRes int layoutResID, View convertView, ViewGroup parent,
                                       ChannelBaseData item, OnItemClickListener<ChannelBaseData> removeListener) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResID, parent, false);
            convertView.setTag(new ChannelsViewHelper(convertView, removeListener));
        }
        ChannelsViewHelper helper = (ChannelsViewHelper) convertView.getTag();
        helper.title.setText(item.name);
        // Cleared on every bind so a reused row shows no stale count.
        helper.membersCount.setText("");
        // Must be set on every bind: the close handler reads this tag, not a field, to find the
        // channel.
        helper.close.setTag(item);
        // Only TYPE_PRIVATE shows the indicator; public and unknown types both hide it.
        switch (item.type) {
            case ChannelBaseData.TYPE_PUBLIC:
                helper.privateIndicator.setVisibility(View.GONE);
                break;
            case ChannelBaseData.TYPE_PRIVATE:
                helper.privateIndicator.setVisibility(View.VISIBLE);
                break;
            default:
                helper.privateIndicator.setVisibility(View.GONE);
                break;
        }
        // Denied hides accepted and close and keeps the count's space with INVISIBLE, granted
        // shows the accepted mark, and full shows close, the only case where a removal click can
        // happen. Unknown values make all three INVISIBLE, so the row keeps its spacing.
        switch (item.access) {
            case ChannelBaseData.ACCESS_DENIED:
                helper.accepted.setVisibility(View.GONE);
                helper.close.setVisibility(View.GONE);
                helper.membersCount.setVisibility(View.INVISIBLE);
                break;
            case ChannelBaseData.ACCESS_GRANTED:
                helper.accepted.setVisibility(View.VISIBLE);
                helper.close.setVisibility(View.GONE);
                helper.membersCount.setVisibility(View.VISIBLE);
                break;
            case ChannelBaseData.ACCESS_FULL:
                helper.accepted.setVisibility(View.GONE);
                helper.close.setVisibility(View.VISIBLE);
                helper.membersCount.setVisibility(View.VISIBLE);

                break;
            default:
                helper.accepted.setVisibility(View.INVISIBLE);
                helper.close.setVisibility(View.INVISIBLE);
                helper.membersCount.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
