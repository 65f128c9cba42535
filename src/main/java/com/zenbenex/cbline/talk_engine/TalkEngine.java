/*
 * Coordinates a push-to-talk session. The constructor wires ClientManager, ChannelManager,
 * TalkManager and the audio handler together and registers itself as their listener, so socket,
 * channel-user, location, Bluetooth and stream events all come back here. connectToChannel opens a
 * socket through ClientManager. Only once that socket opens do the talk manager get its rights and
 * stream address and the channel manager its connection. Push messages are queued in pushQueue and
 * drained on a single-thread executor while the client reports Connected, with a wake lock kept
 * until five seconds after the latest push. Hardware and broadcast PTT inputs start or stop
 * talking only while a channel is connected.
 */
package com.zenbenex.cbline.talk_engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenbenex.cbline.ButtonActionHandler;
import com.zenbenex.cbline.CBLineService;
import com.zenbenex.cbline.ChannelSwitcher;
import com.zenbenex.cbline.net.ChannelsDataProvider;
import com.zenbenex.cbline.talk_engine.handlers.BluetoothHandler;
import com.zenbenex.cbline.talk_engine.handlers.ChannelAudioMessageHandler;
import com.zenbenex.cbline.talk_engine.handlers.ChannelAudioMessageProcessor;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.handlers.ClientManager;
import com.zenbenex.cbline.talk_engine.handlers.RogerBeepHandlerImpl;
import com.zenbenex.cbline.talk_engine.handlers.StreamTypeProvider;
import com.zenbenex.cbline.talk_engine.handlers.TalkManager;
import com.zenbenex.cbline.talk_engine.handlers.UserLocationHandler;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.ConnectionData;
import com.zenbenex.cbline.talk_engine.model.PushTokenData;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.zenbenex.cbline.talk_engine.receivers.BluetoothButtonReceiver;
import com.zenbenex.cbline.talk_engine.receivers.CBLineCommandsReceiver;
import com.zenbenex.cbline.talk_engine.receivers.MediaButtonReceiver;
import com.zenbenex.utils.SLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.nortevel.cbline.R;

public class TalkEngine implements StreamTypeProvider, ClientManager.ClientDataListener, BluetoothHandler.BluetoothStateListener, UserLocationHandler.LocationListener, ClientManager.ClientConnectionListener, TalkManager.TalkManagerListener {

    public static final String FIELD_PUSH_DATA = "com.zenbenex.cbline.service.FIELD_PUSH_DATA";
    public static final String FIELD_PUSH_TYPE = "com.zenbenex.cbline.service.FIELD_PUSH_TYPE";

    private static final String TAG = "TalkEngine";

    private Context context;

    /**
     * Stream type handed to the player through StreamTypeProvider; onBluetoothStateChanged sets it
     * to STREAM_VOICE_CALL while a Bluetooth device is connected and to STREAM_MUSIC otherwise.
     */
    private int playerStreamType = AudioManager.STREAM_MUSIC;

    private final TalkManager talkManager;
    private final ChannelAudioMessageProcessor channelAudioMessageProcessor;
    private final ClientManager clientManager;
    private final UserLocationHandler userLocationHandler;
    private final ChannelManager channelManager;

    private final ChannelAudioMessageHandler channelAudioMessageHandler;
    private final BluetoothButtonReceiver bluetoothButtonReceiver;
    private final BluetoothHandler bluetoothHandler;

    private BluetoothPermissionChecker bluetoothPermissionChecker;
    private BluetoothPtt bluetoothPtt;

    private ButtonActionHandler buttonActionHandler;

    private CBLineCommandsReceiver cbLineCommandsReceiver;
    private MediaButtonReceiver mediaButtonReceiver;

