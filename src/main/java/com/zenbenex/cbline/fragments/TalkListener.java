/*
 * Callback pair signalling when talking starts and when it stops.
 */
package com.zenbenex.cbline.fragments;

public interface TalkListener {

    void onTalkStart();

    void onTalkStop();
}
