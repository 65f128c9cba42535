/*
 * Fills a reused list row for one history message that has no playback. getMessageView inflates
 * the layout once, stores a helper in the view tag, and on each call rebinds title, description,
 * relative time, duration and image. The row's activated state follows isCurrent, and an
 * Animatable progress drawable is started on every bind. Helpers built by getMessageView get a
 * null listener, so the rootPanel click handler exists only when a caller constructs the helper
 * directly with a listener.
 */
package com.zenbenex.cbline.viewhelpers;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.zenbenex.cbline.fragments.channel.FragmentHistory;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.nortevel.cbline.R;

public class ChannelMessageViewHelper {
    public ChannelMessageViewHelper(View view, OnItemClickListener<FragmentHistory.MemberMessage> itemClickListener) {
        title = view.findViewById(R.id.title);
        time = view.findViewById(R.id.time);
        description = view.findViewById(R.id.description);
        duration = view.findViewById(R.id.duration);
        progress = view.findViewById(R.id.progress);
        image = view.findViewById(R.id.image);
        placeholder = image.getDrawable();
        rootPanel = view.findViewById(R.id.rootPanel);
        clickListener = itemClickListener;
        calendar = Calendar.getInstance();
        // The handler reports the item bound last, read from the field at click time rather than
        // captured here.
        if (clickListener != null) {
            rootPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(item);
                }
            });
        }
    }

    private FragmentHistory.MemberMessage item;
    private final TextView title, time, description, duration;
    private final ImageView image, progress;
    private final View rootPanel;
    private final Drawable placeholder;
    private OnItemClickListener<FragmentHistory.MemberMessage> clickListener;

    private final Calendar calendar;
    private SimpleDateFormat format = new SimpleDateFormat("dd:MM:yyyy  HH:mm");

    private SimpleDateFormat format1 = new SimpleDateFormat("mm:ss");

    private void setCurrentItem(FragmentHistory.MemberMessage item) {
        this.item = item;
    }

    public static View getMessageView(@LayoutRes int layoutResID, View convertView, ViewGroup parent,
                                      FragmentHistory.MemberMessage item, boolean isCurrent) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResID, parent, false);
            // A null listener leaves rows created by this method without a click handler.
            convertView.setTag(new ChannelMessageViewHelper(convertView, null));
        }
        ChannelMessageViewHelper helper = (ChannelMessageViewHelper) convertView.getTag();
        // Set on every bind, so a reused row never keeps the previous item's highlight.
        convertView.setActivated(isCurrent);
        helper.title.setText(item.title);
        helper.description.setText(item.desk);
        helper.description.setVisibility(TextUtils.isEmpty(item.desk) ? View.GONE : View.VISIBLE);
        helper.setCurrentItem(item);
        long now = System.currentTimeMillis();
        // Clamping to now keeps a timestamp later than the current time from showing as a future
        // time.
        CharSequence time = DateUtils.getRelativeTimeSpanString(Math.min(item.timestamp, now), now, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        helper.time.setText(time);
        if (item.duration > 0) {
            helper.duration.setText(millisecondsToTimeString(item.duration));
            helper.duration.setVisibility(View.VISIBLE);
        } else {
            helper.duration.setVisibility(View.GONE);
        }
        // The image view is hidden when there is no URL, and loading null still clears any earlier
        // image left on the reused row.
        helper.image.setVisibility(TextUtils.isEmpty(item.img) ? View.GONE : View.VISIBLE);
        Picasso.get()
                .load(TextUtils.isEmpty(item.img) ? null : item.img)
                .placeholder(helper.placeholder)
                .into(helper.image);
        Drawable drawable = helper.progress.getDrawable();
        // Started on every bind whatever the item's state, so the indicator animates whenever the
        // layout shows it.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        return convertView;
    }

    /**
     * Same mm:ss format: 59999 ms truncates to 59 s and gives 00:59; a negative value gets a
     * leading minus, and hours are not shown.
     */
    private static String millisecondsToTimeString(long millis) {
        String sign = millis < 0 ? "-" : "";
        long milliseconds = Math.abs(millis);
        int time = (int) (milliseconds / 1000L);
        int seconds = time % 60;
        int minutes = (time / 60) % 60;
        int hours = time / 3600;
        return sign + String.format("%02d:%02d", minutes, seconds);
    }
}
