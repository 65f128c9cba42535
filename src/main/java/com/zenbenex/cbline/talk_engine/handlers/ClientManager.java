/*
 * Keeps one socket session to a talk server alive and relays its traffic: setConnection builds a
 * SocketStreamManager wrapped in a SocketAPIStreamManager, the send methods write through that
 * wrapper, and parsed packets come back through packetDataListener to the ClientDataListener on
 * the main thread. Socket lifecycle events reach ClientSocketConnectionListener, which updates the
 * shared state connectionStatus, shouldReconnection, connectionData and isConnecting. Once
 * connected, a probe goes out every minute and must be confirmed within five seconds; a missing
 * reply or a transient socket error starts a reconnection whose delay doubles from 500 ms up to 20
 * s. A NetworkStateReceiver pauses retries while the network is down and restarts them when it
 * returns. Status changes, errors and retry attempts are broadcast to the registered
 * ClientConnectionListeners through the main-thread handler.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.text.TextUtils;
import android.util.Log;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorListener;
import com.zenbenex.cbline.net.ChannelsDataProvider;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.ConnectionData;
import com.zenbenex.cbline.talk_engine.model.PushTokenData;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.zenbenex.cbline.talk_engine.packet.PacketHandler;
import com.zenbenex.cbline.talk_engine.receivers.NetworkStateReceiver;
import com.zenbenex.cbline.talk_engine.socket.SocketAPIDataListener;
import com.zenbenex.cbline.talk_engine.socket.SocketAPIStreamManager;
import com.zenbenex.cbline.talk_engine.socket.SocketStreamManager;
import com.zenbenex.utils.SLog;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.nortevel.cbline.R;

/**
 * client event controller
 */
