/*
 * Routes control commands such as push-to-talk, channel and member selection through app
 * broadcasts to one CBLineCommandsListener. Each static send method broadcasts a bare action
 * intent. The constructor registers a receiver for all of those actions, and onReceive maps each
 * action to one listener call. A source such as the Bluetooth button handler can therefore drive
 * the listener without holding a reference to it. The receiver stays registered from construction
 * until release.
 */
package com.zenbenex.cbline.talk_engine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class CBLineCommandsReceiver extends BroadcastReceiver {

    /**
     * Int extra carried only by the channel-set command; a missing or non-int value reads as
     * channel 0.
     */
    public static final String CHANNEL_NUMBER = "channel_number";

    /**
     * Each command needs a constant, a filter entry in the constructor, a case in onReceive and a
     * static sender; a new command that lacks any of these is never delivered.
     */
    public static final String ACTION_CBLINE_PTT_DOWN = "com.cbline.app.intent.PTT.down";
    public static final String ACTION_CBLINE_PTT_UP = "com.cbline.app.intent.PTT.up";

    public static final String ACTION_CBLINE_CHANNEL_UP = "com.cbline.app.intent.channel.up";
    public static final String ACTION_CBLINE_CHANNEL_DOWN = "com.cbline.app.intent.channel.down";
    public static final String ACTION_CBLINE_CHANNEL_SET = "com.cbline.app.intent.channel.set";

    public static final String ACTION_CBLINE_CHARGE_SHOW = "com.cbline.app.intent.charge.show";
    public static final String ACTION_CBLINE_PROFILE_SHOW = "com.cbline.app.intent.profile.show";
    public static final String ACTION_CBLINE_WIFI_SWITCH = "com.cbline.app.intent.wifi.switch";

    public static final String ACTION_CBLINE_MEMBER_SELECT_UP = "com.cbline.app.intent.member.select.up";
    public static final String ACTION_CBLINE_MEMBER_SELECT_DOWN = "com.cbline.app.intent.member.select.down";
    public static final String ACTION_CBLINE_MEMBER_SELECT_EXIT = "com.cbline.app.intent.member.select.exit";
    public static final String ACTION_CBLINE_MEMBER_ACTIVATE = "com.cbline.app.intent.member.activate";
    public static final String ACTION_CBLINE_CALL_END = "com.cbline.app.intent.call.end";


    /**
     * Called on every matching broadcast; onReceive of a receiver registered without a handler
     * runs on the main thread, so listener methods run there too.
     */
    private final CBLineCommandsListener cbLineCommandsListener;

    /**
     * Kept so that release unregisters from the same context that registered.
     */
    private final Context context;

    /**
     * One method per action; none of them receives the intent, so only setChannel gets any data
     * from it.
     */
    public interface CBLineCommandsListener {
        void onPTTDown();

        void onPTTUp();

        void onChannelUp();

        void onChannelDown();

        /**
         * Gets the raw number from the extra, with no range check here.
         */
        void setChannel(int channel);

        void showCharge();

        void showProfile();

        void switchWIFI();

        void memberSelectUp();

        void memberSelectDown();

        void memberSelectExit();

        void memberActivate();

        void onCallEnd();
    }

    /**
     * Registration happens as a side effect of construction, so each instance must be paired with
     * one release call or it stays registered with the context.
     */
    public CBLineCommandsReceiver(Context context, CBLineCommandsListener clineCommandsListener) {
        this.cbLineCommandsListener = clineCommandsListener;
        this.context = context;

        // The filter is the only gate: an action not added here never reaches onReceive, even if
        // it has a case below.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CBLINE_PTT_DOWN);
        intentFilter.addAction(ACTION_CBLINE_PTT_UP);

        intentFilter.addAction(ACTION_CBLINE_CHANNEL_UP);
        intentFilter.addAction(ACTION_CBLINE_CHANNEL_DOWN);
        intentFilter.addAction(ACTION_CBLINE_CHANNEL_SET);

        intentFilter.addAction(ACTION_CBLINE_MEMBER_SELECT_UP);
        intentFilter.addAction(ACTION_CBLINE_MEMBER_SELECT_DOWN);
        intentFilter.addAction(ACTION_CBLINE_MEMBER_ACTIVATE);
        intentFilter.addAction(ACTION_CBLINE_MEMBER_SELECT_EXIT);

        intentFilter.addAction(ACTION_CBLINE_PROFILE_SHOW);
        intentFilter.addAction(ACTION_CBLINE_WIFI_SWITCH);
        intentFilter.addAction(ACTION_CBLINE_CHARGE_SHOW);

        intentFilter.addAction(ACTION_CBLINE_CALL_END);

        // The commands come from the app's own senders: not exported from API 33, and before it
        // open only to senders holding the app's own signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public void release(){
        // Android throws IllegalArgumentException if the receiver is not registered, so a second
        // release fails.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter ensures the action is one of the constants below; any other action would
        // match no case and be ignored.
        String action = intent.getAction();

        switch (action){
            case ACTION_CBLINE_PTT_DOWN:{
                cbLineCommandsListener.onPTTDown();
                break;
            }
            case ACTION_CBLINE_PTT_UP:{
                cbLineCommandsListener.onPTTUp();

                break;
            }
            case ACTION_CBLINE_CHANNEL_UP:{
                cbLineCommandsListener.onChannelUp();
                break;
            }
            case ACTION_CBLINE_CHANNEL_DOWN:{
                cbLineCommandsListener.onChannelDown();
                break;
            }
            case ACTION_CBLINE_CHANNEL_SET:{
                // A broadcast without the extra yields 0, which is passed on unchanged.
                int channelNumber = intent.getIntExtra(CHANNEL_NUMBER,0);
                cbLineCommandsListener.setChannel(channelNumber);
                break;
            }
            case ACTION_CBLINE_PROFILE_SHOW:{
                cbLineCommandsListener.showProfile();
                break;
            }
            case ACTION_CBLINE_WIFI_SWITCH:{
                cbLineCommandsListener.switchWIFI();
                break;
            }
            case ACTION_CBLINE_CHARGE_SHOW:{
                cbLineCommandsListener.showCharge();
                break;
            }
            case ACTION_CBLINE_MEMBER_SELECT_UP:{
                cbLineCommandsListener.memberSelectUp();
                break;
            }
            case ACTION_CBLINE_MEMBER_SELECT_DOWN:{
                cbLineCommandsListener.memberSelectDown();
                break;
            }
            case ACTION_CBLINE_MEMBER_SELECT_EXIT:{
                cbLineCommandsListener.memberSelectExit();
                break;
            }
            case ACTION_CBLINE_MEMBER_ACTIVATE:{
                cbLineCommandsListener.memberActivate();
                break;
            }
            case ACTION_CBLINE_CALL_END:{
                cbLineCommandsListener.onCallEnd();
                break;
            }
        }
    }

    public static void sendPTTDown(Context context){
        // The intents name no package or component, so delivery rests on the action alone and
        // reaches every receiver registered for it, this class's own included.
        Intent intent = new Intent(ACTION_CBLINE_PTT_DOWN);
        context.sendBroadcast(intent);
    }

    public static void sendPTTUp(Context context){
        Intent intent = new Intent(ACTION_CBLINE_PTT_UP);
        context.sendBroadcast(intent);
    }

    /**
     * Channel up and down are relative steps; setting a channel directly goes through
     * sendChannelSet.
     */
    public static void sendChannelDown(Context context){
        Intent intent = new Intent(ACTION_CBLINE_CHANNEL_DOWN);
        context.sendBroadcast(intent);
    }

    public static void sendChannelUp(Context context){
        Intent intent = new Intent(ACTION_CBLINE_CHANNEL_UP);
        context.sendBroadcast(intent);
    }

    public static void sendChannelSet(Context context,int channel) {
        Intent intent = new Intent(ACTION_CBLINE_CHANNEL_SET);
        // Written with the int putExtra and read with getIntExtra, so the type must stay int: a
        // long under this key would arrive as 0.
        intent.putExtra(CHANNEL_NUMBER,channel);
        context.sendBroadcast(intent);
    }

    public static void sendShowCharge(Context context){
        Intent intent = new Intent(ACTION_CBLINE_CHARGE_SHOW);
        context.sendBroadcast(intent);
    }

    public static void sendShowProfile(Context context){
        Intent intent = new Intent(ACTION_CBLINE_PROFILE_SHOW);
        context.sendBroadcast(intent);
    }

    public static void sendSwitchWIFI(Context context){
        Intent intent = new Intent(ACTION_CBLINE_WIFI_SWITCH);
        context.sendBroadcast(intent);
    }

    public static void sendSelectMemberUp(Context context){
        Intent intent = new Intent(ACTION_CBLINE_MEMBER_SELECT_UP);
        context.sendBroadcast(intent);
    }

    public static void sendSelectMemberDown(Context context){
        Intent intent = new Intent(ACTION_CBLINE_MEMBER_SELECT_DOWN);
        context.sendBroadcast(intent);
    }

    public static void sendSelectMemberExit(Context context){
        Intent intent = new Intent(ACTION_CBLINE_MEMBER_SELECT_EXIT);
        context.sendBroadcast(intent);
    }

    public static void sendMemberActivate(Context context){
        Intent intent = new Intent(ACTION_CBLINE_MEMBER_ACTIVATE);
        context.sendBroadcast(intent);
    }

    public static void sendCallEnd(Context context){
        Intent intent = new Intent(ACTION_CBLINE_CALL_END);
        context.sendBroadcast(intent);
    }
}
