/*
 * Passes media-button key events to the talk engine's ButtonActionHandler. The constructor does
 * two registrations: it registers this instance for ACTION_MEDIA_BUTTON, and it names this class
 * to AudioManager as the media-button receiver. release reverses both, and must be called only
 * once. onReceive takes the KeyEvent from the intent and forwards each press or release by key
 * code, so the meaning of each key is decided by the handler.
 */
package com.zenbenex.cbline.talk_engine.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ButtonActionHandler;
import com.zenbenex.utils.SLog;

public class MediaButtonReceiver extends BroadcastReceiver {

    public static final String CONNECTIVITY_ACTION_LOLLIPOP = "com.example.CONNECTIVITY_ACTION_LOLLIPOP";

    private Context context;
    /**
     * Main-thread handler; startTalk and stopTalk first clear every pending message, so a stop
     * cancels a start still waiting out its 100 ms.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public MediaButtonReceiver(Context context) {
        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(this, filter);
        }

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The AudioManager registration names this class by package and canonical name, so
        // delivery on that path is addressed to the component rather than to this instance.
        mRemoteControlResponder = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getCanonicalName());
        audioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
    }

    /**
     * Calling it a second time throws, because unregisterReceiver rejects a receiver that is not
     * registered.
     */
    public void release() {
        context.unregisterReceiver(this);
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
    }

    /**
     * Kept from the constructor so release can unregister the same component name.
     */
    private ComponentName mRemoteControlResponder;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        SLog.d("onReceive", "" + action);

        switch (action) {
            case Intent.ACTION_MEDIA_BUTTON: {
                // An intent without a key event is ignored.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) return;
                int eventAction = event.getAction();

                Log.v("onReceive", event.getKeyCode() + " " + eventAction);

                int keyCode = event.getKeyCode();

                // Looked up from the application singleton on every event, so the talk engine must
                // already exist when a button is pressed.
                ButtonActionHandler actionHandler = ApplicationCBLine.getInstance().getTalkEngine().getButtonActionHandler();
                // Only ACTION_DOWN and ACTION_UP are forwarded; other event actions are dropped.
                if (eventAction == KeyEvent.ACTION_DOWN) {
                    actionHandler.onKeyDown(keyCode);
                } else if (eventAction == KeyEvent.ACTION_UP) {
                    actionHandler.onKeyUp(keyCode);
                }

                break;

            }
        }
    }

    private void startTalk() {
        handler.removeCallbacksAndMessages(null);
        // Delays the start by 100 ms on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ApplicationCBLine.getInstance().getTalkEngine().startTalk();
            }
        }, 100);
    }

    private void stopTalk() {
        handler.removeCallbacksAndMessages(null);
        ApplicationCBLine.getInstance().getTalkEngine().stopTalk();
    }
}
