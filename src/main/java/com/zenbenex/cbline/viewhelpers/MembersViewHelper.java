/*
 * Binds one member row. getMembersView inflates the layout once, stores a MembersViewHelper in the
 * row's tag, and on each call sets the name, last activity, distance and avatar. The caller's
 * flags decide whether the remove and voice views are shown. The member is stored as the remove
 * button's tag, so the click handler attached in the constructor reports the member the recycled
 * row currently shows.
 */
package com.zenbenex.cbline.viewhelpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.models.MemberData;
import com.squareup.picasso.Picasso;

import ru.nortevel.cbline.R;

public class MembersViewHelper {

    private TextView title;
    private TextView distance;
    private TextView lastActivity;
    private View remove;
    private View voice;
    private ImageView image;
    private final Drawable defaultDrawable;

    /**
     * The remove handler is attached only when a listener is given. It reads the member from the
     * button's tag, which getMembersView refreshes on every bind.
     */
    public MembersViewHelper(View view, final OnItemClickListener<MemberData> removeListener, DataProvider dataProvider) {
        this.title = view.findViewById(R.id.title);
        this.distance = view.findViewById(R.id.distance);
        this.lastActivity = view.findViewById(R.id.last_activity);
        this.remove = view.findViewById(R.id.remove);
        this.voice = view.findViewById(R.id.voice);
        this.image = view.findViewById(R.id.userpic);
        this.defaultDrawable = image.getDrawable(); // used as the image placeholder
        if (removeListener != null)
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        MemberData item = (MemberData) v.getTag();
                        removeListener.onItemClick(item);
                }
            });
    }

    /**
     * distance is text the caller has already formatted. voiceEnabled and removeEnabled only
     * toggle visibility, so the remove button can be shown even when no listener was attached.
     */
    public static View getMembersView(int viewId, View view, ViewGroup viewGroup,
                                      MemberData member, String distance,
                                      boolean voiceEnabled, boolean removeEnabled,
                                      OnItemClickListener<MemberData> removeListener, DataProvider dataProvider) {
        Context context = viewGroup.getContext();
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(viewId, viewGroup, false);
            view.setTag(new MembersViewHelper(view, removeListener, dataProvider));
        }
        MembersViewHelper viewHelper = (MembersViewHelper) view.getTag();
        // An empty or null distance hides the view entirely instead of leaving a blank gap.
        viewHelper.distance.setVisibility(!TextUtils.isEmpty(distance) ? View.VISIBLE: View.GONE);
        viewHelper.distance.setText(distance);
        viewHelper.remove.setVisibility(removeEnabled ? View.VISIBLE: View.GONE);
        viewHelper.voice.setVisibility(voiceEnabled ? View.VISIBLE: View.GONE);
        // The tag is set even when member is null, so a tap on remove then passes null to the
        // listener.
        viewHelper.remove.setTag(member);
        String imgUrl;
        if (member != null) {
            // Picasso rejects an empty or blank path; null shows the placeholder.
            imgUrl = member.img == null || member.img.trim().isEmpty() ? null : member.img;
            viewHelper.title.setText(member.name);
            viewHelper.lastActivity.setText(member.last_activity);
            viewHelper.lastActivity.setVisibility(TextUtils.isEmpty(member.last_activity) ? View.GONE: View.VISIBLE);
        } else {
            // A null member shows the fixed label "Unknown" with no activity line and only the
            // placeholder image.
            viewHelper.title.setText("Unknown");
            viewHelper.lastActivity.setText("");
            viewHelper.lastActivity.setVisibility(View.GONE);
            imgUrl = null;
        }
        Picasso.get().load(imgUrl).placeholder(viewHelper.defaultDrawable).into(viewHelper.image);
        return view;
    }


}
