/*
 * Relays channel add, edit and remove events inside the app as broadcasts. The static send methods
 * wrap a ChannelData in an intent that only this app's package can receive. Each helper instance
 * registers a ChannelReceiver when it is constructed, and that receiver maps the intent action to
 * the matching EventsListener callback. The instance owns that registration, so unregister must be
 * called on the same context when the listener goes away.
 */
package com.zenbenex.cbline.fragments.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.fragments.Consts;

public class ChannelProcessingHelper {

    /**
     * Each action string is both added to the receiver's filter and used by one send method, so
     * renaming one must change both places.
     */
    final public static String CHANNEL_UPDATED = "com.zenbenex.cbline.service.CHANNEL_UPDATED";
    final public static String CHANNEL_NEW = "com.zenbenex.cbline.service.CHANNEL_NEW";
    final public static String CHANNEL_REMOVED = "com.zenbenex.cbline.service.CHANNEL_REMOVED";

    /**
     * An inner-class receiver, so it reaches this helper's eventsListener.
     */
    private final ChannelReceiver receiver;
    private final EventsListener eventsListener;
    private Context context;

    public ChannelProcessingHelper(Context context, EventsListener eventsListener) {
        this.context = context;
        this.eventsListener = eventsListener;
        this.receiver = new ChannelReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CHANNEL_UPDATED);
        intentFilter.addAction(CHANNEL_NEW);
        intentFilter.addAction(CHANNEL_REMOVED);
        // From this level on, the receiver is registered as not exported, so broadcasts sent by
        // other apps do not reach it. Below it, only senders holding the app's own signature
        // permission do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else
            this.context.registerReceiver(receiver, intentFilter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Undoes the constructor's registration; the platform throws IllegalArgumentException if the
     * receiver is not registered on this context, for example on a second call.
     */
    public void unregister() {
        this.context.unregisterReceiver(receiver);
    }

    public static void sendChannelNew(Context context, ChannelData data) {
        Intent intent = new Intent(CHANNEL_NEW);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        // The CHANNEL_DATA key must match the key that onReceive reads back with
        // getSerializableExtra.
        intent.putExtra(Consts.CHANNEL_DATA, data);
        context.sendBroadcast(intent);
    }

    /**
     * Same shape as sendChannelNew, but onReceive routes this action to onChannelEdited.
     */
    public static void sendChannelUpdated(Context context, ChannelData data) {
        Intent intent = new Intent(CHANNEL_UPDATED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Consts.CHANNEL_DATA, data);
        context.sendBroadcast(intent);
    }

    public static void sendChannelRemoved(Context context, ChannelData data) {
        Intent intent = new Intent(CHANNEL_REMOVED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Consts.CHANNEL_DATA, data);
        context.sendBroadcast(intent);
    }

    public class ChannelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // With a null listener, broadcasts are accepted and dropped without reading the
            // intent.
            if (eventsListener == null) return;
            String action = intent.getAction();
            // Read once before the switch because all three actions use the same CHANNEL_DATA key;
            // it is passed on as is, even when the sender put null.
            ChannelData channelData = (ChannelData) intent.getSerializableExtra(Consts.CHANNEL_DATA);
            switch (action) {
                case CHANNEL_NEW: {
                    eventsListener.onChannelNew(channelData);
                    break;
                }
                case CHANNEL_UPDATED: {
                    eventsListener.onChannelEdited(channelData);
                    break;
                }
                case CHANNEL_REMOVED: {
                    eventsListener.onChannelRemoved(channelData);
                    break;
                }
            }
        }
    }

    /**
     * With no handler given to registerReceiver, these callbacks run on the main thread.
     */
    public interface EventsListener {
        void onChannelNew(ChannelData channel);
        void onChannelEdited(ChannelData channel);
        void onChannelRemoved(ChannelData channel);
    }

}