    /**
     * Handles broadcast commands. PTT down/up reach the talk manager only when a channel is
     * connected. Channel up, down and set go to the ChannelSwitcher when one was supplied. The
     * remaining commands are accepted and ignored.
     */
    private CBLineCommandsReceiver.CBLineCommandsListener cbLineCommandsListener = new CBLineCommandsReceiver.CBLineCommandsListener() {
        @Override
        public void onPTTDown() {

            if (channelManager.isConnected()) {
                talkManager.startTalk();
            }

            SLog.e("CBLineCommandsListener", "onPTTDown");
        }

        @Override
        public void onPTTUp() {
            if (channelManager.isConnected()) {
                talkManager.stopTalk();
            }
            SLog.e("CBLineCommandsListener", "onPTTUp");
        }

        @Override
        public void memberActivate() {

        }

        @Override
        public void memberSelectUp() {

        }

        @Override
        public void memberSelectExit() {

        }

        @Override
        public void memberSelectDown() {

        }

        @Override
        public void onChannelUp() {
            // channelSwitcher comes straight from the constructor argument and may be null, in
            // which case channel commands are dropped.
            if (channelSwitcher != null) {
                channelSwitcher.upChannel();
            }
        }

        @Override
        public void onChannelDown() {
            SLog.e("CBLineCommandsListener", "onChannelDown");
            if (channelSwitcher != null) {
                channelSwitcher.downChannel();
            }
        }

        @Override
        public void onCallEnd() {

        }

        @Override
        public void setChannel(int channel) {
            if (channelSwitcher != null) {
                channelSwitcher.setChannel(channel);
            }
        }

        @Override
        public void showCharge() {

        }

        @Override
        public void switchWIFI() {

        }

        @Override
        public void showProfile() {

        }
    };

    public void setupBluetooth() {
        bluetoothHandler.setupBluetooth();
    }

