/*
 * Turns hardware-key broadcasts, sent under many different action strings, into talk-engine
 * commands forwarded through CBLineCommandsReceiver. The Context constructor registers the new
 * instance at once for a fixed list of actions, and unregister undoes that registration for the
 * same instance. onReceive switches on the action string. PTT and channel actions map straight to
 * a send call. Button, voice and SOS actions instead feed down and up events into one of two
 * static ClickDetector objects, whose listeners pick between a click command and a long-click
 * command. Because the detectors are static, every instance of this receiver shares their state.
 */
package com.zenbenex.cbline.talk_engine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class CustomReceiver extends BroadcastReceiver {
    public static final String TAG = "CustomReceiver";

    /**
     * Actions matched in onReceive; only those passed to addAction in the Context constructor are
     * delivered through that dynamic registration.
     */
    public static final String ACTION_PTT           = "android.intent.action.PTT";
    public static final String ACTION_CHANNEL_KEY   = "android.intent.action.channelKey";
    public static final String ACTION_SOS           = "android.intent.action.SOS";
    public static final String ACTION_PTT_DOWN      = "android.intent.action.PTT.down";
    public static final String ACTION_PTT_UP        = "android.intent.action.PTT.up";
    public static final String ACTION_LIMIT_CHANNEL_KEY = "android.intent.action.limitChannelKey";
    public static final String ACTION_BUTTON1KEY = "android.intent.action.button1Key";
    public static final String ACTION_BUTTON2KEY = "android.intent.action.button2Key";

    public static final String ACTION_ANDROID_START_PTT = "com.android.action.START_PTT";
    public static final String ACTION_ANDROID_STOP_PTT = "com.android.action.STOP_PTT";

    public static final String DFL_KNOB = "com.dfl.knob";   // channel knob
    public static final String DFL_LOWPOWER_LEVEL = "com.dfl.lowpower.level";
    public static final String DFL_PTT_DOWN = "com.dfl.a9.camdown";
    public static final String DFL_PTT_UP = "com.dfl.a9.camup";

    public static final String INRICO_ONE_DOWN = "com.android.extKey.one.down";
    public static final String INRICO_ONE_UP = "com.android.extKey.one.up";
    public static final String INRICO_VOICE_DOWN = "com.android.extKey.voice.down";
    public static final String INRICO_VOICE_UP = "com.android.extKey.voice.up";

    public static final String DFL_VOICE_LONGPRESS = "com.dfl.voice.longpress";
    public static final String DFL_VOICE_DOWN = "com.dfl.voice.down";
    public static final String DFL_VOICE_UP = "com.dfl.voice.up";

    public static final String ACTION_SOS_DOWN      = "android.intent.action.SOS.down";
    public static final String ACTION_SOS_UP        = "android.intent.action.SOS.up";
    public static final String ACTION_SOS_KEY_DOWN      = "android.intent.action.SOS.keydown";
    public static final String ACTION_SOS_KEY_UP        = "android.intent.action.SOS.keyup";

    public static final String TELO_TE580P_ANDROID_INTENT_ACTION_CHANNELDOWN_DOWN      = "android.intent.action.CHANNELDOWN.down";
    public static final String TELO_TE580P_ANDROID_INTENT_ACTION_CHANNELUP_DOWN      = "android.intent.action.CHANNELUP.down";


    public static final String TELO_TE390_FUNC_DOWN = "android.intent.action.FUNC.down";
    public static final String TELO_TE390_FUNC_LONG_PRESS = "android.intent.action.FUNC_LONG_PRESS";

    public static final String TIETONG_P1_DOWN = "=android.intent.action.EXT_P1.down";
    public static final String TIETONG_P1_UP = "=android.intent.action.EXT_P1.up";

    /**
     * Static and shared: a click sends select-member-down and a long click sends show-profile; it
     * is fed by ACTION_BUTTON2KEY, INRICO_VOICE_* and ACTION_SOS_DOWN/UP.
     */
    private static final ClickDetector button1Detector = new ClickDetector(new ClickDetector.ClickDetectorListener() {
        @Override
        public void onClick(Context context) {
            selectMemberDown(context);
        }

        @Override
        public void onLongClick(Context context) {
            showProfile(context);
        }
    });

    /**
     * Static and shared: a click sends show-charge and a long click sends switch-WIFI; it is fed
     * by ACTION_BUTTON1KEY and INRICO_ONE_*.
     */
    private static final ClickDetector button2Detector = new ClickDetector(new ClickDetector.ClickDetectorListener() {
        @Override
        public void onClick(Context context) {
            showCharge(context);
        }

        @Override
        public void onLongClick(Context context) {
            switchWIFI(context);
        }
    });

    /**
     * Extra holding the key state or direction: for PTT and button actions 1 means pressed and 3
     * released, and for ACTION_CHANNEL_KEY 1 means up and 2 down.
     */
    public static final String KEYCODE = "keycode";

    /**
     * Set only by the Context constructor and needed by unregister, so it stays null on an
     * instance built with the no-argument constructor.
     */
    private Context context;

    /**
     * A receiver declared in a manifest is created by Android through a public no-argument
     * constructor; such an instance registers nothing and has no context for unregister.
     */
    public CustomReceiver() {
    }

    /**
     * Each call registers a new instance, so every instance built this way needs its own
     * unregister call.
     */
    public CustomReceiver(Context context) {
        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PTT);
        filter.addAction(ACTION_CHANNEL_KEY);
        filter.addAction(ACTION_SOS);
        filter.addAction(ACTION_BUTTON1KEY);
        filter.addAction(ACTION_BUTTON2KEY);
        filter.addAction(DFL_PTT_DOWN);
        filter.addAction(DFL_PTT_UP);
        filter.addAction(DFL_KNOB);
        filter.addAction(DFL_VOICE_DOWN);
        filter.addAction(DFL_VOICE_UP);
        filter.addAction(DFL_VOICE_LONGPRESS);
        filter.addAction(INRICO_VOICE_DOWN);
        filter.addAction(INRICO_VOICE_UP);
        filter.addAction(INRICO_ONE_DOWN);
        filter.addAction(INRICO_ONE_UP);
        filter.addAction(ACTION_PTT_DOWN);
        filter.addAction(ACTION_PTT_UP);
        filter.addAction(TELO_TE580P_ANDROID_INTENT_ACTION_CHANNELDOWN_DOWN);
        filter.addAction(TELO_TE580P_ANDROID_INTENT_ACTION_CHANNELUP_DOWN);
        filter.addAction(ACTION_SOS_DOWN);
        filter.addAction(ACTION_SOS_UP);
        filter.addAction(ACTION_SOS_KEY_DOWN);
        filter.addAction(ACTION_SOS_KEY_UP);
        // Priority only orders delivery of ordered broadcasts; receivers of lower priority get
        // these actions after this one.
        filter.setPriority(2000);

        // From Android O the flags overload marks the registration exported, so broadcasts sent by
        // other apps are delivered; older versions use the two-argument form, which takes no
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Defaults to -1 when absent, which matches no case in the channel-key switch below.
        int keycode = intent.getIntExtra(KEYCODE, -1);
        Log.d("onReceive", action + " " + keycode + " " + bundle2string(intent.getExtras()));

        switch (action) {
            case ACTION_BUTTON1KEY: {
                // A missing extra yields 0, which is neither 1 (down) nor 3 (up), so the event is
                // ignored.
                int keyState = intent.getIntExtra(KEYCODE, 0);
                // This action feeds button2Detector, while ACTION_BUTTON2KEY feeds
                // button1Detector; for example, keycode 1 then 3 on button1Key ends in show-charge
                // or switch-WIFI.
                if (keyState == 1) button2Detector.onDown(context);
                if(keyState == 3) button2Detector.onUp(context);
                break;
            }
            case ACTION_BUTTON2KEY: {
                int keyState = intent.getIntExtra(KEYCODE, 0);
                if (keyState == 1) button1Detector.onDown(context);
                if(keyState == 3) button1Detector.onUp(context);
                break;
            }
            case DFL_KNOB: {
                // The knob value has one subtracted before sending, so frequencyNum 3 is sent as
                // channel 2; a missing extra (0) or a negative value sends nothing.
                int frequencyNum = intent.getIntExtra("frequencyNum", 0);
                int direction = intent.getIntExtra("KnobDirection", 0);
                Log.e(TAG, "DFL_KNOB " + frequencyNum);
                if (frequencyNum > 0) {
                    setChannel(context, frequencyNum - 1);
                }
                break;
            }
            // These voice and SOS actions drive the same detector object as ACTION_BUTTON2KEY, so
            // presses from any of these sources go into one shared down/up state.
            case INRICO_VOICE_DOWN:
                button1Detector.onDown(context);
                break;
            case INRICO_VOICE_UP:
                button1Detector.onUp(context);
                break;
            case INRICO_ONE_DOWN:
                button2Detector.onDown(context);
                break;
            case INRICO_ONE_UP:
                button2Detector.onUp(context);
                break;
            case ACTION_SOS_DOWN:
                button1Detector.onDown(context);
                break;
            case ACTION_SOS_UP:
                button1Detector.onUp(context);
                break;
            // The TE390 actions bypass the detectors: the action string itself tells a press from
            // a long press, and each fires its command at once.
            case TELO_TE390_FUNC_LONG_PRESS: {
                switchWIFI(context);
                break;
            }
            case TELO_TE390_FUNC_DOWN: {
                showProfile(context);
                break;
            }
            // Channel buttons act on the press alone; no matching up action is handled.
            case TELO_TE580P_ANDROID_INTENT_ACTION_CHANNELDOWN_DOWN: {
                onChannelDown(context);
                break;
            }
            case TELO_TE580P_ANDROID_INTENT_ACTION_CHANNELUP_DOWN: {
                onChannelUp(context);
                break;
            }
            // Only keycode 1 (up) and 2 (down) act; any other value, including the -1 default,
            // does nothing.
            case ACTION_CHANNEL_KEY: {
                switch (keycode) {
                    case 1: {
                        Log.e(TAG, "channel_account up");
                        onChannelUp(context);
                        break;
                    }
                    case 2: {
                        Log.e(TAG, "channel_account down");
                        onChannelDown(context);
                        break;
                    }
                }
                break;
            }
            case ACTION_PTT: {
                // The same extra as keycode; 1 starts talking and 3 stops, and a missing extra
                // (-1) matches neither case.
                int state = intent.getIntExtra(KEYCODE, -1);
                switch (state){
                    case 1:
                        Log.e(TAG, "startTalk");
                        onPTTDown(context);
                        break;
                    case 3:
                        Log.e(TAG, "stopTalk");
                        onPTTUp(context);
                        break;
                }
                break;
            }
            // These actions carry no state extra; the action string alone marks a press.
            case ACTION_PTT_DOWN:
            case DFL_PTT_DOWN: {
                onPTTDown(context);
                break;
            }
            case ACTION_PTT_UP:
            case DFL_PTT_UP: {
                onPTTUp(context);
                break;
            }
        }
    }

    /**
     * Only valid on an instance from the Context constructor; Android throws
     * IllegalArgumentException if the receiver is no longer registered, for example on a second
     * call.
     */
    public void unregister() {
        context.unregisterReceiver(this);
    }

    /**
     * These four helpers are static because the static detector listeners call them; each one
     * passes the context to the matching CBLineCommandsReceiver sender.
     */
    private static void switchWIFI(Context context) {
        CBLineCommandsReceiver.sendSwitchWIFI(context);
    }

    private static void showCharge(Context context) {
        CBLineCommandsReceiver.sendShowCharge(context);
    }

    private static void showProfile(Context context) {
        CBLineCommandsReceiver.sendShowProfile(context);
    }

    private static void selectMemberDown(Context context) {
        CBLineCommandsReceiver.sendSelectMemberDown(context);
    }

    /**
     * Receives the zero-based value worked out in the DFL_KNOB case.
     */
    private void setChannel(Context context, int channel) {
        CBLineCommandsReceiver.sendChannelSet(context, channel);
    }

    private void onChannelDown(Context context) {
        CBLineCommandsReceiver.sendChannelDown(context);
    }

    private void onChannelUp(Context context) {
        CBLineCommandsReceiver.sendChannelUp(context);
    }

    private void onPTTUp(Context context) {
        CBLineCommandsReceiver.sendPTTUp(context);
    }

    private void onPTTDown(Context context) {
        CBLineCommandsReceiver.sendPTTDown(context);
    }

    /**
     * Lists every key and value for logging; for example, a single keycode extra of 1 gives
     * "Bundle{ keycode => 1; }Bundle". A null bundle returns null, which the log line prints as
     * "null".
     */
    public static String bundle2string(Bundle bundle) {
        if(bundle == null) {
            return null;
        }
        String string = "Bundle{";
        for(String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }
}
