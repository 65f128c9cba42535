/*
 * Turns push payloads into heads-up notifications from a short-lived foreground service. start and
 * stop send ACTION_START_SERVICE or ACTION_STOP_SERVICE through startForegroundService, and
 * onStartCommand routes a start to onStart. onStart first shows a minimum-priority placeholder
 * notification, then parses the JSON payload into EventData or ServiceEventData according to its
 * type. When the payload names an image, Picasso loads it after a 100 ms delay and the round
 * bitmap becomes the large icon; otherwise the notification is built at once. Both paths end in
 * showUserNotification or showServiceNotification, which post under one shared id and leave the
 * foreground state, while a 30-second timer stops the service in any case.
 */
package com.zenbenex.cbline;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.core.app.ActivityCompat;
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

public class EventProcessorService extends Service {
	/**
	 * The visible event notifications use the high-importance channel; the minimum-importance
	 * channel carries only the placeholder that satisfies the foreground-service requirement.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "CB_Line_notification_channel.service_event01";
	private static final String DUMMY_NOTIFICATION_CHANNEL_ID = "CB_Line_notification_channel.service_event02";
	/**
	 * Static, so it is shared by every instance; it parses the payload strings in processUserEvent
	 * and processServiceEvent.
	 */
	private static Gson gson = new Gson();

	/**
	 * Every event notification uses id 11, so a new one replaces the previous one and
	 * hideNotification cancels it by the same id; id 12 belongs to the placeholder.
	 */
	public static final int CHANNEL_NOTIFICATION_ID = 11;
	public static final int DUMMY_NOTIFICATION_ID = 12;
	public static final String ACTION_START_SERVICE = "com.zenbenex.cbline.service.ACTION_START_SERVICE";
	public static final String ACTION_STOP_SERVICE = "com.zenbenex.cbline.service.ACTION_STOP_SERVICE";
	/**
	 * Intent extra keys read by onStart: the push type selects the parser, and the push data is
	 * the JSON text.
	 */
	public static final String FIELD_PUSH_TYPE = "com.zenbenex.cbline.service.PUSH_TYPE";
	public static final String FIELD_PUSH_DATA = "com.zenbenex.cbline.service.PUSH_DATA";

