/*
 * Turns push payloads into system notifications: processPush sends a "service_event" or
 * "user_event" JSON string to a parser that reads it with Gson, then builds and posts a
 * notification. If the payload names an image, the image is loaded with Picasso on the main-thread
 * handler 100 ms later, and the notification is posted from the load callback, with or without a
 * round large icon. Both kinds of notification share CHANNEL_NOTIFICATION_ID, so each replaces the
 * one before and hideNotification clears whichever is showing. Each build recreates the Android O+
 * channel first, because a channel must exist before a notification can be posted to it.
 */
package com.zenbenex.cbline;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.EventData;
import com.zenbenex.cbline.domain.models.ServiceEventData;
import com.zenbenex.cbline.fragments.channels.FragmentChannelList;
import com.zenbenex.utils.BitmapHelper;
import com.zenbenex.utils.SLog;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

import ru.nortevel.cbline.R;

public class PushEventProcessor {

    public static final String FIELD_PUSH_TYPE = "com.zenbenex.cbline.service.PUSH_TYPE";
    public static final String FIELD_PUSH_DATA = "com.zenbenex.cbline.service.PUSH_DATA";
    public static final int CHANNEL_NOTIFICATION_ID = 11;
    public static final int DUMMY_NOTIFICATION_ID = 12;
    public static final String ACTION_STOP_SERVICE = "com.zenbenex.cbline.service.ACTION_STOP_SERVICE";
    public static final String ACTION_START_SERVICE = "com.zenbenex.cbline.service.ACTION_START_SERVICE";
    private static final String NOTIFICATION_CHANNEL_ID = "CB_Line_notification_channel.service_event01";
    private static final String DUMMY_NOTIFICATION_CHANNEL_ID = "CB_Line_notification_channel.service_event02";
    private static Gson gson = new Gson();
    /**
     * Picasso requires load() and into() to run on the main thread, and its target callbacks
     * arrive there too.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Picasso holds a target only weakly, and the service that owns this processor may be gone
     * before the image arrives: each is held here from onPrepareLoad until it fires.
     */
    private static final Set<Target> targets = new HashSet<>();

    private Context context;
    private PowerManager.WakeLock wakeLock;

    public PushEventProcessor(Context context) {
        this.context = context;

    }

    /**
     * The outer if treats a null or empty type as nothing to do. A parser that returns false
     * (empty data or a parse failure) falls through to the next type check, which cannot match the
     * same string, so the push is dropped.
     */
    public void processPush(String pushType, String pushData) {
        if (!TextUtils.isEmpty(pushType)) {
            if (pushType.equals("service_event")){
                if (processServiceEvent(pushData))
                    return;
            }
            if (pushType.equals("user_event")){
                if (processUserEvent(pushData))
                    return;
            }
        }
    }

