/*
 * Listens to a paired Bluetooth push-to-talk accessory and turns its text commands into
 * BluetoothPTTListener callbacks. The constructor scans the bonded devices and starts a background
 * thread for each one named B01. Each thread connects an RFCOMM socket and reads chunks into a
 * 1024-byte buffer. Each chunk is trimmed to a string and dispatched through processCommand.
 * release only clears the isRunning flag, which the read loop checks between reads.
 */
package com.zenbenex.cbline.talk_engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;
import android.util.Log;

import com.zenbenex.utils.SLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BluetoothPtt {

    public static final String TAG = "BluetoothPtt";
    /**
     * The service UUID passed to socket creation for each matching device.
     */
    public static final String DEVICE_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Three command spellings exist for PTT down and up, and each spelling triggers the same
     * callback.
     */
    public static final String COMMAND_PTT_DOWN2 = "C:BEGIN*";
    public static final String COMMAND_PTT_UP2 = "C:END*";

    public static final String COMMAND_PTT_DOWN3 = "+PTT=P";
    public static final String COMMAND_PTT_UP3 = "+PTT=R";

    public static final String COMMAND_PTT_DOWN = "1";
    public static final String COMMAND_PTT_UP = "0";

    public static final String COMMAND_GROUP_UP = "C:VM*";
    public static final String COMMAND_GROUP_DOWN = "C:VP*";

    public static final String COMMAND_SOS = "C:SOS*";
    public static final String COMMAND_BAT = "S:BAT=";

    /**
     * Written and read by the reader thread created in start.
     */
    private InputStream in;
    private byte[] mmBuffer = new byte[1024];
    /**
     * Checked by the read loop before each read. Only release changes it, and nothing sets it back
     * to true, so a released instance stops reading for good.
     */
    private boolean isRunning = true;

    private BluetoothPTTListener bluetoothPTTListener;
    private final BluetoothAdapter defaultAdapter;

    public BluetoothPtt(BluetoothPTTListener bluetoothPTTListener) {
        this.bluetoothPTTListener = bluetoothPTTListener;

        defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();

        if (!pairedDevices.isEmpty()) {
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();

                if (!TextUtils.isEmpty(deviceName)) {
                    Log.d(TAG, "connecting " + deviceName);

                    // The name match ignores case; every matching bonded device gets its own
                    // connection thread.
                    if (deviceName.equalsIgnoreCase("B01")) {
                        start(device, UUID.fromString(DEVICE_UUID));
                    }
                }
            }
        }
    }

    /**
     * Calls the device's isConnected through reflection, and wraps any failure in an
     * IllegalStateException.
     */
    public static boolean isConnected(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("isConnected", (Class[]) null);
            return (boolean) method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tries an insecure socket for uuid first. If connect fails, it retries through a
     * createRfcommSocket call with argument 1 on the same remote device. An IOException is thrown
     * when that retry fails too, or when no socket could be made to retry with.
     */
    private BluetoothSocket startConnection(BluetoothDevice device, UUID uuid) throws IOException {
        BluetoothSocket clientSocket = null;
        try {
            clientSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            clientSocket.connect();
        } catch (Exception e) {
            e.printStackTrace();
            SLog.e(TAG, "startConnection There was an error,Falling back.." + e.getMessage());
            if (clientSocket != null) {
                try {
                    Class<?> clazz = clientSocket.getRemoteDevice().getClass();

                    Method method = clazz.getMethod("createRfcommSocket", Integer.TYPE);

                    clientSocket = (BluetoothSocket) method.invoke(clientSocket.getRemoteDevice(), 1);
                    clientSocket.connect();
                    SLog.d(TAG, "Connected");
                } catch (Exception e2) {
                    SLog.e(TAG, "startConnection Stopping app.." + e2.getMessage());
                    throw new IOException();
                }
            } else {
                throw new IOException(e);
            }
        }

        SLog.i(TAG, "connected");
        return clientSocket;
    }

    /**
     * Tries an insecure socket, then a secure one for the same uuid. It throws only when no socket
     * object was created, so the returned socket may still be unconnected if both connect calls
     * failed.
     */
    private BluetoothSocket startInsecureOrSecureConnection(BluetoothDevice device, UUID uuid) throws IOException {
        SLog.d(TAG, "ConnectThread(" + device + ")");
        BluetoothSocket clientSocket = null;
        try {
            clientSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            clientSocket.connect();
        } catch (IOException e) {
            SLog.e(TAG, "Failed to create a insecure socket!");

            try {
                clientSocket = device.createRfcommSocketToServiceRecord(uuid);
                clientSocket.connect();
            } catch (IOException e1) {
                SLog.e(TAG, "Failed to create an secure socket!");
            }
        }

        if (clientSocket == null) {
            throw new IOException("socket is null");
        }

        return clientSocket;
    }

    private void start(final BluetoothDevice device, final UUID uuid) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                SLog.d(TAG, "connecting " + device);
                BluetoothSocket bluetoothSocket = null;
                try {
                    bluetoothSocket = startConnection(device, uuid);
                    SLog.d(TAG, "connected " + bluetoothSocket + " " + bluetoothSocket.getMaxReceivePacketSize());
                    in = bluetoothSocket.getInputStream();
                    SLog.d(TAG, "getInputStream " + in);

                    // read blocks, so release takes effect only after the next chunk arrives or
                    // the socket drops.
                    while (isRunning && bluetoothSocket.isConnected()) {
                        int read = in.read(mmBuffer);
                        // Each read is treated as one whole command; trim removes line endings, so
                        // "1\r\n" becomes "1" and fires onPTTDown.
                        String command = new String(mmBuffer, 0, read).trim();
                        SLog.d(TAG, "reading" + mmBuffer + " " + command + " " + read);
                        processCommand(command);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    SLog.d(TAG, "fail " + e.getMessage());
                } finally {
                    // The socket is closed however the loop ends, including after a failed
                    // connection or read.
                    if (bluetoothSocket != null) {
                        try {
                            bluetoothSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();

                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Callbacks run on the reader thread, not the UI thread. Any other string is ignored with no
     * callback.
     */
    private void processCommand(String command) {
        switch (command) {
            case COMMAND_PTT_DOWN:
            case COMMAND_PTT_DOWN2:
            case COMMAND_PTT_DOWN3:
                bluetoothPTTListener.onPTTDown();
                break;
            case COMMAND_PTT_UP:
            case COMMAND_PTT_UP2:
            case COMMAND_PTT_UP3:
                bluetoothPTTListener.onPTTUp();
                break;
            case COMMAND_GROUP_DOWN:
                bluetoothPTTListener.onGroupDown();
                break;
            case COMMAND_GROUP_UP:
                bluetoothPTTListener.onGroupUp();
                break;
            case COMMAND_SOS:
                bluetoothPTTListener.onSOS();
                break;
        }
    }

    /**
     * Neither closes the socket nor interrupts the reader thread.
     */
    public void release() {
        isRunning = false;
        SLog.d(TAG, "release");
    }

    public interface BluetoothPTTListener {
        void onPTTDown();

        void onPTTUp();

        void onGroupUp();

        void onGroupDown();

        void onSOS();
    }
}
