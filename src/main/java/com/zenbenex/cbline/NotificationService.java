/*
 * Receives cloud messages, keeps only those whose data map holds a non-empty cbline_data_type, and
 * passes each to the talk engine first and then to PushEventProcessor, with cbline_data as the
 * payload. A new token is only logged.
 */
package com.zenbenex.cbline;

import android.text.TextUtils;
import android.util.Log;

import com.zenbenex.utils.SLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NotificationService extends FirebaseMessagingService {

	PushEventProcessor pushEventProcessor = new PushEventProcessor(this);
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		SLog.d("NotificationService", "onNewToken " + token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		Log.e("NotificationService", "onMessageReceived " + remoteMessage + " " + remoteMessage.getData());
		Map<String, String> data = remoteMessage.getData();

		if (data != null) {
			final String pushData = data.get("cbline_data");
			final String pushType = data.get("cbline_data_type");

			// Messages without a type are dropped; the payload may be empty or missing and is
			// passed on unchanged.
			if (!TextUtils.isEmpty(pushType)) {
				ApplicationCBLine.getInstance().getTalkEngine().processPushMessage(pushType, pushData);
				pushEventProcessor.processPush(pushType, pushData);
			}
		}
	}
}