public class ClientManager implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Interval between heartbeat probes, 1 * 60 * 1000 = 60000 ms; after each probe the server has
     * five seconds to confirm before a reconnection starts.
     */
    public static final int HEARD_BEET_DELAY = 1 * 60 * 1000;
    /**
     * Upper bound for the doubling retry delay in milliseconds: starting from 500 the waits run
     * 500, 1000, 2000, 4000, 8000, 16000, then 20000 instead of 32000.
     */
    private static final int RECONNECTION_MAX_DELAY = 20 * 1000;
    /**
     * First retry delay in milliseconds, restored by resetReconnection after a successful connect
     * or a return of the network.
     */
    private static final int RECONNECTION_START_DELAY = 500;

    private Context context;

    /**
     * Current API wrapper around the socket; null before the first setConnection and after
     * onDisconnected, which turns every send method into a no-op.
     */
    private SocketAPIStreamManager sockedManager;
    private ConnectionData connectionData;

    /**
     * Set only in onConnected and cleared by disconnect and onDisconnected; decides whether a
     * failure schedules a retry or just reports Disconnected.
     */
    private boolean shouldReconnection;
    private Runnable reconnectionTask;
    /**
     * This handler and the next bind to the looper of the thread that constructs the manager; each
     * is cleared wholesale with removeCallbacksAndMessages(null), so each must hold only its own
     * kind of task.
     */
    private Handler reconnectionHandler = new Handler();
    private Handler connectionCheckingHandler = new Handler();
    private ClientDataListener clientDataListener;
    private ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
    private SocketConnectionListener clientConnectionLister;
    private long connectionTime;
    /**
     * True while a new socket is being opened; a close report arriving in that window is ignored,
     * so replacing the old socket neither clears connectionData nor tells the client about a
     * close.
     */
    boolean isConnecting = false;

    /**
     * Wait used for the next scheduled retry; doubled each time a retry task fires and capped at
     * RECONNECTION_MAX_DELAY.
     */
    private int reconnectionDelay = RECONNECTION_START_DELAY;
    private final PacketHandler packetHandler;
    /**
     * Main-thread handler through which every listener callback is delivered.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While false, startReconnection schedules nothing; retries resume from networkAvailable.
     */
    private boolean isNetworkAvailable = true;
    private NetworkStateReceiver networkStateReceiver;
    private ChannelsDataProvider channelsDataProvider;

    public ClientManager(Context context, ChannelsDataProvider channelsDataProvider, ClientDataListener clientDataListener) {
        this.context = context;
        this.channelsDataProvider = channelsDataProvider;
        this.clientDataListener = clientDataListener;
        // packetDataListener is set by a field initializer, and all instance initializers run
        // before the constructor body, so it is already non-null here.
        packetHandler =  new PacketHandler(packetDataListener);
    }

    /**
     * Each send method forwards to the current socket wrapper and silently drops the message when
     * no socket exists.
     */
    public void sendPushData(PushTokenData data) {
        if (sockedManager != null) sockedManager.sendPushData(data);
    }

    public void sendUserData(ChannelUser fullUser) {
        if (sockedManager != null) sockedManager.sendUserData(fullUser);
    }

    public void sendUserDataChanged(ChannelUser fullUser) {
        if (sockedManager != null) sockedManager.sendUserChangedData(fullUser);
    }

    public void sendUserDisconnected(ChannelUser fullUser) {
        if (sockedManager != null) sockedManager.sendUserDisconnected(fullUser);
    }

    public void sendAudioAccepted(UserAudio audio) {
        if (sockedManager != null) sockedManager.sendAudioAccepted(audio);
    }

    public void sendUserAudio(UserAudio userAudio) {
        if (sockedManager != null) sockedManager.sendUserAudio(userAudio);
    }

    public void sendUserAudioEnded(UserAudio userAudio) {
        if (sockedManager != null) sockedManager.sendUserAudioEnded(userAudio);
    }

    @Override
    public void networkAvailable() {
        // Acts only on the change from unavailable to available, so repeated availability reports
        // do not reset the backoff; resetting first makes the retry wait the 500 ms start delay.
        if(!isNetworkAvailable) {
            isNetworkAvailable = true;
            resetReconnection();
            if (shouldReconnection) {
                runReconnection();
            }
        }
    }

    @Override
    public void networkUnavailable() {
        // Cancels any pending retry so none fires offline; the false flag also stops
        // startReconnection from scheduling new ones.
        isNetworkAvailable = false;
        if (shouldReconnection) {
            resetReconnection();
        }
    }

    /**
     * Reuses cached connectionData when present and otherwise fetches it by id; only
     * onDisconnected clears the cache, so after a session ends the next call fetches fresh data.
     */
    public void setConnection(final int connectionID, final SocketConnectionListener clientConnectionLister) {
        if (connectionData != null) {
            setConnection(connectionData, clientConnectionLister);
        } else {
            channelsDataProvider.getConnectionData(connectionID, new DataProvider.DataListener<ConnectionData>() {
                @Override
                public void onResponse(ConnectionData response) {
                    setConnection(response, clientConnectionLister);
                }
            }, new ErrorListener() {
                @Override
                public void onError(ServiceError error) {
                    SLog.e("getConnectionData", error.getMessage() + "");
                    // A failed fetch during an established or retrying session schedules another
                    // attempt; on a first connect it reports the error and sets Disconnected
                    // instead.
                    if (shouldReconnection || connectionStatus == ConnectionStatus.Connected) {
                        runReconnection();
                    } else {
                        sendConnectionError(error);
                        connectionStatus = ConnectionStatus.Disconnected;
                        sendConnectionStatus();
                    }
                }
            });
        }
    }

    /**
     * Replaces any existing socket: stops the heartbeat, closes the old wrapper, re-registers the
     * network receiver and starts a new stream. The new listener captures this connectionData, so
     * its callbacks refer to the session they were created for.
     */
    void setConnection(ConnectionData connectionData, SocketConnectionListener clientConnectionLister) {
        this.connectionData = connectionData;
        this.clientConnectionLister = clientConnectionLister;
        // Set before closeSocket so that a close reported by the old socket is skipped in
        // onConnectionClosed.
        this.isConnecting = true;

        stopConnectionChecking();

        closeSocket();
        createNetworkStateReceiver();
        ClientSocketConnectionListener socketConnectionListener = new ClientSocketConnectionListener(connectionData, clientConnectionLister);
        SocketStreamManager socketManager = new SocketStreamManager(connectionData.socket_server, packetHandler, socketConnectionListener);
        sockedManager = new SocketAPIStreamManager(socketManager, packetHandler);
        sockedManager.start();
    }

    public ConnectionData getConnectionData() {
        return connectionData;
    }

    /**
     * Cancels every pending retry task and restores the 500 ms starting delay.
     */
    public void resetReconnection() {
        reconnectionDelay = RECONNECTION_START_DELAY;
        reconnectionHandler.removeCallbacksAndMessages(null);
        reconnectionTask = null;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    private void closeSocket() {
        if (sockedManager != null) {
            sockedManager.stop();
        }
    }

    /**
     * shouldReconnection is cleared before the socket is closed, so a transient socket error
     * reported afterwards ends in Disconnected instead of a retry.
     */
    public void disconnect() {
        releaseNetworkStateReceiver();
        resetReconnection();
        shouldReconnection = false;
        closeSocket();
    }

    /**
     * Rescheduling removes the pending five-second failure timer together with the old check.
     */
    private void onServerAliveConfirm() {
        SLog.d("TalkHandler", "onServerAliveConfirm");
        startConnectionChecking();
    }

    /**
     * Reached when no confirmation arrived within five seconds of a probe.
     */
    private void onServerAliveFail() {
        SLog.d("TalkHandler", "onServerAliveFail");
        runReconnection();
    }

    private void startConnectionChecking() {
        // schedule the next heartbeat check
        scheduleConnectionChecking(HEARD_BEET_DELAY);
    }

    private void stopConnectionChecking() {
        connectionCheckingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each check posts a five-second failure timer and then sends the probe; only a confirmation,
     * which reschedules and thereby removes that timer, prevents onServerAliveFail. Example: probe
     * at 60 s, no reply, reconnection starts at 65 s.
     */
    private void scheduleConnectionChecking(long delay) {
        connectionCheckingHandler.removeCallbacksAndMessages(null);
        connectionCheckingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectionCheckingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onServerAliveFail();
                    }
                }, 5 * 1000);
                sendAliveCheck();
            }
        }, delay);
    }

    private void sendAliveCheck() {
        SLog.d("sendAliveCheck", "sendAliveCheck " + sockedManager);
        if (sockedManager != null) {
            sockedManager.sendAliveCheck();
        }
    }

    /**
     * Retries only for a session that has connected before and still has a client listener;
     * otherwise the state just drops to Disconnected.
     */
    private void runReconnection() {
        if (shouldReconnection && clientConnectionLister != null) {
            startReconnection(clientConnectionLister);
        } else {
            connectionStatus = ConnectionStatus.Disconnected;
            sendConnectionStatus();
        }
    }

    /**
     * Does nothing while the network is down. The task doubles reconnectionDelay before
     * reconnecting, so the delay just posted is the current wait and the next one is twice as
     * long; the attempt is skipped if the state is Connected again or connectionData was cleared.
     */
    private void startReconnection(final SocketConnectionListener clientConnectionListener) {
        if (isNetworkAvailable) {
            connectionStatus = ConnectionStatus.Connecting;
            sendConnectionStatus();

            reconnectionTask = new Runnable() {
                @Override
                public void run() {
                    reconnectionDelay *= 2;
                    if (reconnectionDelay > RECONNECTION_MAX_DELAY) reconnectionDelay = RECONNECTION_MAX_DELAY;
                    if (connectionStatus != ConnectionStatus.Connected && connectionData != null) {
                        sendReconnectionAttempt();
                        setConnection(connectionData, clientConnectionListener);
                    }
                }
            };
            // Keeps at most one retry pending.
            reconnectionHandler.removeCallbacksAndMessages(null);
            reconnectionHandler.postDelayed(reconnectionTask, reconnectionDelay);
        }
    }

    /**
     * Rethrows the error to dispatch on its type. Timeouts, socket errors and EOF count as
     * transient: connection_error is reported and a retry is tried. Argument errors (mic_error)
     * and anything else (socket_error) end the session. The return value tells the caller whether
     * to forward the error to the client listener.
     */
    private boolean onCheckError(Throwable throwable) {
        boolean needDisconnection = true;
        try {
            throw throwable;
        } catch (SocketTimeoutException | SocketException | EOFException e) {
            e.printStackTrace();
            needDisconnection = false;
            // The errno, when present, sits on the cause of the socket exception and is only
            // logged.
            throwable = e.getCause();
            if (throwable instanceof ErrnoException) {
                Log.e("errno", ((ErrnoException) throwable).errno + "");
            }
            sendConnectionError(new TalkConnectionException(context.getString(R.string.connection_error)));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            needDisconnection = true;
            sendConnectionError(new TalkConnectionException(context.getString(R.string.mic_error)));
        } catch (Throwable e) {
            e.printStackTrace();
            needDisconnection = true;
            sendConnectionError(new TalkConnectionException(context.getString(R.string.socket_error)));
        } finally {
            if (needDisconnection) {
                onDisconnected();
            } else {
                runReconnection();
            }
        }
        return needDisconnection;
    }

    /**
     * Heartbeat starts first, then the backoff is reset and retries are enabled for later
     * failures; the network is marked available because the socket has just opened.
     */
    private void onConnected() {
        startConnectionChecking();
        resetReconnection();
        shouldReconnection = true;
        isNetworkAvailable = true;
        connectionStatus = ConnectionStatus.Connected;

        connectionTime = System.currentTimeMillis();
        sendConnectionStatus();
    }

    /**
     * Clearing connectionData forces the next setConnection(int) to fetch it again; clearing
     * sockedManager turns the send methods into no-ops.
     */
    private void onDisconnected() {
        connectionData = null;
        sockedManager = null;

        shouldReconnection = false;
        connectionStatus = ConnectionStatus.Disconnected;
        sendConnectionStatus();
    }

    /**
     * Receives lifecycle events for one socket, updates the manager's shared state and posts the
     * matching SocketConnectionListener callback to the main thread.
     */
    private class ClientSocketConnectionListener implements SocketStreamManager.ConnectionListener {

        private ConnectionData connectionData;
        private SocketConnectionListener clientConnectionListener;

        private Handler handler = new Handler(Looper.getMainLooper());

        public ClientSocketConnectionListener(ConnectionData connectionData, SocketConnectionListener clientConnectionListener) {
            this.connectionData = connectionData;
            this.clientConnectionListener = clientConnectionListener;
        }

        @Override
        public void onConnectionOpened(SocketStreamManager streamManager) {
            // The state update through onConnected runs on the calling thread, while the client
            // callback is posted to the main thread.
            isConnecting = false;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    clientConnectionListener.onConnectionOpened(connectionData);
                }
            });

            onConnected();
        }

        @Override
        public void onConnectionClosed(SocketStreamManager streamManager) {
            SLog.d("onSocketClosed", sockedManager + " " + streamManager);
            // A close during setConnection belongs to the replaced socket and is not reported; the
            // heartbeat is stopped either way.
            if (!isConnecting) {
                onDisconnected();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        clientConnectionListener.onConnectionClosed();
                    }
                });
            }

            stopConnectionChecking();
        }

        @Override
        public void onConnectionError(SocketStreamManager streamManager, final Throwable throwable) {
            SLog.d("onConnectionError", sockedManager + " " + streamManager + " " + throwable);

            isConnecting = false;

            stopConnectionChecking();

            // The client receives the raw throwable only when the error ended the session;
            // transient errors lead to a retry and reach listeners only through
            // sendConnectionError.
            if(onCheckError(throwable)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        clientConnectionListener.onConnectionError(throwable);
                    }
                });
            }
        }
        
    }

    /**
     * Carries a localized, user-facing message for connection listeners.
     */
    public static class TalkConnectionException extends Exception {
        public TalkConnectionException(String text) {
            super(text);
        }
    }

    /**
     * Turns parsed packets into callbacks: data for the client is posted to the main thread, while
     * alive-check traffic is answered directly on the calling thread.
     */
    private SocketAPIDataListener packetDataListener = new SocketAPIDataListener() {
        @Override
        public void onUserAudio(final UserAudio userAudio) {
            SLog.d("link", userAudio.user_id + " " + userAudio.url + " " + connectionStatus);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the post runs, so audio handled while the state is not
                    // Connected is dropped.
                    if (connectionStatus == ConnectionStatus.Connected) {
                        clientDataListener.onUserAudio(userAudio);
                    }
                }
            });
        }

        @Override
        public void onChannelUsers(final ChannelUser[] channelUsers) {
            // Only lists of up to ten entries are logged.
            if (channelUsers.length <= 10) {
                SLog.d("onChannelUsers", TextUtils.join("\n", channelUsers));
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clientDataListener.onChannelUsers(channelUsers);
                }
            });
        }

        private String createKey(ChannelUser channelUser) {
            return channelUser.user_id + "_" + channelUser.getClientID();
        }

        @Override
        public void onChannelUserChanged(final ChannelUser channelUser) {
            SLog.d("onChannelUserChanged", channelUser + "");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clientDataListener.onChannelUserChanged(channelUser);
                }
            });
        }

        @Override
        public void onChannelUserExit(final ChannelUser channelUser) {
            SLog.d("onChannelUserExit", channelUser + "");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clientDataListener.onChannelUserExit(channelUser);
                }
            });
        }

        @Override
        public void onChannelUsersAdd(final ChannelUser[] channelUsers) {
            SLog.d("onChannelUsersAdd", channelUsers.length + "");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clientDataListener.onChannelUsersAdd(channelUsers);
                }
            });
        }

        @Override
        public void onChannelUserRemove(final ChannelUser[] channelUsers) {
            SLog.d("ChannelUserRemove", channelUsers.length + "");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clientDataListener.onChannelUserRemove(channelUsers);
                }
            });
        }

        @Override
        public void onAliveCheck() {
            SLog.d("onAliveCheck", sockedManager + "");
            if (sockedManager != null) {
                sockedManager.sendAliveConfirm();
            }
        }

        @Override
        public void onAliveConfirm() {
            SLog.d("onAliveConfirm", "onAliveConfirm");
            onServerAliveConfirm();
        }

        @Override
        public void onDataReceived() {
            SLog.d("onDataReceived", sockedManager + "");
            if (sockedManager != null) {
                sockedManager.sendAliveConfirm();
            }
        }
    };

    /**
     * Insertion-ordered set: listeners are notified in registration order, and one added twice is
     * called once.
     */
    private Set<ClientConnectionListener> clientConnectionListeners = new LinkedHashSet<>();

    public void addClientConnectionListener(ClientConnectionListener clientConnectionListener) {
        clientConnectionListeners.add(clientConnectionListener);
    }

    public void removeClientConnectionListener(ClientConnectionListener clientConnectionListener) {
        clientConnectionListeners.remove(clientConnectionListener);
    }

    private void sendConnectionError(final Throwable e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ClientConnectionListener clientConnectionListener : clientConnectionListeners) {
                    clientConnectionListener.onConnectionError(e);
                }
            }
        });
    }

    /**
     * connectionStatus is read when the post runs, not when it is queued, so two quick changes may
     * both deliver the later value.
     */
    private void sendConnectionStatus() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ClientConnectionListener clientConnectionListener : clientConnectionListeners) {
                    clientConnectionListener.onConnectionStatus(connectionStatus);
                }
            }
        });
    }

    private void sendReconnectionAttempt() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ClientConnectionListener clientConnectionListener : clientConnectionListeners) {
                    clientConnectionListener.onReconnectionAttempt();
                }
            }
        });
    }

    /**
     * Synchronized on the manager; the nested call from createNetworkStateReceiver reenters the
     * same monitor.
     */
    void releaseNetworkStateReceiver() {
        synchronized (this){
            if(networkStateReceiver != null) {
                networkStateReceiver.release();
                networkStateReceiver = null;
            }
        }
    }

    /**
     * Releases any previous receiver first, so repeated setConnection calls keep only one
     * registered.
     */
    void createNetworkStateReceiver() {
        synchronized (this) {
            releaseNetworkStateReceiver();
            networkStateReceiver = new NetworkStateReceiver(context, this);
        }
    }

    /**
     * State broadcast to ClientConnectionListeners: Connecting while a retry is pending, Connected
     * after the socket opens, Disconnected otherwise.
     */
    public enum ConnectionStatus {
        Connected,
        Connecting,
        Disconnected
    }

    /**
     * Receives channel data; the manager invokes every method on the main thread.
     */
    public interface ClientDataListener {

        void onUserAudio(UserAudio userAudio);

        void onChannelUsers(ChannelUser[] channelUsers);

        void onChannelUserChanged(ChannelUser channelUser);

        void onChannelUserExit(ChannelUser channelUser);

        void onChannelUsersAdd(ChannelUser[] channelUsers);

        void onChannelUserRemove(ChannelUser[] channelUsers);
    }

    /**
     * Manager-wide events, delivered on the main thread to each registered listener.
     */
    public interface ClientConnectionListener {

        void onConnectionError(Throwable throwable);

        void onConnectionStatus(ConnectionStatus connectionStatus);
        
        void onReconnectionAttempt();

    }

    /**
     * Per-connection callbacks given to setConnection, each posted to the main thread.
     */
    public interface SocketConnectionListener {

        void onConnectionOpened(ConnectionData connectionData);

        void onConnectionClosed();

        void onConnectionError(Throwable throwable);

    }

}
