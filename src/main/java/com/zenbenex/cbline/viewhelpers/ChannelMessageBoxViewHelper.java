/*
 * Binds one history message to a reused list row. getMessageView inflates the layout on first use,
 * keeps a helper in the view's tag, and fills title, description, relative time, duration and
 * image on each call. When the item's playing state differs from the helper's, executeAnimation
 * starts or cancels an ObjectAnimator that drives the animated progress drawable through
 * setCurrentPlayTime. While playing, a main-thread Handler refreshes the elapsed-time text every
 * 300 ms. The play button reports whichever item was bound last, because the click handler reads
 * the item field at click time.
 */
package com.zenbenex.cbline.viewhelpers;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.LayoutRes;
import androidx.cardview.widget.CardView;

import com.zenbenex.cbline.fragments.channel.FragmentHistory;
import com.github.alexjlockwood.kyrie.KyrieDrawable;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.nortevel.cbline.R;

/**
 * Вспомогатеьный класс для окошка сообщения в истории канала.
 */

public class ChannelMessageBoxViewHelper {

    private final CardView messageBox;
    private FragmentHistory.MemberMessage item;
    private final TextView title, time, description, duration;
    private final ImageView image, play, progress;
    private final Drawable placeholder, glisterDrawable;
    private ObjectAnimator objectAnimator;
    private final KyrieDrawable drawable;
    private OnItemClickListener<FragmentHistory.MemberMessage> clickListener;
    private SimpleDateFormat format = new SimpleDateFormat("dd:MM:yyyy  HH:mm");

    private final Calendar calendar;
    private final View rootPanel, progressBar;
    private SimpleDateFormat format1 = new SimpleDateFormat("mm:ss");

    /**
     * Last playing state applied to this row; each bind compares it with the item, so the
     * animation is started or stopped only on a change, even when the row now shows another
     * message.
     */
    private boolean isPlaying = false;

    public ChannelMessageBoxViewHelper(View view, OnItemClickListener<FragmentHistory.MemberMessage> clickListener, boolean isCurrentUser) {
        this.clickListener = clickListener;
        title = view.findViewById(R.id.title);
        time = view.findViewById(R.id.time);
        description = view.findViewById(R.id.description);
        duration = view.findViewById(R.id.duration);
        progress = view.findViewById(R.id.progress);
        image = view.findViewById(R.id.image);
        placeholder = image.getDrawable();
        messageBox = view.findViewById(R.id.messageBox);
        glisterDrawable = messageBox.getForeground();
        rootPanel = view.findViewById(R.id.rootPanel);
        progressBar = view.findViewById(R.id.progressBar);
        calendar = Calendar.getInstance();
        // Chosen once, when the row is created; later items bound to the same reused row keep this
        // drawable.
        drawable = KyrieDrawable.Companion.create(view.getContext(), isCurrentUser ? R.drawable.avd_blue_gray_anim : R.drawable.avd_gray_blue_anim);
        progress.setImageDrawable(drawable);
        play = view.findViewById(R.id.play);
        // Without a listener the play button gets no click handler at all.
        if (clickListener != null) {
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(item);
                }
            });
        }
    }

    // Driven by ObjectAnimator through the "currentPlayTime" property
    @Keep
    public void setCurrentPlayTime(int currentPlayTime) {
        drawable.setCurrentPlayTime(currentPlayTime);
    }

    /**
     * Reschedules itself every 300 ms until stopPositionUpdating clears the handler, reading
     * item.position each time, so it shows whatever value the owner last stored there.
     */
    private void startPositionUpdating(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                duration.setText(millisecondsToTimeString(item.position));
                startPositionUpdating(300L);
            }
        }, delay);
    }

    private void stopPositionUpdating() {
        // A null token removes every pending callback of this handler; each helper owns its own
        // handler, so other rows keep updating.
        handler.removeCallbacksAndMessages(null);
    }

    private void executeAnimation(boolean isPlaying, long maxDuration, long position) {
        stopPositionUpdating();
        if (isPlaying) {
            play.setActivated(true);
            // The drawable's whole animation is spread over maxDuration and then jumped to
            // position, so a row rebound mid-playback resumes where it was: with maxDuration 20000
            // and position 5000, the animator starts 5000 ms into its 20000 ms run.
            objectAnimator = ObjectAnimator.ofInt(this, "currentPlayTime", (int)drawable.getTotalDuration());
            objectAnimator.setDuration(maxDuration);
            objectAnimator.setCurrentPlayTime(position);
            objectAnimator.start();
            startPositionUpdating(0);
        } else {
            play.setActivated(false);
            if (objectAnimator != null) objectAnimator.cancel();
            // Frame 0 and the full length in the duration text return the row to its idle look.
            drawable.setCurrentPlayTime(0);
            duration.setText(millisecondsToTimeString(maxDuration));
        }
    }

    private void setCurrentItem(FragmentHistory.MemberMessage item) {
        this.item = item;
    }

    private Handler handler = new Handler(Looper.getMainLooper());

    public static View getMessageView(@LayoutRes int layoutResID, View convertView, ViewGroup parent, FragmentHistory.MemberMessage item, OnItemClickListener<FragmentHistory.MemberMessage> onItemClickListener, boolean isPlaying) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResID, parent, false);
            convertView.setTag(new ChannelMessageBoxViewHelper(convertView, onItemClickListener, item.isCurrentUser));
        }
        ChannelMessageBoxViewHelper helper = (ChannelMessageBoxViewHelper) convertView.getTag();
        helper.title.setText(item.title);
        helper.description.setText(item.desk);
        helper.description.setVisibility(TextUtils.isEmpty(item.desk) ? View.GONE : View.VISIBLE);
        helper.setCurrentItem(item);
        long now = System.currentTimeMillis();
        // Timestamps later than now are clamped, so they never show as a time in the future.
        CharSequence time = DateUtils.getRelativeTimeSpanString(Math.min(item.timestamp, now), now, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        helper.time.setText(time);
        if (item.duration > 0) {
            helper.duration.setText(millisecondsToTimeString(item.duration));
            helper.duration.setVisibility(View.VISIBLE);
        } else {
            helper.duration.setVisibility(View.GONE);
        }
        Picasso.get()
                .load(TextUtils.isEmpty(item.img) ? null : item.img)
                .placeholder(helper.placeholder)
                .into(helper.image);
        // Only a change of state touches the animation; rebinding an item that is already playing
        // leaves the running animator and the position updates alone.
        if (helper.isPlaying != item.isPlaying) {
            helper.executeAnimation(helper.isPlaying = item.isPlaying, item.duration, item.position);
            // Activation needs both the caller's flag and the item's own, and it is updated only
            // when the playing state changes.
            convertView.setActivated(isPlaying && item.isPlaying);
        }
        helper.progressBar.setVisibility(item.isLoading ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Formats as mm:ss with minutes taken modulo 60 and hours left out: 3725000 ms is 3725 s,
     * giving 02:05; negative input gets a leading minus, so -65000 gives -01:05.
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
