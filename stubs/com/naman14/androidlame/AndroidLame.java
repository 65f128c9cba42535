// Stand-in for the MP3 encoder library (androidlame), handing on to the pure-Java LAME port
// de.sciss:jump3r. The output is mono (the app's only setting): input is 16-bit PCM from the left
// buffer; the MP3 bytes come out through the caller's buffer. flush() ends the stream: the next
// encode() starts a fresh one with the same settings.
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
            AudioFormat source = new AudioFormat(settings.inSampleRate, 16, 1, true, false);
            encoder = new LameEncoder(source, settings.outBitrate, LameEncoder.CHANNEL_MODE_MONO, settings.quality, false);
            // Only the target's sample rate is read: it fixes the output rate.
            encoder.setTargetFormat(new AudioFormat(settings.outSampleRate, 16, 1, true, false));
        }
        return encoder;
    }

    // Encodes the first `samples` samples of bufferLeft; returns the number of MP3 bytes written
    // to mp3buf (0 while the encoder still gathers a frame).
    public int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        LameEncoder lame = getEncoder();
        // bufferRight is never read here; androidlame hands both buffers to LAME.
        int size = samples * 2;
        if (pcm.length < size) {
            pcm = new byte[size];
        }
        for (int i = 0; i < samples; i++) {
            pcm[2 * i] = (byte) bufferLeft[i];
            pcm[2 * i + 1] = (byte) (bufferLeft[i] >> 8);
        }
        return lame.encodeBuffer(pcm, 0, size, mp3buf);
    }

    // Writes what the encoder still holds and ends the stream; returns the bytes written.
    public int flush(byte[] mp3buf) {
        if (encoder == null) {
            return 0;
        }
        int written = encoder.encodeFinish(mp3buf);
        // androidlame's flush keeps its encoder open until close(); here the next encode() builds
        // a new one.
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
