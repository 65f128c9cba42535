/*
 * Turns platform network callbacks into calls on a listener. The constructor registers a
 * ConnectivityManager.NetworkCallback whose onAvailable and onLost only send a private broadcast
 * carrying a noConnectivity extra. It then registers this instance, not exported, for that
 * broadcast. onReceive checks the active network again, reports available or unavailable to the
 * listener, and keeps the last result in connected. release unregisters both the receiver and the
 * callback.
 */
package com.zenbenex.cbline.talk_engine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

public class NetworkStateReceiver extends BroadcastReceiver {

    public static final String CONNECTIVITY_ACTION_LOLLIPOP = "com.example.CONNECTIVITY_ACTION_LOLLIPOP";

    private Context context;
    private NetworkStateReceiverListener listener;
    /**
     * Starts false; set true when a connected active network is seen, false after an unavailable
     * report, and used as the default when the noConnectivity extra is missing.
     */
    protected boolean connected;
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetworkStateReceiver(Context context, NetworkStateReceiverListener listener) {
        this.context = context;
        this.listener = listener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_ACTION_LOLLIPOP);

        registerConnectivityActionLollipop(context);

        // From Android 13 the flag keeps the receiver private; before that, the permission
        // argument accepts only senders holding the package-specific permission, and the null
        // scheduler runs onReceive on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * The IllegalArgumentException catch and the null check on the callback let release be called
     * twice without throwing.
     */
    public void release() {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    private void registerConnectivityActionLollipop(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A default request makes the callback fire separately for each matching network, so with
        // two networks, losing one still calls onLost.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        networkCallback =  new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The callbacks run on a ConnectivityManager thread and only send a broadcast; the
                // state check happens later in onReceive.
                Intent connectivity = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
                connectivity.putExtra("noConnectivity", false);
                context.sendBroadcast(connectivity);
            }

            @Override
            public void onLost(Network network) {
                Intent connectivity = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
                connectivity.putExtra("noConnectivity", true);

                context.sendBroadcast(connectivity);
            }
        };

        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (TextUtils.equals(action, CONNECTIVITY_ACTION_LOLLIPOP)) {
            // Any network still active and connected wins, whatever the broadcast says, and is
            // reported as available.
            if (intent.getExtras() != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    connected = true;
                    if (listener != null) {
                        listener.networkAvailable();
                    }
                    // A network is still active, whichever one this broadcast lost.
                    return;
                }
            }
            // Example: onLost sends true, no network is active, so connected becomes false and
            // networkUnavailable fires, again for each further loss. An available broadcast
            // (false) seen before the active network shows CONNECTED reports nothing.
            if (intent.getExtras().getBoolean("noConnectivity", !connected)) {
                connected = false;
                if (listener != null) {
                    listener.networkUnavailable();
                }
            }
        }
    }

    /**
     * Either method may be called several times in a row with no change in between, on the thread
     * that runs onReceive.
     */
    public interface NetworkStateReceiverListener {
        void networkAvailable();
        void networkUnavailable();
    }
}
