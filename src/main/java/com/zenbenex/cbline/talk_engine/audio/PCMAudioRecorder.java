/*
 * Records mono 16-bit PCM from the microphone and streams it to an OutputStream with automatic
 * gain. The constructor picks the first sample rate from a fixed list that the device accepts,
 * then prepares the AudioRecord and a 12-byte header describing the format. startRecorder writes
 * that header and reads the microphone in blocks of up to 50 ms. It rescales each sample in place
 * and writes the block out, until a stop call clears isSandingVoice. The gain state curAmp follows
 * the signal's peak across blocks and across recordings, and the header matches what
 * PCMAudioPlayer reads.
 */
package com.zenbenex.cbline.talk_engine.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.zenbenex.utils.SLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class PCMAudioRecorder implements AudioRecorder {

    public static final String TAG = "PCMAudioRecorder";

    /**
     * Sample rates to try
     */
    private static final int[] sampleRates = new int[]{22050, 11025, 8000};

    private static final float RECORD_BLOCK_TIME = 0.05f;
    private static final float PLAY_BLOCK_TIME = 0.2f;

    /**
     * Минимальный размер буфера записи
     */
    private int minBufSize;

    /**
     * форматы данных и сэмпл рэйнты, работающие на устройстве
     */
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Удобное представление аудио потока
     */
    private final ByteBuffer bBuffer;

    /**
     * Аудио рекордер android
     */
    private AudioRecord recorder;

    /**
     * Handler for delayed recorder stop
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Для расчета значений амплитуды звука и нормирования интесивности звуков
     */
    private double curAmp = 0;
    /**
     * Full-scale reference for amplitudes, set to 32767.5 in the constructor, just above the
     * largest 16-bit magnitude.
     */
    private double maxVolume;

    /**
     * curAmp never falls below 1 / MAX_VOLUME_RATE, which caps the gain at about 100.
     */
    private static final double MAX_VOLUME_RATE = 100;
    /**
     * curAmp decays by this factor per sample; at 22050 Hz, a peak falls to about 11% within one
     * second.
     */
    private static final double RELEASE_NORMALIZATION = 0.9999;

    /**
     * Sample rate
     */
    private int recordSampleRate = 0;

    /**
     * Устанавливаем всё начальные настройки аудио
     * выставляем максимальную поддержиаемую аудиоустройствам частоту дискретизации
     * и пытаемся создать стандартный класс аудио рекордера android, и выдаем ошибку,
     * если это не удалось
     * в дополнение рассчитываем значения ещё нескольких необходимых полей класа
     */
    public PCMAudioRecorder(AudioRecorderListener audioRecorderListener) throws AudioRecorderException {
        this.audioRecorderListener = audioRecorderListener;
        recordSampleRate = getMaxSupportedSampleRate();

        // -1 means the device accepts none of the listed rates.
        if (recordSampleRate == -1) {
            throw new AudioRecorderException("recorder initialization fail");
        }

        minBufSize = AudioRecord.getMinBufferSize(recordSampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                audioFormat);

        serializedPCMConfig = serializePCMConfig(createConfig(
                AudioFormat.ENCODING_PCM_16BIT,
                1,
                recordSampleRate));

        // размер блока записи в зависимости от сэмпл рэйт, битрэйта и числа каналов
        int audioMaxBufferSize = (int)(recordSampleRate * RECORD_BLOCK_TIME) * 16 / 8 * 1;

        maxVolume = 32767.5;
        // Starting peak estimate, which gives an initial gain of about 3.3 until louder input
        // raises curAmp or decay lowers it.
        curAmp = 0.3;

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                recordSampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                audioFormat,
                minBufSize);

        //создание буфера
        bBuffer = ByteBuffer.allocateDirect(audioMaxBufferSize);
        // The short view taken in startRecorder reads and writes each sample as a little-endian
        // pair of these bytes.
        bBuffer.order(ByteOrder.LITTLE_ENDIAN);

        SLog.d(TAG, "Buffer created of size " + minBufSize);

        // The constructor throws here, after allocation, so a failed setup yields no instance.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            // audio initializations fail
            throw new AudioRecorderException("recorder initialization fail");
        }
    }

    private int getMaxSupportedSampleRate() {
        for (int sampleRate : sampleRates) {
            int minBufSize = AudioRecord.getMinBufferSize(sampleRate,
                                                          AudioFormat.CHANNEL_IN_MONO,
                                                          audioFormat);
            // проверка поддержки аудио телефона
            if (minBufSize != AudioRecord.ERROR && minBufSize != AudioRecord.ERROR_BAD_VALUE && minBufSize > 0) {
                return sampleRate;
            }
        }
        return -1;
    }

    /**
     * Освобождаем все выделенные ресурсы
     */
    @Override
    public void release() {
        // Clearing the flag ends a running capture loop after its current read, and pending
        // delayed stops are dropped.
        isSandingVoice = false;

        handler.removeCallbacksAndMessages(null);

        if (recorder != null) {
            recorder.release();
        }

        SLog.d(TAG, "recorder released");
    }

    /**
     * Maps Android encoding constants to the bit depth stored in the header: 16, 8, or 0 for
     * anything else.
     */
    private PCMConfig createConfig(int audioDataFormat, int audioDataChannelCount, int sampleRate) {
        PCMConfig pcmConfig = new PCMConfig();
        // значения формата для сериализованной конфигурации
        switch (audioDataFormat) {
            case AudioFormat.ENCODING_PCM_16BIT:
                pcmConfig.audioFormat = 16;
                break;
            case AudioFormat.ENCODING_PCM_8BIT:
                pcmConfig.audioFormat = 8;
                break;
            default:
                pcmConfig.audioFormat = 0;
        }

        pcmConfig.channelCount = audioDataChannelCount;
        pcmConfig.sampleRate = sampleRate;
        return pcmConfig;
    }

    /**
     * Записываем блок аудиоданных в поток
     *
     * @param dataOutputStream - поток для записи
     * @param buffer           - блок данных
     * @param readCount        - число байт для записи
     * @throws IOException - ошибка записи
     */
    private void writeAudioDataBlock(DataOutputStream dataOutputStream, byte[] buffer, int readCount) throws IOException {
        if (buffer != null) {
            dataOutputStream.write(buffer, 0, readCount);
        }

        // The stream is flushed after every block so the data reaches the underlying stream at
        // once; a null buffer only flushes.
        dataOutputStream.flush();
    }

    /**
     * Each call runs startRecorder on a new thread, where the listener callbacks also run; an
     * IOException from the output stream is only printed.
     */
    public void startRecorderAsync(final OutputStream outputStream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    startRecorder(outputStream);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    private volatile boolean isSandingVoice = false;
    private AudioRecorderListener audioRecorderListener;
    private byte[] serializedPCMConfig;

    @Override
    public void startRecorder(OutputStream outputStream) throws IOException {
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        // Set here, so a stopRecorder() call made before startRecorder began is overridden.
        isSandingVoice = true;

        try {
            bBuffer.rewind();
            // The short view shares bBuffer's memory, so samples rescaled through it change the
            // bytes that are written out.
            ShortBuffer bShortBuffer = bBuffer.asShortBuffer();

            audioRecorderListener.onRecordInitialized();
            recorder.startRecording();

            int state = recorder.getRecordingState();
            // The recording state is checked after startRecording, since that call can return
            // without the microphone recording.
            if (state != AudioRecord.RECORDSTATE_RECORDING) {
                // audio initializations fail
                throw new AudioRecorderException("recorder fail");
            }

            SLog.d(TAG, "Recorder initialized " + state);

            // The header goes out before any audio, so a reader can set up playback before the
            // first sample.
            dataOutputStream.write(serializedPCMConfig);
            dataOutputStream.flush();

            audioRecorderListener.onRecordStarted();

            SLog.d(TAG, "Recorder started " + System.currentTimeMillis() + " " + outputStream);

            int readCount;
            while (isSandingVoice) {
                // Reads up to one block of bytes; a zero or negative result is skipped and the
                // loop reads again.
                readCount = recorder.read(bBuffer, bBuffer.capacity());

                if (readCount > 0) {
                    // readCount / 2 is the number of 16-bit samples rescaled in place.
                    processAudioBlock(bShortBuffer, readCount / 2);

                    writeAudioDataBlock(dataOutputStream, bBuffer.array(), readCount);
                }
            }
        } catch (AudioRecorderException | RuntimeException ex) {
            audioRecorderListener.onRecordError(ex);
        } catch (IOException ex) {
            throw ex;
        } finally {
            // Runs on every exit, so onRecordCompleted follows every start; the recorder is
            // stopped only if it is still recording.
            isSandingVoice = false;
            audioRecorderListener.onRecordCompleted();
            // stop recording
            if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
            SLog.d(TAG, "Recording stopped " + System.currentTimeMillis());
        }
    }

    private void processAudioBlock(ByteBuffer bBuffer, ShortBuffer bShortBuffer) {
        bShortBuffer.rewind();
        for (int i = 0, n = bShortBuffer.capacity(); i < n; i++) {
            bShortBuffer.put((short) processSample(bShortBuffer.get(i)));
        }
        bBuffer.rewind();
    }

    private void processAudioBlock(ShortBuffer bShortBuffer, int readCount) {
        for (int i = 0; i < readCount; i++) {
            bShortBuffer.put(i, (short) processSample(bShortBuffer.get(i)));
        }
    }

    /**
     * Automatic gain with instant attack and slow release. curAmp rises at once to the sample's
     * normalized magnitude, the gain is about 1 / curAmp, and curAmp then decays per sample but
     * stays at 0.01 or more. Since curAmp is at least abs(value) / maxVolume, the result stays
     * below 32767.5 in magnitude and fits a short. Example: with curAmp 0.3, a sample of 16384
     * raises curAmp to about 0.5, which gives a gain near 2 and an output of about 32765.
     */
    private double processSample(short value) {
        double absValue = Math.abs(value);

        curAmp = Math.max(curAmp, absValue / maxVolume);

        double normAmp = 1 / (1 / maxVolume + curAmp);
        curAmp = Math.max(curAmp * RELEASE_NORMALIZATION, 1 / MAX_VOLUME_RATE);

        return value * normAmp;
    }

    @Override
    public void stopRecorder() {
        isSandingVoice = false;
    }

    @Override
    public void stopRecorder(long delayMillis) {
        // The stop runs on the main looper after delayMillis; release() cancels it while it is
        // still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isSandingVoice = false;
            }
        }, delayMillis);
    }

    /**
     * Produces 12 bytes: format, sample rate and channel count as big-endian ints, in the order
     * PCMAudioPlayer reads them. The array is taken before the streams close, and an IOException
     * leaves the result null.
     */
    private static byte[] serializePCMConfig(PCMConfig pcmConfig) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        byte[] result = null;
        try {
            dataOutputStream.writeInt(pcmConfig.audioFormat);
            dataOutputStream.writeInt(pcmConfig.sampleRate);
            dataOutputStream.writeInt(pcmConfig.channelCount);

            result = byteArrayOutputStream.toByteArray();

            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    private int readStreamType(DataInputStream dataInputStream) {

        int streamType = -1;
        try {
            streamType = dataInputStream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return streamType;
    }

    @Override
    public String getFormat(){
        return "pcm";
    }
}
