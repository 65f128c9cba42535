/*
 * Records mono 16-bit PCM from the microphone, evens out its level, encodes it to MP3 with the
 * LAME wrapper and writes each encoded chunk to an output stream. The constructor picks the first
 * sample rate the device accepts and builds the AudioRecord, so setup failures throw before any
 * recording starts. startRecorder loops on the calling thread (startRecorderAsync runs it on a new
 * thread) until isSandingVoice is cleared by stopRecorder, its delayed variant or release. It then
 * flushes the encoder and stops the recorder. The encoder is built once, reused across recordings
 * and closed only after a failure.
 */
package com.zenbenex.cbline.talk_engine.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.zenbenex.utils.SLog;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MP3AudioRecorder implements AudioRecorder{

	public static final String TAG = "MP3AudioRecorder";
	private static final double MAX_VOLUME_RATE = 100;
	/**
	 * Per-sample decay of the tracked peak: at 22050 Hz, one second of samples shrinks it to about
	 * 0.11 of its value.
	 */
	private static final double RELEASE_NORMALIZATION = 0.9999;
	/**
	 * Output bitrate in kbps passed to LAME.
	 */
	private static final int BITRATE = 32;
	private static final float RECORD_BLOCK_TIME = 0.05f;
	/**
	 * Tried in order, so the highest supported rate wins.
	 */
	private static final int sampleRates[] = new int[] { 22050, 11025, 8000 };

	private Handler handler = new Handler(Looper.getMainLooper());
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private AudioRecord recorder;
	private int recordSampleRate = 0;
	private int minBufSize;

	/**
	 * Volatile because stopRecorder, release and the delayed stop clear it from other threads
	 * while the recording loop reads it.
	 */
	private volatile boolean isSandingVoice = false;

	/**
	 * curAmp is a decaying peak envelope in units of maxVolume, and it sets the gain in
	 * processSample.
	 */
	private double curAmp = 0;
	private double maxVolume = 0;
	private AndroidLame androidLame = null;

	private final byte[] mp3buffer;
	private final short[] buffer;

	private AudioRecorderListener audioRecorderListener;

	public MP3AudioRecorder(AudioRecorderListener audioRecorderListener) throws AudioRecorderException {
		this.audioRecorderListener = audioRecorderListener;
		recordSampleRate = getMaxSupportedSampleRate();
		if (recordSampleRate==-1){
			throw new AudioRecorderException("recorder initialization fail");
		}
		minBufSize = AudioRecord.getMinBufferSize(recordSampleRate,
				AudioFormat.CHANNEL_IN_MONO, audioFormat);
		// 32767.5 is just above full scale, so abs(sample)/maxVolume stays below 1.
		maxVolume = 0.5 + Short.MAX_VALUE;
		curAmp = 0.3;
		initRecorder();
		SLog.d(TAG, "Buffer created of size " + minBufSize);
		// For example, 22050 Hz gives 220500 shorts; each pass uses only the first samplesRead
		// entries.
		buffer = new short[recordSampleRate * (16 / 8) * 5];
		// The usual LAME worst case of 1.25 times the samples plus 7200 bytes, here applied to
		// twice the buffer length: 7200 + 220500*2*1.25 gives 558450 bytes.
		mp3buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];
	}

	private int getMaxSupportedSampleRate() {
		for (int rate : sampleRates) {
			int size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, audioFormat);
			// A rate counts as supported when its minimum buffer size is positive and not an error
			// code.
			if (size!=AudioRecord.ERROR && size!=AudioRecord.ERROR_BAD_VALUE && size>0) {
				return rate;
			}
		}
		return -1;
	}	

	/**
	 * Releases any previous recorder first, asks for twice the minimum buffer, and turns an
	 * IllegalArgumentException from AudioRecord into an AudioRecorderException.
	 */
	public void initRecorder() throws AudioRecorderException {
		try {
			if (recorder != null)
				recorder.release();
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSampleRate,
					AudioFormat.CHANNEL_IN_MONO, audioFormat, minBufSize * 2);
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new AudioRecorderException("recorder initialization fail");
			} 
		} catch (IllegalArgumentException e) {
			throw new AudioRecorderException(e.getMessage());
		}
	}


	@Override
	public void release() {
		// Clearing the flag makes a running loop exit, and clearing handler cancels any pending
		// deferred stop.
		isSandingVoice = false;
		handler.removeCallbacksAndMessages(null);
		if (recorder!= null) recorder.release();
		SLog.d(TAG, "recorder released");
	}

	private void writeAudioDataBlock(DataOutputStream outputStream, byte[] audioData, int dataLength) throws IOException{
		// With null data the stream is only flushed.
		if (audioData != null){
			outputStream.write(audioData, 0, dataLength);
		}
		outputStream.flush();
	}

	public void startRecorderAsync(final OutputStream outputStream) {
		Thread thread = new Thread( new Runnable() {
			public void run() {
				try {
					startRecorder(outputStream);
				} catch (IOException e) {
					// IOExceptions on this thread are only printed; they never reach the listener.
					e.printStackTrace();
				}			
			}
		});
		thread.start();
	}

	private AndroidLame getAndroidLame(){
		// Built lazily; closeLame resets it, so the next recording builds a new encoder.
		if (androidLame==null){
			androidLame = new LameBuilder()
			.setInSampleRate(recordSampleRate)
			.setOutChannels(1)
			.setOutBitrate(BITRATE)
			.setOutSampleRate(recordSampleRate)
			.setQuality(4)
			.build();
		}
		return androidLame;
	}

	@Override
	public void startRecorder(OutputStream outputStream) throws IOException {
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		isSandingVoice = true;
		try {
			AndroidLame mp3Encoder = getAndroidLame();
			audioRecorderListener.onRecordInitialized();
			recorder.startRecording();
			int recordingState = recorder.getRecordingState();
			if (recordingState!=AudioRecord.RECORDSTATE_RECORDING)
				throw new AudioRecorderException("recorder fail "+recordingState);
			audioRecorderListener.onRecordStarted();
			SLog.d(TAG, "Recorder started " + System.currentTimeMillis() + " " + outputStream);
			while (isSandingVoice) {
				int samplesRead = recorder.read(buffer, 0, minBufSize);
				if (samplesRead > 0) {
					normalizeAudioBlock(buffer, samplesRead);
					// The same buffer is passed as both left and right input, matching the single
					// output channel.
					int bytesEncoded = mp3Encoder.encode(buffer, buffer, samplesRead, mp3buffer);
					if (bytesEncoded > 0) {
						writeAudioDataBlock(dataOutputStream, mp3buffer, bytesEncoded);
					}
				}
			}
			// Drains frames LAME still holds after the loop ends.
			int outputMp3buf = mp3Encoder.flush(mp3buffer);
			if (outputMp3buf > 0) {
				writeAudioDataBlock(dataOutputStream, mp3buffer, outputMp3buf);
			}
		}catch (AudioRecorderException e) {
			e.printStackTrace();
			audioRecorderListener.onRecordError(e);
			closeLame();
		}catch (RuntimeException e) {
			e.printStackTrace();
			audioRecorderListener.onRecordError(e);
			closeLame();
		}catch (IOException e) {
			closeLame();
			throw e;
		} finally {
			// onRecordCompleted runs on every exit, errors included.
			isSandingVoice = false;
			audioRecorderListener.onRecordCompleted();
			if (recorder!=null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop();
			}
			SLog.d(TAG, "Recording stopped " + System.currentTimeMillis());			
		}
	}

	private void closeLame(){
		if (androidLame!=null){
			androidLame.close();
			androidLame = null;
		}
	}

	private void normalizeAudioBlock(short[] audioData, int samplesRead) {
		for (int i = 0; i < samplesRead; i++){
			audioData[i] = (short) processSample(audioData[i]);
		}
	}

	private double processSample(short inSample) {

		// The envelope jumps to the current normalized peak at once and decays only afterwards, so
		// it always covers the sample being scaled.
		curAmp = Math.max(curAmp, Math.abs((double) inSample / maxVolume));
		// With curAmp at 0.5, scale is about 2.0, so a sample of 16384 becomes about 32765.
		// Because curAmp is at least abs(sample)/maxVolume here, the output magnitude stays below
		// maxVolume and the short cast does not wrap.
		double scale = 1 / (1d / maxVolume + curAmp);
		// The 0.01 floor caps the gain near 100 during silence.
		curAmp = Math.max(curAmp * RELEASE_NORMALIZATION, 0.01);
		return scale * inSample;
	}

	@Override
	public void stopRecorder() {
		isSandingVoice = false;	
	}

	@Override
	public void stopRecorder(long deferTime) {
		// The stop runs later on the main looper; release cancels it if it has not run yet.
		handler.postDelayed(new Runnable() {
			public void run() {
				isSandingVoice = false;		
			}
		}, deferTime);
	}

	@Override
	public String getFormat() {
		// Matches the MP3 stream that startRecorder writes.
		return "mp3";
	}
}
