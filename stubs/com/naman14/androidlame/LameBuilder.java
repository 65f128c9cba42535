// Stand-in for the MP3 encoder library (androidlame): the encoder's settings. The output is always
// mono, so the channel count is not kept.
package com.naman14.androidlame;

public class LameBuilder {
    int inSampleRate;
    int outSampleRate;
    int outBitrate;
    int quality;

    /**
     * Every setting starts at 0, where androidlame's builder starts from defaults.
     */
    public LameBuilder() {
    }

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    // In kbit/s.
    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    public LameBuilder setOutChannels(int outChannels) {
        return this;
    }

    // LAME's quality, 0 (best, slowest) to 9 (worst, fastest).
    public LameBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