    /**
     * Builds the button handler and a fresh commands receiver. Any earlier commands receiver is
     * released before the new one replaces it, so repeated calls do not leave an older instance
     * held by this field.
     */
    private void initReceivers(Context context) {

        buttonActionHandler = new ButtonActionHandler(context, new ButtonActionHandler.ButtonActionHandlerListener() {

            @Override
            public boolean onDown() {
                // Returns true when the press started talking and false when no channel is
                // connected, letting the caller know whether the press was used.
                if (channelManager.isConnected()) {
                    talkManager.startTalk();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onUp() {
                if (channelManager.isConnected()) {
                    talkManager.stopTalk();
                    return true;
                }
                return false;
            }
        });

        if (cbLineCommandsReceiver != null) {
            cbLineCommandsReceiver.release();
        }
        cbLineCommandsReceiver = new CBLineCommandsReceiver(context, cbLineCommandsListener);
        SLog.e("cbLineCommandsReceiver", "" + cbLineCommandsReceiver);
    }

    public ButtonActionHandler getButtonActionHandler() {
        return buttonActionHandler;
    }

    public ChannelAudioMessageHandler getChannelAudioMessageHandler() {
        return channelAudioMessageHandler;
    }

    public UserLocationHandler getUserLocationHandler() {
        return userLocationHandler;
    }

    public ClientManager getClientManager() {
        return clientManager;
    }

    public ClientManager.ConnectionStatus getConnectionStatus() {
        return this.clientManager.getConnectionStatus();
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public TalkManager getTalkManager() {
        return talkManager;
    }

    private Gson gson = new Gson();
    // Pushes are added on the delivery thread and removed on the push executor's.
    private List<PushData> pushQueue = Collections.synchronizedList(new ArrayList<>());

    /**
     * Handler() binds to the looper of the thread that builds the engine; it schedules the delayed
     * wake-lock release.
     */
    private Handler handler = new Handler();
    /**
     * Last connection attempt, kept so resumeConnection can rerun it with the same arguments when
     * a push arrives; stays null until connectToChannel first opens a new connection.
     */
    private Runnable connectionTask;
    /**
     * One push as received: its type string and raw JSON payload, queued by processPushMessage.
     */
    static class PushData {
        PushData(String type, String data) {
            this.type = type;
            this.data = data;
        }
        String type;
        String data;
    }

    /**
     * A single worker thread, so the drains submitted by runPushProcessing run one after another
     * and never in parallel.
     */
    private ExecutorService pushProcessorExecutor = Executors.newSingleThreadExecutor();

    private ChannelsDataProvider channelsDataProvider;
    private ChannelSwitcher channelSwitcher;

    /**
     * Construction order matters. ClientManager must exist before ChannelManager and the processor
     * that take it, and TalkManager must exist before the audio handler. onBluetoothStateChanged
     * reads channelManager and talkManager, so it can only run after both are set. It then applies
     * the current headset state to the stream type and the Bluetooth PTT.
     */
    public TalkEngine(Context context, ChannelsDataProvider channelsDataProvider, ChannelSwitcher channelSwitcher) {

        this.context = context;

        this.channelSwitcher = channelSwitcher;

        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A full wake lock that also turns the screen on when acquired; it is held while push
        // messages are handled.
        wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "cbline:cbline_wake_lock"
        );

        this.channelsDataProvider = channelsDataProvider;

        this.userLocationHandler = new UserLocationHandler(context);

        this.clientManager = new ClientManager(context, channelsDataProvider, this);

        this.channelManager = new ChannelManager(context, this.clientManager);

        this.channelAudioMessageProcessor = new ChannelAudioMessageProcessor(clientManager, channelManager);

        this.talkManager = new TalkManager(context, TalkManager.AudioDataFormatMP3, channelAudioMessageProcessor, new RogerBeepHandlerImpl(context, this), this);

        this.talkManager.addTalkManagerListener(this);

        this.channelAudioMessageHandler = new ChannelAudioMessageHandler(this.clientManager, this.talkManager, this.channelManager);

        this.channelManager.addChannelListener(this.userLocationHandler);

        this.userLocationHandler.addLocationListener(this);
        this.clientManager.addClientConnectionListener(this);

        this.bluetoothButtonReceiver = new BluetoothButtonReceiver(context);

        this.bluetoothHandler = new BluetoothHandler(context);
        this.bluetoothHandler.addBluetoothStateListener(this);

        onBluetoothStateChanged(this.bluetoothHandler.isBluetoothConnected());

        initReceivers(context);
    }

    @Override
    public int getPlayerStreamType() {
        return playerStreamType;
    }

    /**
     * The options map is always empty. The long userId is cast to int, so values outside int range
     * wrap; for example, 2147483648 becomes -2147483648.
     */
    public ChannelUser createChannelUser(Channel channelData, UserMetaData userMetaData) {
        Map<String , String> options = new HashMap<>();

        ChannelUser channelUser = new ChannelUser(channelData.id, (int) userMetaData.userId, options);
        channelUser.addUserName(userMetaData.userName);
        channelUser.addUserImg(userMetaData.img);
        channelUser.addUserRole(channelData.userRole);

        return channelUser;
    }

    /**
     * If the channel already has a connection, only its user and bundle are refreshed. Otherwise a
     * Connected session is first torn down as a user disconnect. A channel needing location then
     * fails at once with ErrorNeedLocation when location is not ready. If not, a new connection
     * runnable is stored and run.
     */
    public void connectToChannel(final Channel channelData, UserMetaData userMetaData, TalkManager.TalkRights talkRights, final Bundle channelConnectionBundle) {
        SLog.e(TAG, "connectToChannel " + channelData);

        clientManager.resetReconnection();

        boolean connectionExist = channelManager.hasConnection(channelData.id);

        ClientManager.ConnectionStatus statusBeforeConnection = clientManager.getConnectionStatus();

        final ChannelUser channelUser = createChannelUser(channelData, userMetaData);

        if (!connectionExist) {

            if (statusBeforeConnection == ClientManager.ConnectionStatus.Connected) {
                // disconnect() takes the BY_USER path, which also closes the client before the new
                // connection is opened.
                disconnect();
            }


            boolean locationReady = getUserLocationHandler().isReadyToLocate();
            if (channelData.needLocation && !locationReady) {
                channelManager.onConnectionError(new ErrorNeedLocation());
                channelManager.disconnectChannel(ChannelManager.DisconnectionReason.BY_ERROR);
                return;
            }

            // Stored rather than only run inline so resumeConnection can repeat this exact
            // connection after a push.
            connectionTask = new Runnable() {
                @Override
                public void run() {
                    startConnection(channelData, channelUser, talkRights, channelConnectionBundle);
                }
            };
            connectionTask.run();
        }
        else {
            channelManager.refreshChannelConnection(channelData, channelUser, channelConnectionBundle);
        }
    }

    private void startConnection(final Channel channelData, final ChannelUser channelUser, final TalkManager.TalkRights talkRights, final Bundle channelConnectionBundle) {

        // Channel state is applied only after the socket opens: rights and stream address, then
        // prepare, then the channel connection, then the saved push topic. onClientConnected
        // follows, which restarts the media button receiver and drains queued pushes.
        ClientManager.SocketConnectionListener connectionListener = new ClientManager.SocketConnectionListener() {
            @Override
            public void onConnectionOpened(ConnectionData connectionData) {

                talkManager.setRights(talkRights);

                talkManager.setStreamServiceAddress(connectionData.data_server);
                talkManager.prepare();

                channelManager.setChannelConnection(channelData, channelUser, channelConnectionBundle);

                sendPushTopic();

                onClientConnected();
            }

            @Override
            public void onConnectionError(Throwable error) {
                // A failed open ends only the channel, with BY_ERROR; a closed socket is not
                // handled here.
                onClientDisconnected(ChannelManager.DisconnectionReason.BY_ERROR);
            }

            @Override
            public void onConnectionClosed() {
            }
        };

        clientManager.setConnection(channelData.id, connectionListener);
    }

    public static final String PUSH_TOKEN = "push_token";
    public static final String PUSH_TOPIC = "push_topic";

    /**
     * Null or empty tokens are ignored. A non-empty token is always saved, but it is sent to the
     * server only while the client is Connected.
     */
    public void setPushToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            savePushToken(context, token);

            if (clientManager.getConnectionStatus() == ClientManager.ConnectionStatus.Connected) {
                sendPushToken(token);
            }
        }
    }

