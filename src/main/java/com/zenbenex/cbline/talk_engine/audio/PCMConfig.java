/*
 * Value object holding a PCM stream's sample rate, bit depth (8, 16, or 0 when unknown) and
 * channel count, as carried in the stream header. Equality and hash code cover all three fields,
 * and objects of other types fall back to identity comparison.
 */
package com.zenbenex.cbline.talk_engine.audio;

import java.io.Serializable;

public class PCMConfig implements Serializable {

    public int sampleRate;
    public int audioFormat;
    public int channelCount;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PCMConfig) {
            PCMConfig pcmConfig = (PCMConfig) obj;
            return pcmConfig.sampleRate == sampleRate
                    && pcmConfig.audioFormat == audioFormat
                    && pcmConfig.channelCount == channelCount;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + sampleRate;
        result = 31 * result + audioFormat;
        result = 31 * result + channelCount;
        return result;
    }

    @Override
    public String toString() {
        return String.format("sampleRate: %d, audioFormat: %d, channelCount: %d", sampleRate, audioFormat, channelCount);
    }
}
