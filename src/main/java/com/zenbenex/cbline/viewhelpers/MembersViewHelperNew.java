/*
 * Binds one member row from a MemberView. getMembersView inflates the layout once and keeps a
 * MembersViewHelperNew in the row's tag. Each call resets and refills the area, the remove and
 * voice views, the last-activity line, a coloured role badge and the avatar. The member is the
 * remove button's tag, read by the click handler attached in the constructor. The remove button's
 * activated state is cleared for banned and muted members.
 */
package com.zenbenex.cbline.viewhelpers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenbenex.cbline.domain.models.ChannelData;
import com.squareup.picasso.Picasso;

import java.io.Serializable;

import ru.nortevel.cbline.R;

public class MembersViewHelperNew {

    private TextView title;
    private TextView distance;
    private TextView lastActivity;
    private View remove;
    private View voice;
    private ImageView image;
    private final Drawable defaultDrawable;
    private final TextView role;

    /**
     * Row data already prepared for display. lastActivity is a millisecond timestamp, used when
     * above zero; otherwise lastActivityText is shown as given.
     */
    public static class MemberView implements Serializable {
        public String img;
        public String name;
        public String lastActivityText;
        public long lastActivity;
        public long id;
        public String connectionId;
        public CharSequence area;
        public String roleId;
        public String role;
        public boolean isRemovable;
        public boolean isRoleChangeable;

        public MemberView() {
        }
    }

    /**
     * The remove handler is attached only when a listener is given. It reads the member from the
     * button's tag, which getMembersView sets on every bind.
     */
    public MembersViewHelperNew(View view, final OnItemClickListener<MemberView> removeListener) {
        this.title = view.findViewById(R.id.title);
        this.distance = view.findViewById(R.id.distance);
        this.lastActivity = view.findViewById(R.id.last_activity);
        this.remove = view.findViewById(R.id.remove);
        this.voice = view.findViewById(R.id.voice);
        this.image = view.findViewById(R.id.userpic);
        this.defaultDrawable = image.getDrawable(); // used as the image placeholder
        this.role = view.findViewById(R.id.role);
        if (removeListener != null)
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MemberView item = (MemberView) v.getTag();
                    removeListener.onItemClick(item);
                }
            });
    }

    public static View getMembersView(int viewId, View view, ViewGroup viewGroup, MemberView member, boolean voiceEnabled, OnItemClickListener<MemberView> removeListener) {
        Context context = viewGroup.getContext();
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(viewId, viewGroup, false);
            view.setTag(new MembersViewHelperNew(view, removeListener));
        }
        final MembersViewHelperNew viewHelper = (MembersViewHelperNew) view.getTag();
        // area is the text shown in the distance view; it is hidden when there is no member or the
        // area is empty.
        viewHelper.distance.setVisibility(member == null || TextUtils.isEmpty(member.area) ? View.GONE: View.VISIBLE);
        viewHelper.distance.setText(member == null ? null : member.area);
        // Remove is shown if the member can be removed or can have its role changed.
        viewHelper.remove.setVisibility(member != null && (member.isRemovable || member.isRoleChangeable) ? View.VISIBLE: View.GONE);
        viewHelper.voice.setVisibility(voiceEnabled ? View.VISIBLE: View.GONE);
        viewHelper.remove.setTag(member);
        // The badge is hidden before every bind, and shown again only for a recognised role, so a
        // recycled row never keeps the previous member's badge.
        viewHelper.role.setVisibility(View.GONE);
        String imgUrl;
        if (member != null) {
            // Picasso rejects an empty or blank path; null shows the placeholder.
            imgUrl = member.img == null || member.img.trim().isEmpty() ? null : member.img;
            viewHelper.title.setText(member.name);
            if (member.lastActivity > 0) {
                long now = System.currentTimeMillis();
                // The timestamp is capped at now, so a time slightly in the future is shown as no
                // time ago. Example: a lastActivity 90000 ms before now gives "1 min. ago" in the
                // abbreviated format.
                long lastActivityReformatted = Math.min(member.lastActivity, now);
                CharSequence pastTime = DateUtils.getRelativeTimeSpanString(lastActivityReformatted, now,
                        DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
                viewHelper.lastActivity.setText(pastTime);
            } else {
                viewHelper.lastActivity.setText(member.lastActivityText);
            }

            // The line is hidden only when there is neither a timestamp above zero nor any text.
            viewHelper.lastActivity.setVisibility(TextUtils.isEmpty(member.lastActivityText) && member.lastActivity <= 0 ? View.GONE: View.VISIBLE);
            // Reset to activated on every bind; the banned and muted cases below clear it again.
            viewHelper.remove.setActivated(true);

            // A role string that matches none of the cases leaves the badge hidden.
            if (!TextUtils.isEmpty(member.role)) {
                int color;
                switch (member.role) {
                    case ChannelData.ROLE_OWNER: {
                        viewHelper.role.setVisibility(View.VISIBLE);
                        color = ContextCompat.getColor(context, android.R.color.black);
                        // MULTIPLY tints the badge's background drawable with the role colour
                        // instead of replacing it.
                        viewHelper.role.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        viewHelper.role.setText(R.string.owner);
                        break;
                    }
                    case ChannelData.ROLE_ADMIN: {
                        viewHelper.role.setVisibility(View.VISIBLE);
                        color = ContextCompat.getColor(context, R.color.purple);
                        viewHelper.role.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        viewHelper.role.setText(R.string.admin);
                        break;
                    }
                    case ChannelData.ROLE_MODERATOR: {
                        viewHelper.role.setVisibility(View.VISIBLE);
                        color = ContextCompat.getColor(context, R.color.green);
                        viewHelper.role.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        viewHelper.role.setText(R.string.moderator);
                        break;
                    }
                    case ChannelData.ROLE_BANNED: {
                        viewHelper.role.setVisibility(View.VISIBLE);
                        color = ContextCompat.getColor(context, R.color.red);
                        viewHelper.role.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        viewHelper.role.setText(R.string.banned);
                        // Banned and muted members are the only ones whose remove button is left
                        // not activated.
                        viewHelper.remove.setActivated(false);
                        break;
                    }
                    case ChannelData.ROLE_MUTED: {
                        viewHelper.role.setVisibility(View.VISIBLE);
                        color = ContextCompat.getColor(context, R.color.orange);
                        viewHelper.role.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        viewHelper.role.setText(R.string.muted);
                        viewHelper.remove.setActivated(false);
                        break;
                    }
                }
            }
        } else {
            // A null member shows "Unknown", hides the activity line and falls back to the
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
