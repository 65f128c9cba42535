/*
 * Carries three list filters between parts of the app as package-limited broadcasts: keyword text,
 * language and distance. The static send methods put each value under its own extra key. A
 * FilterHelper instance registers a FilterReceiver at construction; the receiver reads the key
 * that matches the action and passes the value to the EventsListener method for it. Each instance
 * must be unregistered on the same context when its listener goes away.
 */
package com.zenbenex.cbline.fragments.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenbenex.cbline.domain.models.AreaData;
import com.zenbenex.cbline.domain.models.NameIdData;

public class FilterHelper {

    /**
     * Each action is paired with one extra key below, and senders and the receiver must use the
     * same pair.
     */
    final public static String FILTER_KEYWORD = "com.zenbenex.cbline.service.FILTER_KEYWORD";
    final public static String FILTER_DISTANCE = "com.zenbenex.cbline.service.FILTER_DISTANCE";
    final public static String FILTER_LANGUAGE = "com.zenbenex.cbline.service.FILTER_LANGUAGE";

    /**
     * One extra key per filter; onReceive reads only the key that belongs to the action it got.
     */
    final public static String FIELD_FILTER_KEYWORD = "field_filter_keyword";
    final public static String FIELD_FILTER_LANGUAGE = "field_filter_language";
    final public static String FIELD_FILTER_DISTANCE = "field_filter_distance";

    private final FilterReceiver receiver;
    private final EventsListener eventsListener;
    private Context context;

    public FilterHelper(Context context, EventsListener eventsListener) {
        this.context = context;
        this.eventsListener = eventsListener;
        this.receiver = new FilterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FILTER_LANGUAGE);
        intentFilter.addAction(FILTER_KEYWORD);
        intentFilter.addAction(FILTER_DISTANCE);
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
     * receiver is not registered on this context.
     */
    public void unregister() {
        this.context.unregisterReceiver(receiver);
    }

    /**
     * A null area is sent as is and reaches onFilterDistance as null.
     */
    public static void sendFilterArea(Context context, AreaData data) {
        Intent intent = new Intent(FILTER_DISTANCE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(FIELD_FILTER_DISTANCE, data);
        context.sendBroadcast(intent);
    }

    public static void sendFilterLanguage(Context context, NameIdData data) {
        Intent intent = new Intent(FILTER_LANGUAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(FIELD_FILTER_LANGUAGE, data);
        context.sendBroadcast(intent);
    }

    /**
     * Stored as a String extra, which onReceive reads back with getStringExtra.
     */
    public static void sendFilterKeyword(Context context, String keyword) {
        Intent intent = new Intent(FILTER_KEYWORD);
        intent.setPackage(context.getPackageName());
        intent.putExtra(FIELD_FILTER_KEYWORD, keyword);
        context.sendBroadcast(intent);
    }

    public class FilterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // With a null listener, broadcasts are accepted and dropped.
            if (eventsListener == null) return;
            String action = intent.getAction();
            switch (action) {
                case FILTER_LANGUAGE: {
                    // A value put under another key would read back here as null.
                    NameIdData data = (NameIdData) intent.getSerializableExtra(FIELD_FILTER_LANGUAGE);
                    eventsListener.onFilterLanguage(data);
                    break;
                }
                case FILTER_KEYWORD: {
                    String keyword = intent.getStringExtra(FIELD_FILTER_KEYWORD);
                    eventsListener.onFilterKeyWord(keyword);
                    break;
                }
                case FILTER_DISTANCE: {
                    AreaData data = (AreaData) intent.getSerializableExtra(FIELD_FILTER_DISTANCE);
                    eventsListener.onFilterDistance(data);
                    break;
                }
            }
        }
    }

    /**
     * With no handler given to registerReceiver, these callbacks run on the main thread.
     */
    public interface EventsListener {
        void onFilterLanguage(NameIdData data);

        void onFilterKeyWord(String keyword);

        void onFilterDistance(AreaData areaData);
    }

}
