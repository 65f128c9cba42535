/*
 * Builds a list dialog of the role changes a master user may apply to another channel member, plus
 * an optional removal entry. A picked entry either changes the role or removes the membership
 * through DataProvider. In both cases it then deletes the user from the channel through
 * ChannelsDataProvider, and only after that second call succeeds does the ResultListener receive
 * "Success". Each request reports its errors through ToastedErrorHandler, and the chain goes no
 * further. The dialog is built in the constructor and displayed with show.
 */
package com.zenbenex.cbline.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.zenbenex.cbline.RoleProcessor;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorProcessor;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.net.ChannelsDataProvider;
import com.zenbenex.cbline.talk_engine.model.ChannelData;

import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;

public class ChangeRoleDialog {


    private static final boolean SHOW_SLAVE_CURRENT_ROLE = false;
    /**
     * Marks the removal entry; it is above 5, the highest id the role loop produces, so
     * processAction can tell it apart from a real role.
     */
    public static final int REMOVE_ROLE_ID = 666;
    private Context context;
    private long channelId;
    private long userId;
    private DataProvider dataProvider;
    private SessionProvider sessionProvider;
    private ResultListener resultListener;

    /**
     * Pairs a role id with its menu label; the list keeps the adapter's order, so a clicked
     * position indexes it directly.
     */
    static class RoleData {

        int roleId;
        String description;

        public RoleData(int roleId, String description) {
            this.roleId = roleId;
            this.description = description;
        }
    }

    private final AlertDialog alertDialog;
    private ChannelsDataProvider channelsDataProvider;


    public ChangeRoleDialog(final Context context, final boolean canDelete, String masterRole, String currentRole, long channelId, long userId, DataProvider dataProvider, SessionProvider sessionProvider, ChannelsDataProvider channelsDataProvider,
                            ResultListener resultListener) {
        this.context = context;
        this.channelId = channelId;
        this.userId = userId;
        this.dataProvider = dataProvider;
        this.sessionProvider = sessionProvider;
        this.channelsDataProvider = channelsDataProvider;
        this.resultListener = resultListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.change_user_rights);

        int masterRoleId = RoleProcessor.getRoleId(masterRole);

        int currentRoleId = RoleProcessor.getRoleId(currentRole);

        List<RoleData> roles = new ArrayList<>();

        // Only roles below the master's role are offered, except the one the user already has
        for (int i = masterRoleId + 1; i < 6; i++) {
            if (i == currentRoleId) {
                continue;
            }
            // An id that matches no case below keeps the regular-role label as its default.
            String description = context.getString(R.string.role_action_regular);
            switch (i) {
                case RoleProcessor.ROLE_ADMIN:
                    description = context.getString(R.string.role_action_admin);
                    break;
                case RoleProcessor.ROLE_MODERATOR:
                    description = context.getString(R.string.role_action_moderator);
                    break;
                case RoleProcessor.ROLE_REGULAR:
                    description = context.getString(R.string.role_action_regular);
                    break;
                case RoleProcessor.ROLE_MUTED:
                    description = context.getString(R.string.role_action_muted);
                    break;
                case RoleProcessor.ROLE_BANNED:
                    description = context.getString(R.string.role_action_banned);
                    break;
            }
            roles.add(new RoleData(i, description));
        }


        // The removal entry always comes last, after every role entry.
        if (canDelete) {
            roles.add(new RoleData(REMOVE_ROLE_ID, context.getString(R.string.delete_user)));
        }


        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
        for (RoleData role : roles) {
            arrayAdapter.add(role.description);
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the clicked row, and it matches the index in roles because the adapter
                // was filled from roles in the same order.
                RoleData role = roles.get(which);
                processAction(role.roleId);
            }
        });

        alertDialog = builder.create();
    }


    private void processAction(int roleId) {
        // Sends the removal sentinel to removeUser and any other id to a role change.
        if (roleId == REMOVE_ROLE_ID) {
            removeUser();
        } else {
            changeRole(roleId);
        }
    }

    private void changeRole(final int roleId) {
        // After the server accepts the new role, the user is also deleted from the channel, so a
        // role change and a removal both end in kickUserFromChannel.
        dataProvider.changeRole(channelId, userId, roleId, sessionProvider, new DataProvider.DataListener<String>() {
            @Override
            public void onResponse(String data) {
                Log.e("changeRole", data + "");
                kickUserFromChannel();
            }
        }, new ToastedErrorHandler(getContext()));
    }

    private void kickUserFromChannel() {
        // Last step of both chains: on success the result listener, if one was given, receives the
        // fixed text "Success".
        channelsDataProvider.deleteChannelUser(channelId, userId, new DataProvider.DataListener<ChannelData>() {
            @Override
            public void onResponse(ChannelData channelData) {
                Log.e("deleteChannelUser", channelData.server + "");
                if (resultListener != null) {
                    resultListener.onResult("Success");
                }
            }
        }, new ErrorProcessor(new ToastedErrorHandler(getContext())));
    }

    private void removeUser() {
        // Removal first drops the membership, then removes the user from the channel in the same
        // way as a role change.
        dataProvider.removeMember(channelId, userId, sessionProvider, new DataProvider.DataListener<String>() {
            @Override
            public void onResponse(String data) {
                kickUserFromChannel();
            }
        }, new ToastedErrorHandler(getContext()));
    }


    public Context getContext() {
        return context;
    }

    public void show() {
        alertDialog.show();
    }


    public interface ResultListener {

        void onResult(String action);

    }


}
