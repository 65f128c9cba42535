/*
 * Routes call audio between a Bluetooth headset and the speakerphone, and tells listeners which
 * route is active. The constructor registers a receiver for device link connect and disconnect
 * broadcasts. Each broadcast calls checkBluetooth, which one second later runs setupAudio; that
 * calls setupBluetooth to switch the AudioManager and passes its result to every registered
 * BluetoothStateListener. A headset counts as connected only when the headset profile reports
 * connected and the Bluetooth connect permission is held. release removes the receiver and, if a
 * headset is still connected, puts audio back on the speaker.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.zenbenex.cbline.PermissionChecker;
import com.zenbenex.utils.SLog;

import java.util.HashSet;
import java.util.Set;

public class BluetoothHandler {
    private static final String TAG = "BluetoothManager";
    /**
     * A HashSet, so a listener added twice is still called only once per re-route.
     */
    private Set<BluetoothStateListener> bluetoothStateListeners = new HashSet<>();

    public interface BluetoothStateListener {
        void onBluetoothStateChanged(boolean isOn);
    }
    private Context context;

    /**
     * Only BLUETOOTH_CONNECT is checked; without it isBluetoothConnected returns false and audio
     * stays on the speaker.
     */
    private PermissionChecker permissionChecker = new PermissionChecker(444, new String[]{
            Manifest.permission.BLUETOOTH_CONNECT,
    });


    /**
     * The receiver is registered here, so each instance needs exactly one release call; the
     * platform throws when a receiver that is not registered is unregistered.
     */
    public BluetoothHandler(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(bluetoothReceiver, filter);
        }
    }

    public void release() {
        this.context.unregisterReceiver(bluetoothReceiver);
        // With no headset connected, release leaves the current audio route untouched.
        if (isBluetoothConnected()) {
            AudioManager audioManager = ((AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
        }
    }


    public void addBluetoothStateListener(BluetoothStateListener bluetoothStateListener) {
        bluetoothStateListeners.add(bluetoothStateListener);
    }

    public void removeBluetoothStateListener(BluetoothStateListener bluetoothStateListener) {
        bluetoothStateListeners.remove(bluetoothStateListener);
    }

    private void setupAudio() {
        boolean bluetoothState = setupBluetooth();
        for (BluetoothStateListener bluetoothStateListener : bluetoothStateListeners) {
            bluetoothStateListener.onBluetoothStateChanged(bluetoothState);
        }
    }

    /**
     * Sets MODE_NORMAL first. When connected it turns SCO on before starting it and then disables
     * the speaker; otherwise it stops SCO before turning it off and enables the speaker. The
     * returned flag is the connection state read at the start, not proof that SCO started.
     */
    public boolean setupBluetooth() {
        boolean isConnected = isBluetoothConnected();

        SLog.d(TAG, "Bluetooth device is connected " + isConnected);
        AudioManager audioManager = ((AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (isConnected) {
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            audioManager.setSpeakerphoneOn(false);
        } else {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
        }
        return isConnected;
    }

    // Broadcast receiver for bluetooth events
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                SLog.d("device", action + " " + device.getAddress());
            }
            // Connect and disconnect are handled alike, because the route is recomputed from the
            // current profile state and not from which event arrived.
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    checkBluetooth();
                    break;
            }
        }
    };

    /**
     * The Handler binds to the calling thread's Looper, so setupAudio runs on that thread 1000 ms
     * later. Each call schedules its own run, so two quick events cause two re-routes.
     */
    public void checkBluetooth() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupAudio();
            }
        }, 1000);
    }

    public boolean isBluetoothConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        // A missing adapter means no headset; otherwise both the permission and a connected
        // headset profile are required.
        return permissionChecker.hasPermissions(context) && BluetoothAdapter.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
    }

}
