/*
 * Turns a push payload into a heads-up notification from a short-lived foreground service. The
 * static start and stop helpers send an intent through startForegroundService. onStartCommand
 * routes the action: onStart first posts a minimum-priority placeholder notification under id 12.
 * It then parses the JSON payload with Gson into a ServiceEventData or an EventData. It may load a
 * 200x200 image with Picasso, and it finally posts the real notification under id 11 before
 * dropping the placeholder. A wake lock and a 30-second stop timer bound each run. The
 * notification's accept and reject buttons go to EventBroadcastReceiver, and tapping it opens
 * ActivityMain.
 */
package com.zenbenex.cbline;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.zenbenex.cbline.activities.ActivityMain;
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

/**
 * Both handled actions call startForeground before doing anything else, because start and stop
 * both deliver their intent through ContextCompat.startForegroundService.
 */
public class ServiceEventProcessor extends Service {

    /**
     * The action strings are matched in onStartCommand, and the two extra keys carry the push type
     * and the raw JSON text set by start.
     */
    public static final String ACTION_START_SERVICE = "com.zenbenex.cbline.service.ACTION_START_SERVICE";
    public static final String ACTION_STOP_SERVICE = "com.zenbenex.cbline.service.ACTION_STOP_SERVICE";
    public static final String FIELD_PUSH_TYPE = "com.zenbenex.cbline.service.PUSH_TYPE";
    public static final String FIELD_PUSH_DATA = "com.zenbenex.cbline.service.PUSH_DATA";

    /**
     * User notifications and service notifications share this id, so a newer notification replaces
     * the one on screen, and hideNotification removes whichever kind is showing.
     */
    public static final int CHANNEL_NOTIFICATION_ID = 11;
    /**
     * This id differs from CHANNEL_NOTIFICATION_ID, so stopForeground(true) removes only the
     * placeholder and leaves the posted event notification in place.
     */
    public static final int DUMMY_NOTIFICATION_ID = 12;

    /**
     * Shared by all instances, because the Gson instance is used here only for fromJson.
     */
    private static Gson gson = new Gson();

    /**
     * Bound to the main looper; it runs the 30-second stop timer and the delayed image load for
     * user events.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Picasso holds a target only weakly: each is held here from onPrepareLoad until it fires.
     */
    private final Set<Target> targets = new HashSet<>();