	/**
	 * Set to the service itself in onCreate; the create methods and createStartIntent read it, so
	 * they must not run before onCreate.
	 */
	private Context context;
	/**
	 * Bound to the main looper, so the timeout and the delayed image load in processUserEvent run
	 * on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Picasso holds a target only weakly: each is held here from onPrepareLoad until it fires.
	 */
	private final Set<Target> targets = new HashSet<>();
	/**
	 * Created in onCreate and acquired by setWakeLock with a timeout, so it releases itself.
	 */
	private PowerManager.WakeLock wakeLock;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		// FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
		// acquired, so the arriving notification can be seen.
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP, "cbline:cbline_wake_lock");
		// Stop the service after a timeout in case no notification gets shown
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// stopForeground(true) removes whichever foreground notification is still up, and
				// then stopSelf ends the service; the 30000 ms delay matches the wake lock
				// timeout.
				stopForeground(true);
				stopSelf();
			}
		}, 30000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void setWakeLock() {
		// Checking isHeld keeps a second event within the 30 s window from acquiring the lock
		// again; the timed acquire releases it after 30 s without an explicit release call.
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire(30000);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent with a null or unknown action does nothing except return START_NOT_STICKY, so
		// the system does not recreate the service after it is killed.
		String action = intent.getAction();
		if (action != null) {
			switch (action) {
				case ACTION_START_SERVICE: {
					onStart(intent);
					break;
				}
				case ACTION_STOP_SERVICE: {
					onStop(intent);
					break;
				}
			}
		}
		return START_NOT_STICKY;
	}

	private void onStop(Intent intent) {
		// A stop also arrives through startForegroundService, which requires startForeground.
		startForeground(DUMMY_NOTIFICATION_ID, createDummyNotification());
		stopForeground(true);
		stopSelf();
	}

	private void onStart(Intent intent) {
		// This runs before any parsing because a service started with startForegroundService has
		// to enter the foreground soon after starting, whatever the payload turns out to be.
		startForeground(DUMMY_NOTIFICATION_ID, createDummyNotification());
		String type = intent.getStringExtra(FIELD_PUSH_TYPE);
		String data = intent.getStringExtra(FIELD_PUSH_DATA);
		// A branch returns only when its processor accepts the payload, which leaves
		// stopForeground to the show methods. An empty type, an unknown type or a payload that
		// fails to parse falls through to stopForeground here, and the service then lives until
		// the 30-second timer fires.
		if (!TextUtils.isEmpty(type)) {
			if (type.equals("service_event")) {
				setWakeLock();
				if (processServiceEvent(data)) {
					return;
				}
			}
			if (type.equals("user_event")) {
				setWakeLock();
				if (processUserEvent(data)) {
					return;
				}
			}
		}
		stopForeground(true);
	}

	/**
	 * Returns true as soon as the payload parses, even though the notification may appear only
	 * after the image load finishes. It returns false for empty data or any exception, which makes
	 * onStart drop the placeholder. A JSON null payload yields a null EventData, and the field
	 * access on it throws into the same catch.
	 */
	private boolean processUserEvent(String data) {
		// Refreshes the events before looking at the payload, so even an empty user event still
		// triggers an update.
		ApplicationCBLine.getInstance().getEventProcessor().updateEvents();

		if (!TextUtils.isEmpty(data)) {
			try {
				final EventData eventData = gson.fromJson(data, EventData.class);
				if (!TextUtils.isEmpty(eventData.img)) {
					// The load is posted to the main handler after 100 ms, and Picasso delivers
					// Target callbacks on the main thread.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The image is resized to 200 by 200 pixels and then passed through
							// BitmapHelper.getCircleBitmap. Success and failure both remove the
							// target from targets and show the notification; the failure path
							// shows it without an icon.
							Picasso.get()
									.load(eventData.img)
									.resize(200, 200)
									.into(new Target() {
										@Override
										public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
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
					}, 100);
				} else {
					showUserNotification(eventData, null);
				}
				return true;
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Follows the same contract as processUserEvent: true once the payload parses, and false on
	 * empty data or any exception. Unlike the user path, it does not refresh events first, and it
	 * logs the parsed object.
	 */
	private boolean processServiceEvent(String data) {
		if (!TextUtils.isEmpty(data)) {
			try {
				final ServiceEventData serviceEventData = gson.fromJson(data, ServiceEventData.class);
				SLog.e("ServiceEventProcessor", serviceEventData + "");

				String img = serviceEventData.img;
				// The event's own img wins; when it is empty and a channel is attached, the
				// channel's img is used instead. For example, img "" with channel.img set loads
				// the channel picture, and with neither set the notification is built without an
				// icon.
				if (TextUtils.isEmpty(img) && serviceEventData.channel != null) {
					img = serviceEventData.channel.img;
				}
				if (!TextUtils.isEmpty(img)) {
					final String finalImg = img;
					// This Handler takes the looper of the current thread, which is the main
					// thread when the call comes from onStartCommand.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							SLog.e("ServiceEventProcessor", "start Loading");
							Picasso.get()
									.load(finalImg)
									.resize(200, 200)
									.into(new Target() {
										@Override
										public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
											targets.remove(this);
											SLog.e("ServiceEventProcessor", "onBitmapLoaded" + bitmap);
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
					}, 100);
				} else {
					showServiceNotification(serviceEventData, null);
				}
				return true;
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Entry point for push handling. It uses startForegroundService so the service can start from
	 * the background, which in turn obliges onStart to call startForeground.
	 */
	public static void start(Context context, String type, String data) {
		Intent intent = new Intent(context, EventProcessorService.class);
		intent.setAction(ACTION_START_SERVICE);
		intent.putExtra(FIELD_PUSH_TYPE, type);
		intent.putExtra(FIELD_PUSH_DATA, data);
		ContextCompat.startForegroundService(context, intent);
	}

	/**
	 * Stopping also goes through startForegroundService, with its own action that onStop handles.
	 */
	public static void stop(Context context) {
		Intent intent = new Intent(context, EventProcessorService.class);
		intent.setAction(ACTION_STOP_SERVICE);
		ContextCompat.startForegroundService(context, intent);
	}

	/**
	 * The notification is posted only when POST_NOTIFICATIONS is granted, but stopForeground(true)
	 * runs either way. A denied permission therefore still ends the foreground state and removes
	 * the placeholder.
	 */
	protected void showUserNotification(EventData serviceEventData, Bitmap bitmap) {
		Notification notification = createUserNotification(serviceEventData, bitmap);
		if (ActivityCompat
				.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
				== PackageManager.PERMISSION_GRANTED
		) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			notificationManager.notify(CHANNEL_NOTIFICATION_ID, notification);
		}
		stopForeground(true);
	}

	/**
	 * Uses the same posting rule as showUserNotification and the same id 11, so a service event
	 * replaces a showing user event notification and vice versa.
	 */
	protected void showServiceNotification(ServiceEventData serviceEventData, Bitmap bitmap) {
		Notification notification = createNotification(serviceEventData, bitmap);
		if (ActivityCompat
				.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
				== PackageManager.PERMISSION_GRANTED
		) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			notificationManager.notify(CHANNEL_NOTIFICATION_ID, notification);
		}
		stopForeground(true);
	}

	@SuppressLint("NewApi")
	public Notification createDummyNotification() {
		SLog.e("ServiceEventProcessor", "createNotification");
		String appName = context.getString(R.string.app_name);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is registered again on every call; createNotificationChannel keeps the
			// importance of a channel that already exists, so changing createDummyChannel does not
			// alter an installed channel's importance.
			createDummyChannel(notificationManager);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DUMMY_NOTIFICATION_CHANNEL_ID);
		builder
				.setSmallIcon(R.drawable.ic_notification)
				.setPriority(Notification.PRIORITY_MIN)
				.setDefaults(Notification.DEFAULT_ALL)
				.setVisibility(Notification.VISIBILITY_PUBLIC);

		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(appName);
		builder.setAutoCancel(true);

		return builder.build();
	}

	@SuppressLint("NewApi")
	public Notification createNotification(ServiceEventData serviceEventData, Bitmap bitmap) {
		SLog.e("ServiceEventProcessor", "createNotification");
		String content = serviceEventData.message;

		String title = context.getString(R.string.app_name);
		if (!TextUtils.isEmpty(serviceEventData.title)) {
			title = serviceEventData.title;
		}
		Intent startIntent = createStartIntent(serviceEventData.channel);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(ActivityMain.class);
		stackBuilder.addNextIntent(startIntent);

		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent whose intent
		// matches this one (extras are not compared), so only the newest notification's tap target
		// stays live.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel(notificationManager);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
		builder
				.setSmallIcon(R.drawable.ic_notification)
				.setPriority(Notification.PRIORITY_MAX)
				.setDefaults(Notification.DEFAULT_ALL)
				.setVisibility(Notification.VISIBILITY_PUBLIC);

		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setAutoCancel(true);


		Intent acceptServiceChannelIntent = new Intent(context, EventBroadcastReceiver.class);
		acceptServiceChannelIntent.setAction(EventBroadcastReceiver.ACTION_ACCEPT_CHANNEL);
		// Only the accept button carries the channel; reject sends the bare ACTION_CANCEL. The two
		// broadcasts share request code 0 but differ by action, so they do not cancel each other.
		acceptServiceChannelIntent.putExtra(EventBroadcastReceiver.CHANNEL_DATA, serviceEventData.channel);
		PendingIntent acceptServiceChannelPendingIntent = PendingIntent.getBroadcast(context, 0, acceptServiceChannelIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent cancelServiceChannelIntent = new Intent(context, EventBroadcastReceiver.class);
		cancelServiceChannelIntent.setAction(EventBroadcastReceiver.ACTION_CANCEL);
		PendingIntent cancelServiceChannelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelServiceChannelIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Reject is added before accept, and that order is the order of the buttons on the
		// notification.
		builder.addAction(0, context.getString(R.string.reject), cancelServiceChannelPendingIntent)
				.addAction(0, context.getString(R.string.accept), acceptServiceChannelPendingIntent);

		builder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(content));


		builder.setContentIntent(pendingIntent);
		if (bitmap != null) {
			builder.setLargeIcon(bitmap);
		}

		return builder.build();
	}

	@SuppressLint("NewApi")
	public Notification createUserNotification(EventData eventData, Bitmap bitmap) {
		String content = eventData.message;

		String appName = context.getString(R.string.app_name);

		Intent startIntent = createStartIntent(eventData);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(ActivityMain.class);
		stackBuilder.addNextIntent(startIntent);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel(notificationManager);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
		builder
				.setSmallIcon(R.drawable.ic_notification)
				.setPriority(Notification.PRIORITY_MAX)
				.setDefaults(Notification.DEFAULT_ALL)
				.setVisibility(Notification.VISIBILITY_PUBLIC);

		builder.setWhen(System.currentTimeMillis());
		String title = "";
		// A type that matches none of the three constants leaves the title empty instead of
		// falling back to the app name.
		switch (String.valueOf(eventData.type)) {
			case EventData.EVENT_TYPE_CHANNEL_INVITATION:
				title = context.getString(R.string.channel_invitation);
				break;
			case EventData.EVENT_TYPE_CHANNEL_APPROVAL:
				title = context.getString(R.string.channel_approval);
				break;
			case EventData.EVENT_TYPE_CHANNEL_REQUEST:
				title = context.getString(R.string.channel_request);
				break;
		}

		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setAutoCancel(true);


		Intent acceptServiceChannelIntent = new Intent(context, EventBroadcastReceiver.class);
		acceptServiceChannelIntent.setAction(EventBroadcastReceiver.ACTION_ACCEPT_EVENT);
		acceptServiceChannelIntent.putExtra(EventBroadcastReceiver.EVENT_DATA, eventData);
		PendingIntent acceptServiceChannelPendingIntent = PendingIntent.getBroadcast(context, 0, acceptServiceChannelIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent cancelServiceChannelIntent = new Intent(context, EventBroadcastReceiver.class);
		cancelServiceChannelIntent.setAction(EventBroadcastReceiver.ACTION_REJECT_EVENT);
		cancelServiceChannelIntent.putExtra(EventBroadcastReceiver.EVENT_DATA, eventData);
		PendingIntent cancelServiceChannelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelServiceChannelIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.addAction(0, context.getString(R.string.reject), cancelServiceChannelPendingIntent)
				.addAction(0, context.getString(R.string.accept), acceptServiceChannelPendingIntent);

		builder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(content));


		builder.setContentIntent(pendingIntent);
		if (bitmap != null) {
			builder.setLargeIcon(bitmap);
		}

		return builder.build();
	}

	/**
	 * Cancels whichever event notification is showing, since both kinds share
	 * CHANNEL_NOTIFICATION_ID; the placeholder with id 12 is left alone.
	 */
	public static void hideNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(CHANNEL_NOTIFICATION_ID);
	}

	@SuppressLint("NewApi")
	private static void createChannel(NotificationManager notificationManager) {
		int importance = NotificationManager.IMPORTANCE_MAX;

		NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "CBLine", importance);
		notificationChannel.setDescription("Notifications for talking");
		notificationChannel.enableLights(false);
		notificationChannel.setLightColor(Color.BLUE);

		notificationManager.createNotificationChannel(notificationChannel);
	}

	@SuppressLint("NewApi")
	private static void createDummyChannel(NotificationManager notificationManager) {
		int importance = NotificationManager.IMPORTANCE_MIN;

		NotificationChannel notificationChannel = new NotificationChannel(DUMMY_NOTIFICATION_CHANNEL_ID, "CBLine", importance);
		notificationChannel.setDescription("Notifications for talking");
		notificationChannel.enableLights(false);
		notificationChannel.setLightColor(Color.BLUE);

		notificationManager.createNotificationChannel(notificationChannel);
	}


	/**
	 * The bundle and the notification action are attached only for a non-null channel; with a null
	 * channel, ActivityMain opens with neither. FLAG_ACTIVITY_NEW_TASK is needed because the
	 * activity is started from a service context.
	 */
	private Intent createStartIntent(ChannelData channelData) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EventBroadcastReceiver.CHANNEL_DATA, channelData);

		Intent startIntent = new Intent(context, ActivityMain.class);
		if (channelData != null) {
			startIntent.putExtra(FragmentChannelList.CURRENT_ITEM_BUNDLE, bundle);
			startIntent.setAction("ru.nortevel.cbline.NOTIFICATION");
		}

		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return startIntent;
	}

	/**
	 * Unlike the channel overload, the EventData goes straight into the extras and the
	 * notification action is always set.
	 */
	private Intent createStartIntent(EventData eventData) {
		Intent startIntent = new Intent(context, ActivityMain.class);
		startIntent.putExtra(ActivityMain.EVENT_DATA, eventData);
		startIntent.setAction("ru.nortevel.cbline.NOTIFICATION");

		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return startIntent;
	}

}
