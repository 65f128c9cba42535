/*
 * Keeps the 16-bit samples the app writes to any AudioTrack in one static builder, played, which
 * tests read and clear; all tracks share it and this class never clears it.
 */
package com.zenbenex.cbline;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output: what the app writes to an AudioTrack as 16-bit samples is kept here,
 * as a speaker would play it (Robolectric's own AudioTrack keeps only byte writes).
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {

    public static final TalkClient.ShortArrayBuilder played = new TalkClient.ShortArrayBuilder();

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        played.add(audioData, offsetInShorts, sizeInShorts);
        // Reporting every sample as written means the app's write loop sees the whole buffer
        // accepted at once.
        return sizeInShorts;
    }
}
