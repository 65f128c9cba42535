/*
 * Plays a PCM stream on an Android AudioTrack. readAudioData reads a 12-byte header (format,
 * sample rate and channel count as ints) and builds a streaming track to match. It then copies the
 * rest of the input to the track in 1 KB chunks until the input ends or stop() is called, blocking
 * the calling thread throughout. After each write, the notification marker moves to the total
 * frame count written, so onMarkerReached fires when playback reaches the last data written so
 * far. The track is released at the end of reading if playback has already caught up, and
 * otherwise later in onMarkerReached, which also informs the listener.
 */
package com.zenbenex.cbline.talk_engine.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.zenbenex.cbline.talk_engine.handlers.StreamTypeProvider;
import com.zenbenex.utils.SLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PCMAudioPlayer implements AudioPlayer, AudioTrack.OnPlaybackPositionUpdateListener {

    private static final float PLAY_BLOCK_TIME = 0.2f;
    private StreamTypeProvider streamTypeProvider;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int recordSampleRate = 0;
    /**
     * Bytes accepted by the track in the current readAudioData call; divided by the frame size,
     * this gives the marker position.
     */
    private int bytes = 0;
    private AudioPlayerListener audioPlayerListener;
    /**
     * isAllDataPlayed means no written frames are still ahead of the marker, and shouldRelease
     * means reading has ended; together they decide whether the reading thread or onMarkerReached
     * releases the track.
     */
    private boolean isAllDataPlayed;
    private boolean shouldRelease;
    private volatile boolean isRunning;

    public PCMAudioPlayer(StreamTypeProvider streamTypeProvider) {
        this.streamTypeProvider = streamTypeProvider;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void readAudioData(InputStream inputStream, AudioPlayerListener audioPlayerListener) throws IOException {

        DataInputStream dataInputStream = new DataInputStream(inputStream);

        this.audioPlayerListener = audioPlayerListener;
        PCMConfig pcmConfig = deserializePCMConfig(dataInputStream);
        if (pcmConfig == null)
            throw new IOException("can not read audio configuration");

        SLog.d(PCMAudioPlayer.class.getName(), "audio config " + pcmConfig.sampleRate + " " +pcmConfig.audioFormat + " " +pcmConfig.channelCount);

        bytes = 0;

        AudioTrack audioTrack = getAudioTrack(pcmConfig);

        if (audioTrack == null)
            throw new IOException("can not initialize audio for " + pcmConfig);

        int frameSize = getFrameSize(audioTrack);
        audioTrack.setPlaybackPositionUpdateListener(this);

        shouldRelease = false;
        // This is true before anything is written, so an empty stream releases the track right
        // after the loop.
        isAllDataPlayed = true;

        byte[] buffer = new byte[1024];
        int readBytes = 0;
        isRunning = true;

        SLog.d(PCMAudioPlayer.class.getName(), "start playing");

        while (isRunning && readBytes != -1) {
            // read may block until the source has data; stop() takes effect only after it returns.
            readBytes = dataInputStream.read(buffer);

            if (readBytes > 0) {
                int writtenBytes = toSpeaker(audioTrack, buffer, readBytes);

                bytes += writtenBytes;
                isAllDataPlayed = false;
                // Example: 16-bit stereo has 4-byte frames, so 8820 bytes written place the marker
                // at frame 2205.
                int markerPosition = bytes / frameSize;

                audioTrack.setNotificationMarkerPosition(markerPosition);
            }
        }
        shouldRelease = true;
        // If the marker has not fired yet, release is left to onMarkerReached, which will see
        // shouldRelease set.
        if (isAllDataPlayed) {
            releaseTrack(audioTrack);
        }

        SLog.d(PCMAudioPlayer.class.getName(), "stop playing");
    }

    @Override
    public void stop() {
        // Ends the read loop after its current read; a later onMarkerReached then passes true to
        // the listener.
        isRunning = false;
    }

    private  int toSpeaker(AudioTrack audioTrack, byte[] data, int len){
        int bytes;

        // An uninitialized track takes nothing, so 0 bytes are counted and the marker does not
        // advance.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            return 0;
        }else{
            bytes = audioTrack.write(data, 0, len);
            // play() follows every write; it starts the track once data is queued and leaves a
            // playing track playing.
            audioTrack.play();
            return bytes;
        }
    }
    private int getFrameSize(AudioTrack audioTrack) {
        int frameSize;
        // Bytes per frame: 1 for 8-bit and 2 for 16-bit or any other encoding, times the channel
        // count.
        switch (audioTrack.getAudioFormat()) {
            case AudioFormat.ENCODING_PCM_8BIT:
                frameSize = 1;
                break;
            case AudioFormat.ENCODING_PCM_16BIT:
            default:
                frameSize = 2;
                break;
        }
        return frameSize * audioTrack.getChannelCount();
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {
        SLog.d("onMarkerReached", "" + audioTrack);
        isAllDataPlayed = true;
        if (shouldRelease) {
            releaseTrack(audioTrack);
        }
        // !isRunning is true only when stop() ended the loop; an input that simply ran out leaves
        // isRunning true.
        audioPlayerListener.onAudioPlayStopped(!isRunning);
    }

    private void releaseTrack(AudioTrack audioTrack) {
        audioTrack.release();
        SLog.d(PCMAudioPlayer.class.getName(), "audio track released");
    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {

    }

    private AudioTrack getAudioTrack(PCMConfig pcmConfig) {
        int audioFormat;

        // значения формата из сериализованной конфигурации
        switch (pcmConfig.audioFormat) {
            case 8:
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case 16:
            default:
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
        }

        int channelMask;
        switch (pcmConfig.channelCount) {
            case 1:
                channelMask = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
            default:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                break;
        }

        int audioMaxBufferSize = (int)(recordSampleRate * PLAY_BLOCK_TIME) * 16 / 8;

        //выделение буфера
        int minBufSize =
                AudioTrack.getMinBufferSize(
                        pcmConfig.sampleRate,
                        channelMask,
                        audioFormat);

        if (minBufSize == AudioTrack.ERROR || minBufSize == AudioTrack.ERROR_BAD_VALUE) {
            return null;
        }

        // The track buffer is the larger of the platform minimum and the computed block size.
        int bufSize = minBufSize > audioMaxBufferSize ? minBufSize : audioMaxBufferSize;

        AudioTrack audioTrack = new AudioTrack(streamTypeProvider.getPlayerStreamType(),
                pcmConfig.sampleRate,
                channelMask,
                audioFormat,
                bufSize,
                AudioTrack.MODE_STREAM);
        // A track that failed to initialize comes back as null, and readAudioData then throws with
        // the config in the message.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return null;
        }
        return audioTrack;
    }


    private static PCMConfig deserializePCMConfig(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);

        // The header is three big-endian ints in the order PCMAudioRecorder.serializePCMConfig
        // writes them; an input shorter than 12 bytes makes readInt throw EOFException.
        int audioDataFormat = dataInputStream.readInt();
        int sampleRate = dataInputStream.readInt();
        int channelCount = dataInputStream.readInt();

        PCMConfig pcmConfig = new PCMConfig();
        pcmConfig.audioFormat = audioDataFormat;
        pcmConfig.sampleRate = sampleRate;
        pcmConfig.channelCount = channelCount;

        return pcmConfig;
    }
}
