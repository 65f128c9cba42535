package com.zenbenex.cbline.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Listens for incoming SMS while registered and hands their text to the listener.
 */
public class SmsHelper {

    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private final EventsListener eventsListener;
    private final SmsReceiver receiver;
    private Context context;

    public SmsHelper(Context v_context, EventsListener v_listener) {
        this.context = v_context;
        this.eventsListener = v_listener;
        this.receiver = new SmsReceiver();

        IntentFilter filter = new IntentFilter(SMS_RECEIVED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public interface EventsListener {
        /**
         * text is never null; error is null unless the message could not be read.
         */
        void onSmsReceived(String text, String sender, String error);
    }

    public class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (eventsListener == null || !SMS_RECEIVED.equals(intent.getAction())) {
                return;
            }
            try {
                SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                if (messages == null || messages.length == 0) {
                    // no PDUs: nothing was received
                    return;
                }
                // A long SMS comes in parts: join them.
                StringBuilder text = new StringBuilder();
                String sender = null;
                for (SmsMessage message : messages) {
                    if (message == null) continue;
                    if (sender == null) sender = message.getOriginatingAddress();
                    if (message.getMessageBody() != null) text.append(message.getMessageBody());
                }
                eventsListener.onSmsReceived(text.toString(), sender, null);
            } catch (Exception e) {
                eventsListener.onSmsReceived("", null, "" + e.getMessage());
            }
        }
    }
}
