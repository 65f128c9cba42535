/*
 * Keeps the app running as a foreground service whose ongoing notification shows the connected
 * channel's name and a chronometer counting from the connection time. Callers use the static start
 * and stop helpers, which send an action intent. onStartCommand sends the start action to onStart,
 * which rebuilds the notification from the talk engine's channel manager, and sends the stop
 * action to onStop, which leaves the foreground and stops the service. onCreate posts a blank
 * notification first, so the foreground call that startForegroundService requires is made before
 * any action is handled. createNotification is static, so it can be built from any context.
 */
package com.zenbenex.cbline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.fragments.channels.FragmentChannelList;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.model.Channel;

import ru.nortevel.cbline.R;

public class CBLineService extends Service {

    private static final String NOTIFICATION_CHANNEL_ID = "CB_Line_notification_channel";
    public static final String ACTION_START_SERVICE = "com.zenbenex.cbline.service.ACTION_START_SERVICE";
    public static final String ACTION_STOP_SERVICE = "com.zenbenex.cbline.service.ACTION_STOP_SERVICE";
    public static final int CHANNEL_NOTIFICATION_ID = 10;

    /**
     * Returning null refuses binding, so the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after
        // starting, so a placeholder with an empty name and the current time is shown here.
        // onStart later replaces it under the same id.
        startForeground(CHANNEL_NOTIFICATION_ID, createNotification(this, "", System.currentTimeMillis(), null));
    }

    @Override
    public int onStartCommand(@NonNull Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if(action != null) {
            switch (action) {
                case ACTION_START_SERVICE:
                    onStart(intent);
                    break;
                case ACTION_STOP_SERVICE:
                    onStop(intent);
                    break;
            }
        }

        // START_NOT_STICKY means the system will not recreate the service after killing it; it
        // runs again only when start is called.
        return START_NOT_STICKY;
    }

    private void onStop(final @NonNull Intent intent) {
        // Passing true also removes the foreground notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    private void onStart(final @NonNull Intent intent) {
        final ChannelManager channelManager = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager();
        final Channel channel = channelManager.getChannelData();
        final long startTime = channelManager.getConnectionTime();
        final Bundle args = channelManager.getArgs();
        // Reusing CHANNEL_NOTIFICATION_ID replaces the placeholder. With no current channel the
        // text stays empty, and args travel into the notification's tap intent.
        startForeground(CHANNEL_NOTIFICATION_ID, createNotification(this, channel != null ? channel.name : "", startTime, args));
    }

    public static void start(@NonNull Context context) {
        // The start action is sent only while the app is in the foreground; in the background this
        // call does nothing.
        if(!ApplicationCBLine.getInstance().isInBackground() )
        {
            final Intent intent = new Intent(context, CBLineService.class);
            intent.setAction(ACTION_START_SERVICE);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    public static void stop(@NonNull Context context) {
        if(!ApplicationCBLine.getInstance().isInBackground() )
        {
            final Intent intent = new Intent(context, CBLineService.class);
            intent.setAction(ACTION_STOP_SERVICE);
            // The stop action also goes through startForegroundService. If the service is not yet
            // running, onCreate first posts the placeholder, then onStop removes it.
            ContextCompat.startForegroundService(context, intent);
        }
        else {
            // In the background no foreground start is allowed; the service is stopped directly.
            context.stopService(new Intent(context, CBLineService.class));
        }
    }

    /**
     * These wrappers are fixed to CHANNEL_NOTIFICATION_ID, the id the foreground notification
     * uses, so they update or cancel that same notification.
     */
    private void showNotification(@NonNull Channel channel, @Nullable Bundle args, long startTime) {
        showNotification(CHANNEL_NOTIFICATION_ID, channel.name, startTime, args);
    }

    private void hideNotification() {
        hideNotification(CHANNEL_NOTIFICATION_ID);
    }

    private static Intent createStartIntent(@NonNull Context context, @Nullable Bundle args) {
        Intent intent = new Intent(context, ActivityMain.class);
        intent.putExtra(FragmentChannelList.CURRENT_ITEM_BUNDLE, args);
        intent.setAction("ru.nortevel.cbline.NOTIFICATION");
        // The activity is started from a notification tap rather than from another activity, so it
        // is launched into a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Posts the notification without changing the service's foreground state; reusing an id
     * replaces the notification already shown under it.
     */
    protected void showNotification(int notificationId, @NonNull String channelName, long startTime, @Nullable Bundle channelArgs) {
        final Notification notification = createNotification(this, channelName, startTime, channelArgs);
        final NotificationManager notifyManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        notifyManager.notify(notificationId, notification);
    }

    /**
     * From API 26 every notification must belong to a channel, and this one plays no sound and
     * does not vibrate. Creating a channel again under the same id does not add a second channel.
     */
    private static void createChannel(@NonNull NotificationManager notificationManager) {
        final NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, "CBLine", NotificationManager.IMPORTANCE_DEFAULT
        );
        notificationChannel.setDescription("Notifications for talking");
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static Notification createNotification(@NonNull Context context, @NonNull String channelName, long startTime, @Nullable Bundle channelArgs) {
        final String contentTitle = context.getString(R.string.app_name);
        final String contentText = channelName;
        final Intent notifyIntent = createStartIntent(context, channelArgs);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context).addParentStack(ActivityMain.class);
        stackBuilder.addNextIntent(notifyIntent);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
        // activity and makes a new one, so a tap always carries the latest channel args.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationManager notifyManager = (NotificationManager)context.getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O); older versions ignore the channel id
        // given to the builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notifyManager);
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setUsesChronometer(true);
        // A start time of zero or less keeps the builder's default timestamp, which is the moment
        // the builder was created. The chronometer then counts from that moment.
        if(startTime > 0) {
            builder.setWhen(startTime);
        }
        // From API 26 the channel name alone is the title. Older versions use the app name as the
        // title and put the channel name in the text and the ticker.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setContentTitle(contentText);
        }
        else {
            builder.setContentTitle(contentTitle).setContentText(contentText).setTicker(contentText);
        }
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    protected void hideNotification(int notificationId) {
        ((NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE)).cancel(notificationId);
    }
}
