/*
 * Decodes an MP3 stream with the JLayer decoder on the calling thread and plays the PCM through a
 * streaming AudioTrack. Decoded samples go into a ring buffer and are written to the track once
 * enough has built up; whatever remains is flushed when the stream ends. The end of playback is
 * detected by a notification marker set at the total number of frames written, with a one-second
 * delayed release as a fallback. The track is released by whichever of the loop, the marker or the
 * fallback runs once shouldRelease and isAllDataPlayed allow it. All listener callbacks are posted
 * to the main looper, and stop() ends the decode loop through the volatile isRunning flag.
 */
package com.zenbenex.cbline.talk_engine.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.os.Handler;
import android.os.Looper;

import com.zenbenex.cbline.talk_engine.handlers.StreamTypeProvider;
import com.zenbenex.utils.SLog;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class MP3AudioPlayer implements AudioPlayer, OnPlaybackPositionUpdateListener {

	/**
	 * Fraction of blockSize that must be buffered in the ring before anything is written to the
	 * track.
	 */
	public static final double PLAYBACK_DELAY = 0.5;


	/**
	 * Size of the ring buffer and of middleBuffer alike, so a single read of everything available
	 * always fits in middleBuffer.
	 */
	public final static int CAPACITY = 1024 * 1024;

	/**
	 * Carries only the fallback release, so clearing it with removeCallbacksAndMessages(null)
	 * never drops listener messages queued on messageHandler.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Handler messageHandler = new Handler(Looper.getMainLooper());

	/**
	 * These two flags coordinate the release between the decode thread and the AudioTrack
	 * callbacks; isRunning is volatile because stop() is called from other threads.
	 */
	private boolean shouldRelease;
	private boolean isAllDataPlayed;
	private volatile boolean isRunning;

	private RingBufferShort ringBuffer = new RingBufferShort(CAPACITY);
	private short middleBuffer[] = new short[CAPACITY];
	/**
	 * Total bytes written to the track for the current stream; it is used to place the end marker.
	 */
	private int bytes = 0;

	private AudioPlayerListener audioPlayerListener;
	private StreamTypeProvider streamTypeProvider; 

	public MP3AudioPlayer(StreamTypeProvider streamTypeProvider) {
		this.streamTypeProvider = streamTypeProvider;
	}

	@Override
	public void release() {
		// Only sets the flag; the track is released later by readAudioData or by a callback.
		shouldRelease = true;
	}

	@SuppressLint("InlineApi") @Override
	public void readAudioData(final InputStream audioStream,
			AudioPlayerListener audioPlayerListener) throws IOException {
		this.audioPlayerListener = audioPlayerListener;
		AudioTrack audio = null;
		try {
			isRunning = true;
			shouldRelease = false;
			// Stays true until playButch writes data, so a stream that never reaches the track can
			// be released at once.
			isAllDataPlayed = true;
			bytes = 0;
			Decoder decoder = new Decoder();
			Bitstream bitstream = new Bitstream(audioStream);
			ringBuffer.reset();
			sendStarted(audioPlayerListener);
			int framesize = 0;
			// The loop ends at end of stream, when readFrame returns null, or when stop() clears
			// isRunning.
			while (isRunning) {
				Header frameHeader = bitstream.readFrame();
				if (frameHeader == null)
					break;
				SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(
						frameHeader, bitstream);
				// The track is created lazily from the first decoded frame's rate and channel
				// count, and later frames are played with those settings.
				if (audio == null) {
					int sampleRate = frame.getSampleFrequency();
					int channelCount = frame.getChannelCount();
					audio = getAudioTrack(sampleRate, channelCount);
					audio.setPlaybackPositionUpdateListener(this);
					audio.setPositionNotificationPeriod(sampleRate * audio.getChannelCount() / 10);// 100ms track playback position update
					framesize = getFrameSize(audio);
				}
				int blockSize = frame.getSampleFrequency() * framesize;
				ringBuffer.write(frame.getBuffer(), 0, frame.getBufferLength());
				// For example, at 22050 Hz stereo the framesize is 4 and blockSize is 88200, so
				// more than 44100 buffered entries are needed before a write.
				playButch(audio, framesize, (int) (blockSize * PLAYBACK_DELAY));
				bitstream.closeFrame();
			}

			if (audio != null) {
				// A delay of 0 writes whatever is left in the ring buffer.
				playButch(audio, framesize, 0);
				// The marker position is in frames: for example, 88200 bytes with a framesize of 4
				// puts the marker at frame 22050.
				audio.setNotificationMarkerPosition(bytes / framesize);
				final AudioTrack finalAudioTrack = audio;
				// This fallback covers the case where the marker never fires; onMarkerReached,
				// onPeriodicNotification and releaseTrack all cancel it.
				handler.postDelayed(new Runnable() {
					public void run() {
						SLog.d("MP3AudioPlayer", "postDelayed");
						releaseTrack(finalAudioTrack);
					}
				}, 1000);
				shouldRelease = true;
				// This is still true if nothing was ever written, so no marker will arrive, or if
				// onMarkerReached has already run.
				if (isAllDataPlayed) {
					releaseTrack(audio);
				}
			}else{
				// No frame was decoded, so the stop is reported as not canceled.
				sendStopped(false);
			}
			SLog.d(MP3AudioPlayer.class.getName(), "stop playing");
		} catch (Exception e) {
			e.printStackTrace();
			if (audio != null) {
				audio.release();
			}
			// Any failure is rethrown as an IOException carrying only the message, after the track
			// is released.
			throw new IOException(e.getMessage());
		}
	}

	private void playButch(AudioTrack audio, int framesize, int delay) {
		int bytesPlayed = play(audio, delay);
		// write returns a count of 16-bit samples, so 1000 samples add 2000 bytes.
		bytes += bytesPlayed * 16 / 8;
		if (bytes > 0 && framesize > 0) {
			isAllDataPlayed = false;
		}
	}

	private int play(AudioTrack audio, int delay) {
		int writeCount = ringBuffer.getAvailable();
		// The comparison is strict; with a delay of 0, any non-empty buffer is written.
		if (writeCount > delay) {
			audio.play();
			int read = ringBuffer.read(middleBuffer, 0, writeCount);
			return audio.write(middleBuffer, 0, read);
		} else {
			return 0;
		}
	}

	@SuppressLint("InlineApi")
	private AudioTrack getAudioTrack(int sampleRate, int channelCount) {
		// Channel counts other than 1 or 2 fall back to mono.
		int config;
		if (channelCount == 1) {
			config = AudioFormat.CHANNEL_OUT_MONO;
		} else if (channelCount == 2) {
			config = AudioFormat.CHANNEL_OUT_STEREO;
		} else {
			config = AudioFormat.CHANNEL_OUT_MONO;
		}

		int minSize = AudioTrack.getMinBufferSize(sampleRate, config,
				AudioFormat.ENCODING_PCM_16BIT);
		return new AudioTrack(
				streamTypeProvider.getPlayerStreamType(),
				sampleRate, config,
				AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
	}

	public void stop() {
		isRunning = false;
	}

	@SuppressWarnings("unused")
	private int toSpeaker(AudioTrack audioTrack, byte[] pcm, int chunksize) {
		if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			return 0;
		}
		int count = audioTrack.write(pcm, 0, chunksize);
		audioTrack.play();
		return count;
	}

	private int getFrameSize(AudioTrack audio) {
		// Two bytes per 16-bit sample, or one for 8-bit, times the channel count; 16-bit stereo
		// gives 4.
		int frameSize = 2;
		int audioFormat = audio.getAudioFormat();
		if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
			frameSize = 1;
		}
		return frameSize * audio.getChannelCount();
	}

	@Override
	public void onMarkerReached(AudioTrack audioTrack) {
		// Everything written has been played: the fallback is cancelled and, if the decode loop
		// has already finished, the track is released.
		handler.removeCallbacksAndMessages(null);
		SLog.d("onMarkerReached", audioTrack + " " + shouldRelease);
		isAllDataPlayed = true;
		if (shouldRelease) {
			releaseTrack(audioTrack);
		}
	}

	private void releaseTrack(AudioTrack audioTrack) {
		handler.removeCallbacksAndMessages(null);
		// After the first release the state is uninitialized, so a later call from the loop, the
		// marker or the fallback neither reports a stop again nor releases again.
		if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			// The stop is reported as canceled when stop() cleared isRunning before the release.
			this.sendStopped(!isRunning);
			audioTrack.setPlaybackPositionUpdateListener(null);
			audioTrack.release();
			SLog.d(MP3AudioPlayer.class.getName(), "audio track released");
		}

	}
	@Override
	public void onPeriodicNotification(AudioTrack audioTrack) {
		// Clearing handler here also cancels the one-second fallback release that readAudioData
		// posted.
		handler.removeCallbacksAndMessages(null);
		if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			// The result is in milliseconds. The head counts frames, so for example a head of 22050
			// at 22050 Hz, mono or stereo, gives 1000.
			long playbackInMilliseconds = 1000L * audioTrack.getPlaybackHeadPosition() / audioTrack.getSampleRate();
			sendPosition(playbackInMilliseconds);
		}
	}

	/**
	 * Takes the listener as a parameter, while the other senders read the field.
	 */
	private void sendStarted(final AudioPlayerListener listener){
		if (listener!=null){
			messageHandler.post( new Runnable() {
				@Override
				public void run() {
					listener.onAudioPlayStarted();
				}
			});
		}
	}

	private void sendStopped(final boolean isCanceled){
		if (audioPlayerListener!=null){
			messageHandler.post(  new Runnable() {
				@Override
				public void run() {
					audioPlayerListener.onAudioPlayStopped(isCanceled);
				}
			});
		}
	}

	private void sendPosition(final long position){
		if (audioPlayerListener!=null){
			messageHandler.post( new Runnable() {
				@Override
				public void run() {
					audioPlayerListener.onAudioPlayingPosition(position);
				}
			});
		}
	}
}
