/*
 * Turns phone-state and outgoing-call broadcasts into call start and end callbacks. The
 * constructor registers a CallReceiver at once. The receiver records the dialed number from
 * outgoing-call broadcasts and debounces phone-state broadcasts by 100 ms before comparing each
 * new state with the last one. unregister must be called to release the receiver.
 */
package com.zenbenex.cbline.phone_verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

public class CallHelper {

    /**
     * These equal the platform action strings TelephonyManager.ACTION_PHONE_STATE_CHANGED and
     * Intent.ACTION_NEW_OUTGOING_CALL.
     */
    public static final String PHONE_STATE = "android.intent.action.PHONE_STATE";
    public static final String NEW_OUTGOING_CALL = "android.intent.action.NEW_OUTGOING_CALL";

    private final EventsListener eventsListener;
    private final CallReceiver receiver;
    private Context context;
    /**
     * The no-argument Handler binds to the constructing thread's Looper. The helper must therefore
     * be created on a Looper thread, and the state callbacks then run on that thread.
     */
    private Handler handler = new Handler();

    public CallHelper(Context v_context, EventsListener v_listener){
        this.context = v_context;
        this.eventsListener = v_listener;
        this.receiver = new CallReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(NEW_OUTGOING_CALL);
        filter.addAction(PHONE_STATE);
        // From Android O onward the flags overload is used, and earlier releases get the
        // two-argument registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(receiver,filter);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so call
     * this only once per helper.
     */
    public void unregister(){
        context.unregisterReceiver(receiver);
    }

    public interface EventsListener {
        void onCallStarted(String callId, boolean incoming);
        void onCallEnded(String callId, boolean incoming);
    }

    public class CallReceiver extends BroadcastReceiver {

        /**
         * Starts as idle, so an initial idle broadcast is ignored. These three fields persist
         * across broadcasts because the same receiver instance stays registered.
         */
        private int lastState = TelephonyManager.CALL_STATE_IDLE;
        private boolean isIncoming;
        private String dialedNumber;

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (CallHelper.this.eventsListener != null){
                if (intent.getAction().equals(NEW_OUTGOING_CALL)){
                    this.dialedNumber = intent.getExtras().getString( Intent.EXTRA_PHONE_NUMBER );
                }
                else{
                    String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                    // An unrecognized state string leaves 0, which is CALL_STATE_IDLE, so it is
                    // treated as idle.
                    int state = 0;
                    final String incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) state = TelephonyManager.CALL_STATE_IDLE;
                    else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){state = TelephonyManager.CALL_STATE_OFFHOOK;}
                    else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){state = TelephonyManager.CALL_STATE_RINGING;}

                    // Cancelling the pending post before posting a new one means a burst of
                    // broadcasts within 100 ms delivers only the last state.
                    handler.removeCallbacksAndMessages(null);
                    final int finalState = state;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onCallStateChanged(finalState, incomingNumber);
                        }
                    }, 100);
                }
            }
        }

        private void onCallStateChanged(int state, String number) {
            if(lastState == state){
                //No change, debounce extras
                return;
            }
            // Incoming call trace: RINGING reports onCallStarted(number, true), OFFHOOK after
            // RINGING reports nothing, and IDLE reports onCallEnded(number, true). An outgoing
            // call goes from IDLE to OFFHOOK and reports, with false, the number stored from the
            // outgoing-call broadcast.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    isIncoming = true;
                    dialedNumber = number;
                    eventsListener.onCallStarted(dialedNumber, true);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                    if(lastState != TelephonyManager.CALL_STATE_RINGING){
                        isIncoming = false;
                        eventsListener.onCallStarted(dialedNumber, false);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    eventsListener.onCallEnded(dialedNumber, isIncoming);
                    break;
            }
            lastState = state;
        }
    }
}
