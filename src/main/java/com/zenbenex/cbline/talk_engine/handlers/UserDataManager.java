/*
 * Builds the local user's ChannelUser and attaches identifiers and optional filter data to it. The
 * constructor makes a connection id from the current millisecond time and a client id from the
 * app's first install time. The client id stays null if the package lookup fails. setupChannelUser
 * adds location, language and coverage only when they are set, so it can also refresh an existing
 * user. The filter handlers store a new value and notify the listener only when the value actually
 * changes.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;

import com.zenbenex.cbline.talk_engine.UserMetaData;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;

import java.util.HashMap;

public class UserDataManager {

    private final String connectionId;
    private String languageFilter;
    /**
     * -1 means no distance filter has been set yet.
     */
    private int distanceFilter = -1;
    private UserDataChangeListener userDataChangeListener;
    private Location location;
    /**
     * -1 means no coverage; only positive values are added to the user.
     */
    private int coverage = -1;
    private String clientId;
    private Context context;

    public UserDataManager(Context context, UserDataChangeListener listener) {
        this.context = context;
        this.userDataChangeListener = listener;
        // A new id for each manager instance, taken from the creation time in milliseconds.
        connectionId = System.currentTimeMillis() + "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            clientId = packageInfo.firstInstallTime + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public ChannelUser createChannelUser(Channel channel, UserMetaData metaData) {
        HashMap<String, String> entityMap = new HashMap<>();
        // The user id is cast to int, and the entity map starts empty until the add calls fill it.
        ChannelUser user = new ChannelUser(channel.id, (int) metaData.userId, entityMap);
        user.addUserName(metaData.userName);
        user.addUserImg(metaData.img);
        return setupChannelUser(user);
    }

    public ChannelUser setupChannelUser(ChannelUser user) {
        if (location != null) {
            user.addLocation(location);
        }
        if (!TextUtils.isEmpty(languageFilter)) {
            user.addLanguageToUser(languageFilter);
        }
        user.addConnectionId(connectionId);
        user.addClientId(clientId);
        // Coverage 0 or -1 is not attached, so a distance request of 0 is stored but never sent.
        if (coverage > 0) {
            user.addCoverageToUser(coverage);
        }
        return user;
    }
    private void onSetLocationRequest(Location location) {
        this.location = location;
        userDataChangeListener.onUserDataChanged(this);
    }

    /**
     * Setting a new non-empty language notifies the listener. Clearing notifies only if a language
     * was set before, so repeated empty requests stay silent.
     */
    private void onLanguageFilterRequest(String language) {
        if (!TextUtils.isEmpty(language)) {
            if (!language.equals(languageFilter)) {
                languageFilter = language;
                userDataChangeListener.onUserDataChanged(this);
            }
        } else {
            if (!TextUtils.isEmpty(languageFilter)) {
                languageFilter = language;
                userDataChangeListener.onUserDataChanged(this);
            }
        }
    }

    private void onDistanceFilterRequest(int distance) {
        if (distance != distanceFilter) {
            distanceFilter = distance;
            // The same distance also becomes the coverage that setupChannelUser attaches.
            coverage = distance;
            userDataChangeListener.onUserDataChanged(this);
        }
    }

    public interface UserDataChangeListener {
        void onUserDataChanged(UserDataManager userDataManager);
    }

}
