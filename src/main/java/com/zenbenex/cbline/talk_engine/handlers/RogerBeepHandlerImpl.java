/*
 * Plays a short beep from the app's assets through a MediaPlayer on the stream type chosen by
 * StreamTypeProvider, marking a channel that becomes free or gets captured. Each play creates a
 * fresh player that releases itself on completion, and playback is skipped when that stream's
 * volume is zero. The listed playback and I/O exceptions are printed and swallowed, so callers
 * only see a return value.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Beep player
 */
public class RogerBeepHandlerImpl implements TalkManager.RogerBeepHandler {

    private static final String BEEP_FILE_IN = "beep-09.mp3";
    private static final String BEEP_FILE_OUT = "beep-09.mp3";
    private Context context;
    private StreamTypeProvider streamTypeProvider;

    public RogerBeepHandlerImpl(Context context, StreamTypeProvider streamTypeProvider) {
        this.context = context;
        this.streamTypeProvider = streamTypeProvider;
    }

    @Override
    public void playChannelFreeBeep() {
        try {
            playSoundOut();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long playChannelCapturedBeep() {
        try {
            playSoundIn(null);
            // 250 ms is returned whenever no exception was thrown, including when playback was
            // skipped for zero volume; 0 means the beep failed.
            return 250L;
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        return 0L;
    }

    private void playSoundOut() throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        playSound(context.getAssets().openFd(BEEP_FILE_OUT), null);
    }

    private void playSoundIn(MediaPlayer.OnCompletionListener listener) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        playSound(context.getAssets().openFd(BEEP_FILE_IN), listener);
    }

    /**
     * The player is released either in its completion callback, after the caller's listener runs,
     * or at once when the volume is zero; in that case the listener receives a null player.
     */
    final private void playSound(AssetFileDescriptor afd, final MediaPlayer.OnCompletionListener listener) throws IOException {
        final MediaPlayer mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The player holds its own copy of the descriptor.
        afd.close();

        final AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) listener.onCompletion(mp);
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
        });
        // A zero stream volume skips prepare and start entirely.
        if (manager.getStreamVolume(streamTypeProvider.getPlayerStreamType()) != 0) {
            mMediaPlayer.setAudioStreamType(streamTypeProvider.getPlayerStreamType());
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } else {
            mMediaPlayer.release();
            if (listener != null) listener.onCompletion(null);
        }
    }
}