    private boolean processUserEvent(String pushData) {
        // Runs before the payload check, so the event list is refreshed even when the push carries
        // no data or fails to parse.
        ApplicationCBLine.getInstance().getEventProcessor().updateEvents();
        if (!TextUtils.isEmpty(pushData)) {
            try {
                // A JSON null parses to null, and the field read below then throws into the catch,
                // so the method returns false.
                final EventData eventData = gson.fromJson(pushData, EventData.class);
                if (!TextUtils.isEmpty(eventData.img)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Resized to 200×200 before it is cropped to a circle for the large
                            // icon.
                            Picasso.get().load(eventData.img).resize(200,200).into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    targets.remove(this);
                                    showUserNotification(eventData, BitmapHelper.getCircleBitmap(bitmap));
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    targets.remove(this);
                                    showUserNotification(eventData, null);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    targets.add(this);
                                }
                            });
                        }
                    },100);
                } else {
                    showUserNotification(eventData, null);
                }
                // True means the notification was built or scheduled, not that it was shown. An
                // exception thrown later inside the delayed runnable is not caught by this try.
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean processServiceEvent(String pushData) {
        if (!TextUtils.isEmpty(pushData)){
            try {
                final ServiceEventData serviceEventData = gson.fromJson(pushData, ServiceEventData.class);
                SLog.e("ServiceEventProcessor", ""+serviceEventData);
                String imgUrl = serviceEventData.img;
                // The event's own image wins. With img empty and channel.img set, the channel's
                // picture is used, and if both are empty the notification is posted at once
                // without an icon.
                if (TextUtils.isEmpty(imgUrl) && serviceEventData.channel != null)
                    imgUrl = serviceEventData.channel.img;
                if (!TextUtils.isEmpty(imgUrl)) {
                    final String finalImg = imgUrl;
                    // Posted to the main-thread handler, as for user events: the push may arrive
                    // on a thread without a Looper.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SLog.e("ServiceEventProcessor", "start Loading");
                            Picasso.get().load(finalImg).resize(200,200).into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    targets.remove(this);
                                    SLog.e("ServiceEventProcessor", "onBitmapLoaded"+bitmap);
                                    // The service-event notification is only posted from here or
                                    // from onBitmapFailed, so it appears once, after the 100 ms
                                    // delay plus the download time.
                                    showServiceNotification(serviceEventData, BitmapHelper.getCircleBitmap(bitmap));
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    targets.remove(this);
                                    SLog.e("ServiceEventProcessor", "onBitmapFailed" + e.getMessage());
                                    showServiceNotification(serviceEventData, null);
                                    e.printStackTrace();
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    targets.add(this);
                                }
                            });
                        }
                    },100);
                } else {
                    showServiceNotification(serviceEventData, null);
                }
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The notification is built even when the permission check fails, but in that case it is never
     * posted and nothing reports the failure.
     */
    protected void showUserNotification(EventData eventData, Bitmap largeIcon){
        Notification notification = createUserNotification(eventData, largeIcon);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // The fixed ID means a user-event notification replaces any service-event notification
            // still on screen, and the reverse.
            NotificationManagerCompat.from(context).notify(CHANNEL_NOTIFICATION_ID, notification);
        }
    }

    protected void showServiceNotification(ServiceEventData serviceEventData, Bitmap largeIcon){
        Notification notification = createNotification(serviceEventData, largeIcon);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(context).notify(CHANNEL_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Builds a minimal notification on its own low-importance channel, with the app name as title
     * and no text, actions or content intent. Nothing in this class posts it.
     */
    public Notification createDummyNotification(){
        SLog.e("ServiceEventProcessor", "createNotification");
        String title = context.getString(R.string.app_name);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDummyChannel(notificationManager);
        }
        // On O+ the channel's IMPORTANCE_MIN decides how intrusive the notification is.
        // setPriority only takes effect on older versions.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, DUMMY_NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MIN)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setAutoCancel(true);

        return notificationBuilder.build();
    }

    public Notification createNotification(ServiceEventData serviceEventData, Bitmap largeIcon){
        SLog.e("ServiceEventProcessor", "createNotification");
        // The message may be null. The notification then shows only the title, and the
        // BigTextStyle below expands to nothing.
        String message = serviceEventData.message;
        String title = serviceEventData.title;
        if (TextUtils.isEmpty(title))
            title = context.getString(R.string.app_name);

        Intent channelIntent = createConnectChannelIntent(serviceEventData.channel);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ActivityMain.class);
        stackBuilder.addNextIntent(channelIntent);
        // FLAG_IMMUTABLE satisfies the rule on Android 12+ that every PendingIntent declares its
        // mutability. FLAG_CANCEL_CURRENT replaces an earlier matching PendingIntent, so the
        // extras always come from this event.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,channelIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);

        // The accept intent matches the content intent but for its extras: its own request code
        // keeps FLAG_CANCEL_CURRENT from cancelling the content intent.
        Intent acceptIntent = createConnectChannelIntent(context, serviceEventData.channel);
        PendingIntent acceptPendingIntent = PendingIntent.getActivity(
                context, 1, acceptIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        Intent cancelIntent = new Intent(context, EventBroadcastReceiver.class);
        cancelIntent.setAction(EventBroadcastReceiver.ACTION_CANCEL);
        // The reject action is a broadcast, so it shares request code 0 with the content intent
        // without clashing: activity and broadcast PendingIntents are kept apart.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                context, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        // Actions appear in the order they are added, so reject sits before accept. Icon 0 means
        // text-only buttons.
        notificationBuilder.addAction(0, context.getString(R.string.reject), cancelPendingIntent)
                .addAction(0, context.getString(R.string.accept), acceptPendingIntent);

        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        notificationBuilder.setContentIntent(pendingIntent);

        // Without a bitmap the notification keeps the default look and shows only the small icon.
        if (largeIcon != null)
            notificationBuilder.setLargeIcon(largeIcon);

        return notificationBuilder.build();
    }

    /**
     * Builds an invitation, request or approval notification. The title comes from the event type,
     * tapping the notification opens ActivityMain to show the event, and its two buttons either
     * open ActivityMain to accept or send a reject broadcast that carries the event.
     */
    public Notification createUserNotification(EventData eventData, Bitmap largeIcon){
        String message = eventData.message;
        // This app-name title is always overwritten by the switch below. Unlike service events,
        // user events never use it.
        String title = context.getString(R.string.app_name);

        Intent eventIntent = createShowEventIntent(eventData);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ActivityMain.class);
        stackBuilder.addNextIntent(eventIntent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,eventIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setWhen(System.currentTimeMillis());

        // A missing type switches as "null". Unknown types get an empty title.
        switch (String.valueOf(eventData.type)){
            case EventData.EVENT_TYPE_CHANNEL_INVITATION:
                title = context.getString(R.string.channel_invitation);
                break;
            case EventData.EVENT_TYPE_CHANNEL_REQUEST:
                title = context.getString(R.string.channel_request);
                break;
            case EventData.EVENT_TYPE_CHANNEL_APPROVAL:
                title = context.getString(R.string.channel_approval);
                break;
            default:
                title = "";
        }
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);

        // Uses request code 0, like the content intent above. The two target the same activity and
        // differ by action, which is part of how PendingIntents are matched.
        Intent acceptIntent = createAcceptEventIntent(context, eventData);
        PendingIntent acceptPendingIntent = PendingIntent.getActivity(
                context, 0, acceptIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        Intent cancelIntent = new Intent(context, EventBroadcastReceiver.class);
        cancelIntent.setAction(EventBroadcastReceiver.ACTION_REJECT_EVENT);
        // The whole event travels as an extra, so EventData must stay Serializable or Parcelable
        // for this putExtra overload to apply.
        cancelIntent.putExtra(EventBroadcastReceiver.EVENT_DATA, eventData);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                context, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.addAction(0, context.getString(R.string.reject), cancelPendingIntent)
                .addAction(0, context.getString(R.string.accept), acceptPendingIntent);

        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        notificationBuilder.setContentIntent(pendingIntent);

        if (largeIcon != null)
            notificationBuilder.setLargeIcon(largeIcon);

        return notificationBuilder.build();
    }

    /**
     * Static so callers without a processor instance can clear the notification. It cancels
     * whichever notification currently holds the shared ID.
     */
    public static void hideNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CHANNEL_NOTIFICATION_ID);
    }

    /**
     * Called on every build. Creating a channel whose ID already exists only updates its name and
     * description, so changing the importance here does not affect installs that already have the
     * channel unless NOTIFICATION_CHANNEL_ID changes.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createChannel(NotificationManager notificationManager) {
        String channelName = "CBLine";
        String channelDescription = "Notifications for talking";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setDescription(channelDescription);
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.BLUE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createDummyChannel(NotificationManager notificationManager) {
        String channelName = "CBLine";
        String channelDescription = "Notifications for talking";
        // Uses the same name and description as the main channel, so the two appear alike in
        // system settings and differ only by ID and importance.
        NotificationChannel notificationChannel = new NotificationChannel(DUMMY_NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);

        notificationChannel.setDescription(channelDescription);
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.BLUE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * With a null channel the intent carries no action or bundle and just opens ActivityMain.
     * Otherwise the channel sits in a nested Bundle under CURRENT_ITEM_BUNDLE, and the fixed
     * action lets ActivityMain recognise a notification launch.
     */
    private Intent createConnectChannelIntent(ChannelData channelData) {
        Bundle data = new Bundle();
        data.putSerializable(EventBroadcastReceiver.CHANNEL_DATA, channelData);

        Intent notificationIntent = new Intent(context, ActivityMain.class);
        if (channelData != null){
            notificationIntent.putExtra(FragmentChannelList.CURRENT_ITEM_BUNDLE, data);
            notificationIntent.setAction("ru.nortevel.cbline.NOTIFICATION");
        }
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context such
        // as a service.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return notificationIntent;
    }
    /**
     * Same construction as the instance overload, but static and typed for ChannelBaseData, so
     * callers outside this class can build the intent with their own context.
     */
    public static Intent createConnectChannelIntent(Context context, ChannelBaseData channelData) {
        Bundle data = new Bundle();
        data.putSerializable(EventBroadcastReceiver.CHANNEL_DATA, channelData);

        Intent notificationIntent = new Intent(context, ActivityMain.class);
        if (channelData != null){
            notificationIntent.putExtra(FragmentChannelList.CURRENT_ITEM_BUNDLE, data);
            notificationIntent.setAction("ru.nortevel.cbline.NOTIFICATION");
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return notificationIntent;
    }

    /**
     * Tapping the notification opens the event through ACTION_SHOW_EVENT. A null event leaves a
     * plain launch of ActivityMain.
     */
    private Intent createShowEventIntent(EventData eventData) {
        Intent notificationIntent = new Intent(context, ActivityMain.class);
        if (eventData != null) {
            notificationIntent.putExtra(ActivityMain.EVENT_DATA, eventData);
            notificationIntent.setAction(EventBroadcastReceiver.ACTION_SHOW_EVENT);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return notificationIntent;
    }

    /**
     * Differs from createShowEventIntent only by ACTION_ACCEPT_EVENT, which gives ActivityMain a
     * separate path for accepting. It is public and static so it can be reused outside this
     * notification.
     */
    public static Intent createAcceptEventIntent(Context context, EventData eventData){
        Intent notificationIntent = new Intent(context, ActivityMain.class);
        if (eventData != null){
            notificationIntent.setAction(EventBroadcastReceiver.ACTION_ACCEPT_EVENT);
            notificationIntent.putExtra(ActivityMain.EVENT_DATA, eventData);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return notificationIntent;
    }
}
