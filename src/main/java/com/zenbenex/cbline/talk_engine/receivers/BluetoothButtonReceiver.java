/*
 * Turns a headset's vendor-specific TALK button events into push-to-talk broadcasts through
 * CBLineCommandsReceiver. The context constructor registers the receiver for three headset actions
 * and release unregisters it. Only the vendor-specific action is acted on; the others are just
 * logged.
 */
package com.zenbenex.cbline.talk_engine.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.zenbenex.utils.SLog;

public class BluetoothButtonReceiver extends BroadcastReceiver {

    private final String EXTRA_PACKAGE_NAME = "pkgname";

    private Context context;
    private ComponentName mRemoteControlResponder;

    /**
     * Leaves context null, so release must only be called on instances made with the context
     * constructor.
     */
    public BluetoothButtonReceiver(){
    }

    public BluetoothButtonReceiver(Context context){
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        intentFilter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.headset.action.USER_EVENT");
        intentFilter.setPriority(Integer.MAX_VALUE);
        intentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registered as exported because the headset events are broadcast from outside this
            // app.
            this.context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(this, intentFilter);
        }
    }

    public void release(){
        // Android throws if the receiver is not registered, so call this once per registration.
        context.unregisterReceiver(this);
    }

    private void printArrayExtra(Intent intent, String key){
        Object[] values = (Object[]) intent.getExtras().get(key);
        for(Object value : values){
            Log.d("print","key " + value);
        }
    }

    private void printExtra(Intent intent, String key){
        Log.d("print","key " + intent.getExtras().get(key));
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        SLog.d("onReceive",intent.getStringExtra(EXTRA_PACKAGE_NAME) + " " + action + " " + intent);

        // Audio-state and user-event intents match no case and do nothing here.
        switch (action){
            case "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT": {
                String event = "android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS";
                Object[] args = (Object[]) intent.getExtras().get(event);
                // The args are expected as the string TALK followed by an int status: 1 sends PTT
                // down, 0 sends PTT up, and any other status does nothing.
                if (args != null && args.length > 0 && "TALK".equals(args[0])){
                    int status = (int) args[1];
                    switch (status){
                        case 0://up
                            CBLineCommandsReceiver.sendPTTUp(context);
                            break;
                        case 1://down
                            CBLineCommandsReceiver.sendPTTDown(context);
                            break;
                    }
                }
                break;
            }
        }



    }
}
