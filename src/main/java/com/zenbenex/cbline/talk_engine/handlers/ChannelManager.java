/*
 * Holds the state of one channel connection: the channel, this client's own ChannelUser, the
 * connection arguments and time, the local location, language and distance filters, and the roster
 * of other users. Server callbacks edit a roster map keyed by user and client id. Each edit
 * submits a job to a single-thread executor; the job snapshots the map, filters it by distance and
 * language, sorts it by distance and posts it to ChannelListeners through a Handler. The filter
 * setters also decorate the own user and push it through ClientManager, and the same filters
 * answer UserAudioChecker queries.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zenbenex.cbline.talk_engine.UserUtils;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.zenbenex.utils.SLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ChannelManager implements UserAudioChecker {
    public static final boolean CHECK_OWNER = true;
    private static final String MY_LOCATION = "my_location";
    private Location location;
    private Bundle args;
    private Channel channelData;
    private ChannelUser channelUser;
    /**
     * The last processed roster. The executor thread writes it and the handler thread reads it. It
     * starts empty, so the getter never returns null before the first update.
     */
    private FilteredChannelUser[] channelUsers = new FilteredChannelUser[0];
    private boolean isConnected;
    private long connectionTime;
    /**
     * -1 means no distance filter. Any change is also copied into coverage, which is sent with the
     * own user only when above 0.
     */
    private int distanceFilter = -1;
    private String languageFilter;
    private Set<ChannelListener> channelListeners = new HashSet<>();
    private ClientManager clientManager;
    private Context context;
    /**
     * The raw roster keyed by createKey. It is also the lock for every access to itself.
     */
    private Map<String, ChannelUser> mappedChannelUsers = new HashMap<>();
    /**
     * Created on the constructing thread, so roster callbacks reach listeners on that thread's
     * Looper.
     */
    private Handler usersHandler = new Handler();
    private Future<?> usersProcessorTask = null;
    /**
     * One worker thread, so roster rebuilds never overlap and run in submit order.
     */
    private ExecutorService usersProcessorExecutor = Executors.newSingleThreadExecutor();
    private String clientId;
    /**
     * Fixed per instance from the construction time, so a new ChannelManager counts as a new
     * connection even for the same client.
     */
    private final String connectionId;
    private int coverage = -1;

    public ChannelManager(Context context, ClientManager clientManager) {
        this.context = context;
        this.clientManager = clientManager;
        connectionId = "" + System.currentTimeMillis();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The install time identifies this installation. If the lookup fails, clientId stays
            // null and is still added to the user.
            clientId = "" + pInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void addChannelListener(ChannelListener channelListener) {
        channelListeners.add(channelListener);
    }

    public void removeChannelListener(ChannelListener channelListener) {
        channelListeners.remove(channelListener);
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Starts a new connection. The own user is decorated, the time is stamped and the old roster
     * is cleared before the server and listeners hear of it, so users from a previous channel
     * cannot reappear. setupChannelUser returns the same object, so listeners get the decorated
     * user.
     */
    public void setChannelConnection(Channel channelData, ChannelUser channelUser, Bundle args) {
        this.channelData = channelData;
        this.channelUser = setupChannelUser(channelUser);
        this.args = args;

        this.connectionTime = System.currentTimeMillis();
        this.isConnected = true;

        synchronized (mappedChannelUsers) {
            mappedChannelUsers.clear();
        }

        clientManager.sendUserData(this.channelUser);
        sendChannelConnected(channelData, channelUser, args, connectionTime);
    }

    /**
     * Re-announces with the original connectionTime and replays the last processed roster to
     * listeners without waiting for the server.
     */
    public void refreshChannelConnection(Channel channelData, ChannelUser channelUser, Bundle args) {
        this.channelData = channelData;
        this.channelUser = setupChannelUser(channelUser);
        this.args = args;

        sendChannelConnected(channelData, channelUser, args, connectionTime);
        if (channelUsers != null) {
            sendChannelUsers(this.channelData, channelUsers);
        }
    }


    /**
     * Adds the location only when sharing is enabled, the language only when set, and coverage
     * only when above 0. Connection and client ids are always added. The given user is changed and
     * returned.
     */
    public ChannelUser setupChannelUser(ChannelUser user) {
        if(location != null && isShowLocationEnabled()) {
            user.addLocation(location);
        }
        if(!TextUtils.isEmpty(languageFilter)) {
            user.addLanguageToUser(languageFilter);
        }
        user.addConnectionId(connectionId);
        user.addClientId(clientId);
        if(coverage > 0) {
            user.addCoverageToUser(coverage);
        }
        return user;
    }


    /**
     * The location is stored even when sharing is off, because distance filtering still uses it.
     * In that case null is sent, so the server copy is cleared.
     */
    public void setLocation(Location location) {
        this.location = location;
        if(channelUser != null) {
            Location locationToSend = null;
            if(isShowLocationEnabled()) {
                locationToSend = location;
            }
            channelUser.addLocation(locationToSend);
            clientManager.sendUserDataChanged(channelUser);
        }
    }

    /**
     * The user is updated and pushed only on a real change: a new non-empty value, or clearing a
     * non-empty one. Listeners get onFilterChanged on every call, even with no change.
     */
    public void setLanguageFilter(String languageFilter) {
        if(!TextUtils.isEmpty(languageFilter)) {
            if(!languageFilter.equals(this.languageFilter)) {
                this.languageFilter = languageFilter;
                if(channelUser != null) {
                    channelUser.addLanguageToUser(languageFilter);
                    clientManager.sendUserDataChanged(channelUser);
                }
            }
        } else {
            if(!TextUtils.isEmpty(this.languageFilter)) {
                this.languageFilter = languageFilter;
                if(channelUser != null) {
                    channelUser.addLanguageToUser(languageFilter);
                    clientManager.sendUserDataChanged(channelUser);
                }
            }
        }
        sendFilterChanged();
    }

    /**
     * The same value does nothing. Example: -1 then 500 sets distanceFilter and coverage to 500,
     * pushes the own user and notifies listeners.
     */
    public void setDistanceFilter(int distanceFilter) {
        if (distanceFilter != this.distanceFilter) {
            this.distanceFilter = distanceFilter;
            this.coverage = distanceFilter;
            if(channelUser != null) {
                channelUser.addCoverageToUser(distanceFilter);
                clientManager.sendUserDataChanged(channelUser);
            }
            sendFilterChanged();
        }
    }

    public ChannelUser getChannelUser() {
        return channelUser;
    }

    public Channel getChannelData() {
        return channelData;
    }

    public long getConnectionTime() {
        return connectionTime;
    }

    public Bundle getArgs() {
        return args;
    }

    public FilteredChannelUser[] getChannelUsers() {
        return channelUsers;
    }

    /**
     * Replaces the own user as given, without the decoration from setupChannelUser.
     */
    public void setChannelUser(ChannelUser channelUser) {
        this.channelUser = channelUser;
        clientManager.sendUserDataChanged(channelUser);
    }

    public boolean hasConnection(long channelId) {
        return isConnected && channelUser != null && channelData != null && channelId == channelData.id;
    }

    /**
     * Replaces the whole roster. The joined dump is logged only for ten users or fewer.
     */
    public void onChannelUsers(ChannelUser[] userArray) {
        if(userArray.length <= 10) {
            SLog.d("onChannelUsers", TextUtils.join("\n", userArray));
        }
        synchronized (mappedChannelUsers) {
            mappedChannelUsers.clear();
            for (ChannelUser channelUser : userArray) {
                mappedChannelUsers.put(createKey(channelUser), channelUser);
            }
        }
        updateUsers(mappedChannelUsers);
    }

    public void onChannelUserChanged(ChannelUser changedChannelUser) {
        SLog.d("onChannelUserChanged", "" + changedChannelUser);
        synchronized (mappedChannelUsers) {
            mappedChannelUsers.put(createKey(changedChannelUser), changedChannelUser);
        }
        updateUsers(mappedChannelUsers);
    }

    public void onChannelUsersAdd(ChannelUser[] users) {
        SLog.d("onChannelUsersAdd", "" + users.length);
        synchronized (mappedChannelUsers) {
            for (ChannelUser user : users) {
                mappedChannelUsers.put(createKey(user), user);
            }
        }
        updateUsers(mappedChannelUsers);
    }

    public void onChannelUserRemove(ChannelUser[] users) {
        SLog.d("ChannelUserRemove", "" + users.length);
        synchronized (mappedChannelUsers) {
            for (ChannelUser user : users) {
                mappedChannelUsers.remove(createKey(user));
            }
        }
        updateUsers(mappedChannelUsers);
    }

    /**
     * Example: user 7 on client "abc" gives "7_abc", so one user signed in from two clients is
     * listed twice. A change or removal must carry the same client id to reach the same entry.
     */
    private String createKey(ChannelUser channelUser) {
        return channelUser.user_id + "_" + channelUser.getClientID();
    }

    /**
     * Throttles bursts of edits. cancel(false) drops a queued job that has not started, but a
     * running job is not interrupted. Each job sleeps 500 ms after posting and holds the single
     * thread, so later submits wait in the queue. Each job reads the map only when it starts, so a
     * job delayed in the queue still works on current data.
     */
    private void updateUsers(final Map<String, ChannelUser> mappedChannelUsers) {
        if (usersProcessorTask != null) {
            usersProcessorTask.cancel(false);
        }

        usersProcessorTask = usersProcessorExecutor.submit(new Runnable() {
            @Override
            public void run() {
                List<ChannelUser> users = null;
                synchronized (mappedChannelUsers) {
                    users = new ArrayList<>(mappedChannelUsers.values());
                }
                // The posted runnable reads this field again when it runs, so it may already see a
                // newer result.
                channelUsers = processChannelUsers(users);
                usersHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (channelData != null && channelUsers != null) {
                                    sendChannelUsers(channelData, channelUsers);
                                }
                            }
                        }
                );
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads channelData.needLocation, so it must not run before a connection is set. The order is:
     * distance marking, then language marking, then keeping only users inside both area and
     * language, then sorting by distance.
     */
    private FilteredChannelUser[] processChannelUsers(List<ChannelUser> users) {
        SLog.d("current users", "count: " + users.size());
        FilteredChannelUser[] processedByLocation = UserUtils.processByDistance(users.toArray(new ChannelUser[users.size()]),
                channelUser, location, distanceFilter, channelData.needLocation);
        FilteredChannelUser[] processedByLanguage = UserUtils.processByLanguage(processedByLocation, channelUser);
        FilteredChannelUser[] filteredChannelUsers = filterChannelUsers(processedByLanguage);
        return UserUtils.sortByDistance(filteredChannelUsers);
    }

    private FilteredChannelUser[] filterChannelUsers(FilteredChannelUser[] processedByLanguage) {
        List<FilteredChannelUser> list = new ArrayList<>();
        for(FilteredChannelUser user : processedByLanguage) {
            if(user.inUserArea && user.inUserLang) {
                list.add(user);
            }
        }
        return list.toArray(new FilteredChannelUser[list.size()]);
    }

    /**
     * Plays only audio from someone else that is addressed to this user and passes the distance
     * and language filters. Needs channelUser and channelData to be set.
     */
    @Override
    public boolean canPlayUserAudio(UserAudio userAudio) {
        return      !UserUtils.checkIsOwner(userAudio, channelUser)
                &&  UserUtils.checkIsReceiver(userAudio, channelUser.user_id)
                &&  UserUtils.checkDistance(location, userAudio, distanceFilter, channelData.needLocation)
                &&  UserUtils.checkLanguage(userAudio, languageFilter);
    }

    /**
     * Looser than canPlayUserAudio: own audio and audio for other receivers can still be shown if
     * distance and language pass.
     */
    @Override
    public boolean canShowUserAudio(UserAudio userAudio) {
        return     UserUtils.checkDistance(location, userAudio, distanceFilter, channelData.needLocation)
                && UserUtils.checkLanguage(userAudio, languageFilter);
    }

    private void sendFilterChanged() {
        for (ChannelListener channelListener : channelListeners) {
            channelListener.onFilterChanged();
        }
    }

    private void sendChannelConnected(Channel channelData, ChannelUser channelUser, Bundle args, long connectionTime) {
        for (ChannelListener channelListener : channelListeners) {
            channelListener.onChannelConnected(channelData, channelUser, args, connectionTime);
        }
    }

    private void sendChannelUsers(Channel channelData, FilteredChannelUser[] channelUsers) {
        for (ChannelListener channelListener : channelListeners) {
            channelListener.onChannelUsers(channelData, channelUsers);
        }
    }

    /**
     * The server is told only if this side was connected with a user. Listeners are told every
     * time, even on repeated calls, and channelData is kept for that callback.
     */
    public void disconnectChannel(DisconnectionReason reason) {
        if(channelUser != null && isConnected) {
            clientManager.sendUserDisconnected(channelUser);
        }
        isConnected = false;
        sendChannelDisconnected(channelData, reason);
    }

    private void sendChannelDisconnected(Channel channelData, DisconnectionReason reason) {
        for (ChannelListener channelListener : channelListeners) {
            channelListener.onChannelDisconnected(channelData, reason);
        }
    }

    private void sendChannelReconnection() {
        for (ChannelListener channelListener : channelListeners) {
            channelListener.onChannelReconnection(channelData);
        }
    }

    public void onReconnectionAttempt() {
        sendChannelReconnection();
    }

    public void onConnectionError(Throwable throwable) {
        for (ChannelListener channelListener : channelListeners) {
            channelListener.onChannelConnectionError(throwable);
        }
    }

    /**
     * Saving re-runs setLocation with the stored location, so the server copy follows the new
     * setting at once.
     */
    public void saveShowLocationEnabled(boolean isMyLocation) {
        getPreferences(context).edit().putBoolean(MY_LOCATION, isMyLocation).apply();
        updateLocation();
    }

    private void updateLocation() {
        setLocation(location);
    }

    /**
     * Defaults to true when nothing has been saved.
     */
    public boolean isShowLocationEnabled() {
        return getPreferences(context).getBoolean(MY_LOCATION, true);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("location_handler", Context.MODE_PRIVATE);
    }

    public interface ChannelListener {
        void onChannelConnected(Channel channelData, ChannelUser channelUser, Bundle args, long connectionTime);
        void onChannelReconnection(Channel channelData);
        void onChannelConnectionError(Throwable throwable);
        void onChannelUsers(Channel channelData, FilteredChannelUser[] channelUsers);
        void onChannelDisconnected(Channel channelData, DisconnectionReason reason);
        void onFilterChanged();
    }

    public enum DisconnectionReason {
        BY_USER, BY_SERVICE, BY_ERROR
    }
}
