/*
 * Maps channel role names to integer ranks and answers permission questions by comparing ranks:
 * who may send or receive messages, which TalkRights a rank gets, and whether one member may
 * assign a role. Callers convert strings with getRoleId first, or pass the int constants directly.
 */
package com.zenbenex.cbline;

import android.text.TextUtils;

import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.talk_engine.handlers.TalkManager;

/**
 * Role IDs are ordered by authority: a lower number means more rights, owner = 0, admin = 1
 * through banned = 5.
 */
public class RoleProcessor {

    public static final int ROLE_ADMIN = 1;
    public static final int ROLE_MODERATOR = 2;
    public static final int ROLE_REGULAR = 3;
    public static final int ROLE_MUTED = 4;
    public static final int ROLE_BANNED = 5;

    public static boolean canChangedRole(String usersRole, String newRole){
        int usersRoleId = getRoleId(usersRole);
        int newRoleId = getRoleId(newRole);
        return canChangedRole(usersRoleId, newRoleId);
    }

    /**
     * Null, empty and unrecognised role names all map to ROLE_REGULAR (3), so an unknown role gets
     * ordinary rights.
     */
    public static int getRoleId(String role) {
        if (!TextUtils.isEmpty(role)){
            switch (role){
                case ChannelData.ROLE_OWNER:
                    return 0;
                case ChannelData.ROLE_ADMIN:
                    return ROLE_ADMIN;
                case ChannelData.ROLE_MODERATOR:
                    return ROLE_MODERATOR;
                case ChannelData.ROLE_MUTED:
                    return ROLE_MUTED;
                case ChannelData.ROLE_BANNED:
                    return ROLE_BANNED;
                default:
                    return ROLE_REGULAR;
            }
        }
        return ROLE_REGULAR;
    }

    public static boolean canSendMessage(int role) {
        return role != ROLE_MUTED && role != ROLE_BANNED;
    }

    public static boolean canReceiveMessage(int role) {
        return role != ROLE_BANNED;
    }

    /**
     * Owner, admin and moderator ranks (0–2) all get REGULAR talk rights, as do regular members.
     * Only muted and banned are restricted.
     */
    public static TalkManager.TalkRights buildTalkRights(int role) {
        switch (role){
            case RoleProcessor.ROLE_MUTED:
                return TalkManager.TalkRights.MUTED;
            case RoleProcessor.ROLE_BANNED:
                return TalkManager.TalkRights.BANNED;
            default:
                return TalkManager.TalkRights.REGULAR;
        }
    }

    /**
     * Strict less-than: admin (1) may set moderator (2), moderator (2) may not set admin (1), and
     * equal ranks fail. Owner (0) may set every role except owner, and muted or banned users may
     * set none.
     */
    public static boolean canChangedRole(int usersRole, int newRole) {
        return usersRole != ROLE_MUTED
                && usersRole != ROLE_BANNED
                && usersRole < newRole;
    }

}
