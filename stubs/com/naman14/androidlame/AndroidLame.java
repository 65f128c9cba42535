// Stand-in for the MP3 encoder library (androidlame), handing on to the pure-Java LAME port
// de.sciss:jump3r. Input is 16-bit PCM with as many channels as the output (mono uses only the
// left buffer); the MP3 bytes come out through the caller's buffer. flush() ends the stream: the
// next encode() starts a fresh one with the same settings.
package com.naman14.androidlame;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class AndroidLame {
    private final LameBuilder settings;
    private LameEncoder encoder;
    private byte[] pcm = new byte[0];

    public AndroidLame(LameBuilder builder) {
        this.settings = builder;
    }

    private LameEncoder getEncoder() {
        if (encoder == null) {
            int channels = settings.outChannels == 1 ? 1 : 2;
            AudioFormat source = new AudioFormat(settings.inSampleRate, 16, channels, true, false);
            int mode = channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO;
            encoder = new LameEncoder(source, settings.outBitrate, mode, settings.quality, false);
            if (settings.outSampleRate > 0) {
                // Only the target's sample rate is read: it fixes the output rate.
                encoder.setTargetFormat(new AudioFormat(settings.outSampleRate, 16, channels, true, false));
            }
        }
        return encoder;
    }

    // Encodes the first `samples` samples of each channel; returns the number of MP3 bytes
    // written to mp3buf (0 while the encoder still gathers a frame).
    public int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        LameEncoder lame = getEncoder();
        int channels = settings.outChannels == 1 ? 1 : 2;
        int size = samples * channels * 2;
        if (pcm.length < size) {
            pcm = new byte[size];
        }
        int pos = 0;
        for (int i = 0; i < samples; i++) {
            pos = putSample(pcm, pos, bufferLeft[i]);
            if (channels == 2) {
                pos = putSample(pcm, pos, bufferRight[i]);
            }
        }
        return lame.encodeBuffer(pcm, 0, size, mp3buf);
    }

    private static int putSample(byte[] out, int pos, short sample) {
        out[pos] = (byte) sample;
        out[pos + 1] = (byte) (sample >> 8);
        return pos + 2;
    }

    // Writes what the encoder still holds and ends the stream; returns the bytes written.
    public int flush(byte[] mp3buf) {
        if (encoder == null) {
            return 0;
        }
        int written = encoder.encodeFinish(mp3buf);
        encoder.close();
        encoder = null;
        return written;
    }

    public void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
