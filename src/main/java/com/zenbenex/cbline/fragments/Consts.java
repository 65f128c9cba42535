/*
 * Shared integer codes and Bundle key strings; the CHANNEL_DATA key carries a serialized channel
 * model to FragmentChannel through its argument Bundle.
 */
package com.zenbenex.cbline.fragments;

public class Consts {
    public static final int CHANNEL_NEW_CODE = 1;
    public static final int CHANNEL_UPDATE_CODE = 2;
    public static final int CHANNEL_REMOVE_CODE = 3;
    public static final int CHANNEL_UPDATE_DATA_CODE = 4;
    public static final String CHANNEL_DATA = "channel_data";
    public static final String MEMBER_DATA = "member_data";
    public static final String MEMBER_ID = "member_id";
    public static final String USER_DATA = "user_data";
    public static final String INCOMING_PHONE_NUMBER = "INCOMING_PHONE_NUMBER";
}