    /**
     * On Android O and later a channel's importance cannot change once the channel exists. These
     * two ids therefore keep the high-importance event channel apart from the minimum-importance
     * placeholder channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "CB_Line_notification_channel.service_event01";
    private static final String DUMMY_NOTIFICATION_CHANNEL_ID = "CB_Line_notification_channel.service_event02";

    /**
     * Set to this in onCreate. Every create* method reads it, so none of them may run before
     * onCreate.
     */
    private Context context;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The lock is only created here. ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK turns the
        // screen on, but only once setWakeLock acquires the lock for a service_event or user_event
        // push.
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "cbline:cbline_wake_lock");
        // stop the service after 30 seconds in any case
        handler.postDelayed(new Runnable(){

            @Override
            public void run() {
                stopForeground(true);
                stopSelf();
            }

        }, 30000);
    }

    /**
     * The isHeld check keeps a second push from acquiring the lock again while it is held. The
     * 30000 ms timeout releases the lock on its own, so no explicit release is needed.
     */
    private void setWakeLock(){
        if(wakeLock!=null && !wakeLock.isHeld())
            wakeLock.acquire(30000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action!=null) {
            // An action that matches neither constant is ignored.
            switch (action) {
                case ACTION_START_SERVICE:
                    onStart(intent);
                    break;
                case ACTION_STOP_SERVICE:
                    onStop(intent);
                    break;
            }
        }
        // If the process is killed, the system does not recreate the service to redeliver this
        // command, so the push is dropped.
        return START_NOT_STICKY;
    }

    private void onStop(Intent intent){
        // A stop also arrives through startForegroundService, which requires startForeground.
        startForeground(DUMMY_NOTIFICATION_ID, createDummyNotification());
        // This removes the placeholder that was just posted, and stopSelf ends the service even if
        // an image load is still pending.
        stopForeground(true);
        stopSelf();
    }

    private void onStart(Intent intent){

        // This must come before parsing, because a service started with startForegroundService has
        // to call startForeground within a short time limit.
        startForeground(DUMMY_NOTIFICATION_ID, createDummyNotification());

        String pushType = intent.getStringExtra(FIELD_PUSH_TYPE);
        String pushData = intent.getStringExtra(FIELD_PUSH_DATA);
        // For example, pushType "service_event" with a valid payload returns once the notification
        // is shown or queued. An empty payload, an unparsable payload or an unknown type falls
        // through to stopForeground.
        if(!TextUtils.isEmpty(pushType)){
            if(pushType.equals("service_event")){
                setWakeLock();
                if(processServiceEvent(pushData))
                    return;
            }
            // This is not an else branch, but the two type strings differ, so at most one branch
            // runs for a given push.
            if(pushType.equals("user_event")){
                setWakeLock();
                if(processUserEvent(pushData))
                    return;
            }
        }
        // This is reached only when no notification was shown or queued. It removes the
        // placeholder, while the service itself keeps running until the 30-second timer stops it.
        stopForeground(true);
    }

    private boolean processUserEvent(final String pushData){
        // The event list is refreshed even when the payload is empty or fails to parse.
        ApplicationCBLine.getInstance().getEventProcessor().updateEvents();

        if(!TextUtils.isEmpty(pushData)) {
            try {
                final EventData eventData = gson.fromJson(pushData, EventData.class);

                // With an image URL, the load is deferred by 100 ms on the main handler. Without
                // one, the notification is shown at once with no large icon.
                if(!TextUtils.isEmpty(eventData.img)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The image is resized to 200x200 and then cropped to a circle before
                            // it becomes the large icon. Picasso calls these Target callbacks on
                            // the main thread.
                            Picasso.get().load(eventData.img).resize(200, 200)
                                    .into(new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            // The target is removed before the notification is
                                            // shown, so the set holds only loads still in
                                            // progress.
                                            targets.remove(this);
                                            showUserNotification(eventData, BitmapHelper.getCircleBitmap(bitmap));
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception ex, Drawable errorDrawable) {
                                            targets.remove(this);
                                            // A failed load still shows the notification, just
                                            // without a large icon.
                                            showUserNotification(eventData, null);
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            // A memory-cache hit can call onBitmapLoaded without
                                            // calling onPrepareLoad first. The remove call then
                                            // finds nothing, which does no harm.
                                            targets.add(this);
                                        }
                                    });
                        }
                    }, 100);
                }else {
                    showUserNotification(eventData, null);
                }
                // True is returned before the image arrives. The placeholder is then removed by
                // showUserNotification rather than by onStart.
                return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean processServiceEvent(final String pushData){

        if(!TextUtils.isEmpty(pushData)) {
            try {
                final ServiceEventData serviceEventData = gson.fromJson(pushData, ServiceEventData.class);
                SLog.e("ServiceEventProcessor", "" + serviceEventData);

                // The event's own image takes precedence. For example, img "" with channel.img
                // "a.png" loads "a.png", and both empty skips the load.
                String _img = serviceEventData.img;
                if(TextUtils.isEmpty(_img) && serviceEventData.channel!=null)
                    _img = serviceEventData.channel.img;

                final String img = _img;

                if(!TextUtils.isEmpty(img)) {
                    // The no-argument Handler binds to the calling thread's looper. onStartCommand
                    // runs on the main thread, so this behaves like the field handler.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SLog.e("ServiceEventProcessor", "start Loading");
                            Picasso.get().load(img).resize(200, 200)
                                    .into(new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            targets.remove(this);
                                            SLog.e("ServiceEventProcessor", "onBitmapLoaded" + bitmap);
                                            showServiceNotification(serviceEventData, BitmapHelper.getCircleBitmap(bitmap));
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception ex, Drawable errorDrawable) {
                                            targets.remove(this);
                                            SLog.e("ServiceEventProcessor", "onBitmapFailed" + ex.getMessage());
                                            showServiceNotification(serviceEventData, null);
                                            ex.printStackTrace();
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            targets.add(this);
                                        }
                                    });
                        }
                    }, 100);
                }else {
                    showServiceNotification(serviceEventData, null);
                }
                // As in processUserEvent, success means the notification is shown or scheduled,
                // and showServiceNotification drops the placeholder.
                return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void start(Context context, String pushType, String pushData){
        Intent serviceIntent = new Intent(context, ServiceEventProcessor.class);
        serviceIntent.setAction(ACTION_START_SERVICE);
        serviceIntent.putExtra(FIELD_PUSH_TYPE, pushType);
        serviceIntent.putExtra(FIELD_PUSH_DATA, pushData);

        // ContextCompat uses startForegroundService on Android O and later and startService on
        // older versions.
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    public static void stop(Context context){
        Intent serviceIntent = new Intent(context, ServiceEventProcessor.class);
        serviceIntent.setAction(ACTION_STOP_SERVICE);
        // Stopping goes through startForegroundService as well, which is why onStop has to post
        // the placeholder before it can stop.
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    /**
     * Posts under the shared id 11 and then removes only the placeholder. The service stays alive
     * until the 30-second timer fires.
     */
    protected void showUserNotification(EventData eventData, Bitmap icon){
        Notification notification = createUserNotification(eventData, icon);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(CHANNEL_NOTIFICATION_ID, notification);
        stopForeground(true);
    }

    protected void showServiceNotification(ServiceEventData serviceEventData, Bitmap icon){
        Notification notification = createNotification(serviceEventData, icon);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(CHANNEL_NOTIFICATION_ID, notification);
        stopForeground(true);
    }

    /**
     * The placeholder has just the app name as title, with no content intent or actions. It exists
     * only to satisfy the foreground-start requirement.
     */
    public Notification createDummyNotification(){
        SLog.e("ServiceEventProcessor", "createNotification");

        String title = context.getString(R.string.app_name);

        final int icon = R.drawable.ic_notification;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists leaves it unchanged, so it is safe to repeat this
        // call every time a notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            createDummyChannel(notificationManager);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                DUMMY_NOTIFICATION_CHANNEL_ID);

        notificationBuilder.setSmallIcon(icon).setPriority(NotificationCompat.PRIORITY_MIN)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setAutoCancel(true);

        return notificationBuilder.build();
    }

    public Notification createNotification(ServiceEventData serviceEventData, Bitmap icon){
        SLog.e("ServiceEventProcessor", "createNotification");
        String body = serviceEventData.message;

        // An empty or missing title falls back to the app name. The body is used as given.
        String title = !TextUtils.isEmpty(serviceEventData.title) ? serviceEventData.title : context.getString(R.string.app_name);

        final Intent startIntent = createStartIntent(serviceEventData.channel);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ActivityMain.class);
        stackBuilder.addNextIntent(startIntent);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent.
        // Extras are not part of that match, so the newest notification's data wins, consistent
        // with the single shared notification id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final int smallIcon = R.drawable.ic_notification;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            createChannel(notificationManager);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                NOTIFICATION_CHANNEL_ID);

        notificationBuilder.setSmallIcon(smallIcon).setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);

        // Only accept carries the channel. The reject intent below has no extras, and its
        // different action keeps the two broadcast PendingIntents distinct despite the shared
        // request code.
        Intent intentService = new Intent(context, EventBroadcastReceiver.class);
        intentService.setAction(EventBroadcastReceiver.ACTION_ACCEPT_CHANNEL);
        intentService.putExtra(EventBroadcastReceiver.CHANNEL_DATA, serviceEventData.channel);

        PendingIntent pendingIntentAccept = PendingIntent.getBroadcast(context, 0, intentService, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentCancel = new Intent(context, EventBroadcastReceiver.class);
        intentCancel.setAction(EventBroadcastReceiver.ACTION_CANCEL);
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, 0, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The buttons appear in the order they are added, so reject shows before accept.
        notificationBuilder.addAction(0, context.getString(R.string.reject), pendingIntentCancel)
                .addAction(0, context.getString(R.string.accept), pendingIntentAccept);

        // BigTextStyle lets the expanded notification show the full message instead of a truncated
        // single line.
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        notificationBuilder.setContentIntent(pendingIntent);
        // The large icon is set only when an image was loaded and circle-cropped.
        if(icon!=null)
            notificationBuilder.setLargeIcon(icon);
        return notificationBuilder.build();
    }

    public Notification createUserNotification(EventData eventData, Bitmap icon){
        String body = eventData.message;
        String title = context.getString(R.string.app_name);

        final Intent startIntent = createStartIntent(eventData);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ActivityMain.class);
        stackBuilder.addNextIntent(startIntent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final int smallIcon = R.drawable.ic_notification;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel(notificationManager);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                NOTIFICATION_CHANNEL_ID);

        notificationBuilder.setSmallIcon(smallIcon).setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.setWhen(System.currentTimeMillis());
        // Event types matching none of the three constants get an empty title.
        switch (String.valueOf(eventData.type)) {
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
                break;
        }

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);

        // Both accept and reject carry the event data, so the receiver can act on either choice.
        // Their different actions keep the two PendingIntents from replacing each other.
        Intent intentService = new Intent(context, EventBroadcastReceiver.class);
        intentService.setAction(EventBroadcastReceiver.ACTION_ACCEPT_EVENT);
        intentService.putExtra(EventBroadcastReceiver.EVENT_DATA, eventData);

        PendingIntent pendingIntentAccept = PendingIntent.getBroadcast(context, 0, intentService, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentCancel = new Intent(context, EventBroadcastReceiver.class);
        intentCancel.setAction(EventBroadcastReceiver.ACTION_REJECT_EVENT);
        intentCancel.putExtra(EventBroadcastReceiver.EVENT_DATA, eventData);
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, 0, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.addAction(0, context.getString(R.string.reject), pendingIntentCancel)
                .addAction(0, context.getString(R.string.accept), pendingIntentAccept);

        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        notificationBuilder.setContentIntent(pendingIntent);
        if (icon != null)
            notificationBuilder.setLargeIcon(icon);
        return notificationBuilder.build();
    }

    /**
     * Static, so other components can dismiss the current event notification without starting the
     * service.
     */
    public static void hideNotification(Context context){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CHANNEL_NOTIFICATION_ID);
    }

    /**
     * The event channel uses IMPORTANCE_MAX, which allows heads-up display. Both user and service
     * notifications share it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(NotificationManager notificatonManager) {

        int importance = NotificationManager.IMPORTANCE_MAX;
        NotificationChannel mChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, "CBLine", importance);
        mChannel.setDescription("Notifications for talking");
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.BLUE);
        notificatonManager.createNotificationChannel(mChannel);
    }

    /**
     * Minimum importance keeps the foreground placeholder as unobtrusive as the system allows.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createDummyChannel(NotificationManager notificatonManager) {

        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel mChannel =
                new NotificationChannel(DUMMY_NOTIFICATION_CHANNEL_ID, "CBLine", importance);
        mChannel.setDescription("Notifications for talking");
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.BLUE);
        notificatonManager.createNotificationChannel(mChannel);
    }

    /**
     * The channel is nested in a Bundle under CURRENT_ITEM_BUNDLE. The notification action is set
     * only for a non-null channel, so a null channel just opens ActivityMain.
     */
    private Intent createStartIntent(ChannelData channel){
        Bundle bundle = new Bundle();
        bundle.putSerializable(EventBroadcastReceiver.CHANNEL_DATA, channel);
        Intent intent = new Intent(context, ActivityMain.class);
        if(channel!=null) {
            intent.putExtra(FragmentChannelList.CURRENT_ITEM_BUNDLE, bundle);
            intent.setAction("ru.nortevel.cbline.NOTIFICATION");
        }
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context such as this service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Unlike the channel version, this always sets the action and the extra, even when eventData
     * fields are empty.
     */
    private Intent createStartIntent(EventData eventData){

        Intent intent = new Intent(context, ActivityMain.class);
        intent.putExtra(ActivityMain.EVENT_DATA, eventData);

        intent.setAction("ru.nortevel.cbline.NOTIFICATION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The service is only started, never bound, so there is no binder to return.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