    /**
     * Same rules as setPushToken, for the topic. A saved topic is also sent each time a new socket
     * opens in startConnection.
     */
    public void setPushTopic(String topic) {
        if (!TextUtils.isEmpty(topic)) {
            savePushTopic(context, topic);

            if (clientManager.getConnectionStatus() == ClientManager.ConnectionStatus.Connected) {
                sendPushTopic(topic);
            }
        }
    }

    private void onClientDisconnected(ChannelManager.DisconnectionReason disconnectionReason) {
        channelManager.disconnectChannel(disconnectionReason);
    }

    public void disconnect() {
        disconnect(ChannelManager.DisconnectionReason.BY_USER);
    }

    /**
     * BY_ERROR drops only the channel and leaves the client to ClientManager. Every other reason
     * also disconnects the client. The player is stopped in all cases.
     */
    private void disconnect(ChannelManager.DisconnectionReason disconnectionReason) {

        channelManager.disconnectChannel(disconnectionReason);

        if (disconnectionReason != ChannelManager.DisconnectionReason.BY_ERROR) {
            clientManager.disconnect();
        }

        talkManager.stopPlayer();
    }

    private void onClientConnected() {

        // The receiver is released before a new one is made, so a reconnect does not leave an
        // older instance held by this field.
        stopMediaButtonReceiver();

        startMediaButtonReceiver();

        runPushProcessing();
    }

    private void startMediaButtonReceiver() {
        mediaButtonReceiver = new MediaButtonReceiver(context);
    }

