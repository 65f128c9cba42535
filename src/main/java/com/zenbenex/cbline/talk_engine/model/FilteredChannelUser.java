/*
 * Channel user plus data worked out for the viewer: distance, whether the user is in the viewer's
 * area or language, and whether it is the viewer. Both constructors copy params into this object's
 * own map. getDistanceString turns a distance into kilometres with three significant digits.
 */
package com.zenbenex.cbline.talk_engine.model;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FilteredChannelUser extends ChannelUser {
    /**
     * Prints at most three decimals and drops trailing zeros, so 12.3 becomes "12.3"; the decimal
     * separator follows the default locale.
     */
    private static NumberFormat nf = new DecimalFormat("##.###");

    public float distance;
    public boolean inUserArea;
    public String lang;
    public boolean inUserLang;
    public boolean isCurrentUser;

    /**
     * params here is the empty HashMap that User's field initializer creates through the implicit
     * no-argument constructors, so the copied entries are not shared with the source; the computed
     * fields keep their defaults (0, false, null).
     */
    public FilteredChannelUser(ChannelUser user) {
        this.params.putAll(user.params);
        this.user_id       = user.user_id;
        this.channel_id    = user.channel_id;
    }

    /**
     * Copies all fields, with params again going into this object's own map.
     */
    public FilteredChannelUser(FilteredChannelUser user) {
        this.params.putAll(user.params);
        this.user_id       = user.user_id;
        this.channel_id    = user.channel_id;
        this.distance      = user.distance;
        this.inUserArea    = user.inUserArea;
        this.lang          = user.lang;
        this.inUserLang    = user.inUserLang;
        this.isCurrentUser = user.isCurrentUser;
    }

    /**
     * Example: 12345 gives step = 100, rounded = 12300 and "12.3". Inputs from 100 to 999 keep
     * every digit, so 357 gives "0.357". Inputs below 100, including 0, give step = 0 and "0".
     * Negative input gives "".
     */
    public static String getDistanceString(double countedDistance) {
        if (countedDistance >= 0) {
            // keep three significant digits, then show in kilometres
            long step = (long) Math.pow(10, Math.floor(Math.log10(countedDistance)) - 2);
            // Integer division drops the fraction before rounding down, so 12399.9 gives
            // 12399/100*100 = 12300.
            double rounded = step > 0? ((long) countedDistance)/step*step : 0;
            return ""+ nf.format(rounded / 1000);
        } else {
            return "";
        }
    }

    /**
     * Formats this user's float distance, widened to double, with the static rules above.
     */
    public String getDistanceString(){
        return getDistanceString(distance);
    }
}