    /**
     * An IllegalArgumentException from release is caught and printed; the field then stays set
     * until startMediaButtonReceiver overwrites it.
     */
    private void stopMediaButtonReceiver() {
        try {
            if (mediaButtonReceiver != null) {
                mediaButtonReceiver.release();
                mediaButtonReceiver = null;
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void sendPushToken() {
        String token = getPushToken(context);

        if (!TextUtils.isEmpty(token)) {
            sendPushToken(token);
        }
    }

    private void sendPushTopic() {

        String topic = getPushTopic(context);

        if (!TextUtils.isEmpty(topic)) {
            sendPushTopic(topic);
        }
    }

    /**
     * Tokens are sent with platform "android"; topics in sendPushTopic use "firebase".
     */
    private void sendPushToken(String token) {
        PushTokenData tokenData = new PushTokenData();
        tokenData.platform = "android";
        tokenData.token = token;

        clientManager.sendPushData(tokenData);
    }

    private void sendPushTopic(String topic) {
        PushTokenData tokenData = new PushTokenData();
        tokenData.platform = "firebase";
        tokenData.topic = topic;

        clientManager.sendPushData(tokenData);
    }

    /**
     * Token and topic share the private talk_engine preferences file. apply() writes
     * asynchronously, and the getters return null when a value was never saved.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("talk_engine", Context.MODE_PRIVATE);
    }

    public static void savePushToken(Context context, String pushToken) {
        getPreferences(context).edit().putString(PUSH_TOKEN, pushToken).apply();
    }

    public static String getPushToken(Context context) {
        return getPreferences(context).getString(PUSH_TOKEN, null);
    }

    public static void savePushTopic(Context context, String pushTopic) {
        getPreferences(context).edit().putString(PUSH_TOPIC, pushTopic).apply();
    }

    public static String getPushTopic(Context context) {
        return getPreferences(context).getString(PUSH_TOPIC, null);
    }

    @Override
    public void onMemberTalking(UserAudio userAudio) {

    }

    @Override
    public void onMemberTalkCompleted(UserAudio userAudio) {

    }

    @Override
    public void onUserTalking(long talkStartTime) {

    }

    @Override
    public void onUserTalkCompleted() {

    }

    /**
     * Audio arriving over the socket is acknowledged and played at once, without the channel check
     * applied to push audio.
     */
    @Override
    public void onUserAudio(UserAudio userAudio) {
        playUserAudio(userAudio);
    }

    @Override
    public void onChannelUsers(ChannelUser[] channelUsers) {
        channelManager.onChannelUsers(channelUsers);
    }

    @Override
    public void onChannelUserChanged(ChannelUser channelUser) {
        channelManager.onChannelUserChanged(channelUser);
    }

    /**
     * The exiting user is not inspected. Any exit event ends this session with BY_SERVICE, which
     * also disconnects the client and stops the player.
     */
    @Override
    public void onChannelUserExit(ChannelUser channelUser) {
        disconnect(ChannelManager.DisconnectionReason.BY_SERVICE);
    }

    @Override
    public void onChannelUsersAdd(ChannelUser[] channelUsers) {
        channelManager.onChannelUsersAdd(channelUsers);
    }

    @Override
    public void onChannelUserRemove(ChannelUser[] channelUsers) {
        channelManager.onChannelUserRemove(channelUsers);
    }

    /**
     * Drains pushQueue oldest first. The connection status is read once before the loop, so a
     * disconnect during the drain does not stop it, and when not Connected nothing is removed.
     * Only user_audio entries with a payload are parsed, and only those whose channel is connected
     * are played. Other entries, such as connection pushes, are removed and dropped.
     */
    private void runPushProcessing() {
        pushProcessorExecutor.submit(new Runnable() {
            @Override
            public void run() {

                ClientManager.ConnectionStatus connectionStatus = clientManager.getConnectionStatus();

                while (connectionStatus == ClientManager.ConnectionStatus.Connected) {

                    if (pushQueue.size() > 0) {
                        // This executor is the only thread removing entries, so another remover
                        // cannot invalidate the size check above.
                        PushData data = pushQueue.remove(0);

                        if (data.type.equals("user_audio") && !TextUtils.isEmpty(data.data)) {
                            UserAudio userAudio = gson.fromJson(data.data, UserAudio.class);

                            if (channelManager.hasConnection(userAudio.channel_id)) {
                                playUserAudio(userAudio);
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        });
    }



    /**
     * Each push cancels the pending wake-lock release, holds the lock, and reschedules the release
     * 5000 ms later. A burst of pushes therefore keeps the device awake until 5 s after the last
     * one. user_audio is queued, drained and reconnects if needed. connection is queued and always
     * resumes the connection. Other types only extend the wake lock.
     */
    public void processPushMessage(String type, String data) {

        handler.removeCallbacks(cancelWakelockTask);
        setWakeLock();

        if (!TextUtils.isEmpty(type)) {

            SLog.d("onPushReceived", type + " " + data);
            if (type.equals("user_audio")) {
                pushQueue.add(new PushData(type, data));
                // When not Connected, this drain leaves the entry queued. onClientConnected drains
                // it again once the resumed socket opens.
                runPushProcessing();

                if (clientManager.getConnectionStatus() != ClientManager.ConnectionStatus.Connected) {
                    resumeConnection();
                }
            }

            if (type.equals("connection")) {
                pushQueue.add(new PushData(type, data));

                resumeConnection();
            }
        }

        handler.postDelayed(cancelWakelockTask, 5000);
    }

    private PowerManager.WakeLock wakeLock;

    private Runnable cancelWakelockTask = new Runnable() {
        @Override
        public void run() {
            releaseWakeLock();
        }
    };

    /**
     * Does nothing until connectToChannel has started a new connection at least once.
     */
    private void resumeConnection() {
        if (connectionTask != null) {
            connectionTask.run();
        }
    }

    @Override
    public void onLocation(Location location) {
        channelManager.setLocation(location);
    }

    public void startTalk(long receiverId) {
        talkManager.startTalk(receiverId);
    }

    public void startTalk() {
        talkManager.startTalk();
    }

    public void stopTalk() {
        talkManager.stopTalk();
    }

    /**
     * The error goes to the channel manager and is shown as a toast; when the exception has no
     * message, its toString text is shown instead.
     */
    @Override
    public void onConnectionError(Throwable error) {

        channelManager.onConnectionError(error);

        String errorMessage = error.getMessage();

        if (TextUtils.isEmpty(errorMessage))
            errorMessage = "" + error;

        Toast.makeText(context,
                errorMessage,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Connected starts CBLineService and Disconnected stops it; any other status changes nothing.
     */
    @Override
    public void onConnectionStatus(ClientManager.ConnectionStatus status) {

        if(status == ClientManager.ConnectionStatus.Connected)
            CBLineService.start(context);

        if(status == ClientManager.ConnectionStatus.Disconnected)
            CBLineService.stop(context);

    }

    @Override
    public void onReconnectionAttempt() {
        channelManager.onReconnectionAttempt();
        Toast.makeText(context,
                R.string.reconnection,
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Shown only as a toast, falling back to toString when the message is empty; channel state is
     * left as it is.
     */
    @Override
    public void onStreamError(Throwable streamError) {

        String errorMessage = streamError.getMessage();

        if (TextUtils.isEmpty(errorMessage))
            errorMessage = "" + streamError;

        Toast.makeText(context,
                errorMessage,
                Toast.LENGTH_SHORT).show();

    }

    /**
     * Passed to the channel manager when a channel needs location and the location handler is not
     * ready to locate.
     */
    public static class ErrorNeedLocation extends Exception {

        public ErrorNeedLocation() {
            super("location is required");
        }
    }

    /**
     * The isHeld check keeps the reference-counted lock from being acquired twice, so a single
     * release undoes it.
     */
    private void setWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Guarded so that a release with the lock already free is skipped, since releasing an unheld
     * reference-counted lock throws.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * The audio is acknowledged to the server first and then handed to the audio handler with no
     * callback.
     */
    private void playUserAudio(UserAudio userAudio) {

        clientManager.sendAudioAccepted(userAudio);
        channelAudioMessageHandler.processUserAudio(userAudio, null);

    }

    public void setPlayerStreamType(int playerStreamType) {
        this.playerStreamType = playerStreamType;
    }

    /**
     * The talk manager is re-prepared only while a channel is connected, so the new stream type
     * takes effect. The Bluetooth PTT is always released and recreated only while a device is
     * connected. The constructor calls this once with the current state.
     */
    @Override
    public void onBluetoothStateChanged(boolean connected) {
        SLog.d("onBluetoothStateChanged", "" + connected);

        int newType = AudioManager.STREAM_MUSIC;

        if (connected) {
            newType = AudioManager.STREAM_VOICE_CALL;
        }

        setPlayerStreamType(newType);
        getPlayerStreamType();

        boolean connection = channelManager.isConnected();
        if (talkManager != null && connection) {
            talkManager.prepare();
        }

        releaseBluetoothPTT();
        if (connected) {
            createBluetoothPTT();
        }
    }

    public interface BluetoothAction {
        void onSuccess();
    }

    public interface BluetoothPermissionChecker {
        void checkPermission(BluetoothAction action);
    }

    public void setBluetoothPermissionChecker(final BluetoothPermissionChecker permissionChecker) {
        bluetoothPermissionChecker = permissionChecker;
    }

    public void resetBluetoothPermissionChecker() {
        bluetoothPermissionChecker = null;
    }

    public void releaseBluetoothPTT() {
        if (bluetoothPtt != null) {
            bluetoothPtt.release();
        }
    }

    /**
     * PTT presses from the Bluetooth device are only logged. Group down/up are rebroadcast as
     * channel down/up commands, and SOS is rebroadcast as show-charge, through
     * CBLineCommandsReceiver's static senders.
     */
    public void createBluetoothPTT() {
        bluetoothPtt = new BluetoothPtt(new BluetoothPtt.BluetoothPTTListener() {
            @Override
            public void onPTTDown() {
                SLog.d(TAG, "onPTTDown");
            }

            @Override
            public void onPTTUp() {
                SLog.d(TAG, "onPTTUp");
            }

            @Override
            public void onGroupDown() {
                SLog.d(TAG, "onGroupDown");

                CBLineCommandsReceiver.sendChannelDown(context);
            }

            @Override
            public void onGroupUp() {
                SLog.d(TAG, "onGroupUp");

                CBLineCommandsReceiver.sendChannelUp(context);
            }

            @Override
            public void onSOS() {
                SLog.d(TAG, "onSOS");
                CBLineCommandsReceiver.sendShowCharge(context);
            }
        });
    }

    /**
     * Runs 1000 ms later on the calling thread's looper, then disconnects as a user and releases
     * and clears the commands receiver.
     */
    public void exit() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnect();
                if (cbLineCommandsReceiver != null) {
                    cbLineCommandsReceiver.release();
                    cbLineCommandsReceiver = null;
                }
            }
        }, 1000);
    }
}
