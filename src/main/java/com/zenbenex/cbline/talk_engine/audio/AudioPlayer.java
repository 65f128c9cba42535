/*
 * Contract for playing an audio stream: readAudioData consumes the stream and reports start,
 * position in milliseconds, stop with a canceled flag, and errors; stop and release end playback.
 */
package com.zenbenex.cbline.talk_engine.audio;

import java.io.IOException;
import java.io.InputStream;

public interface AudioPlayer {

	public interface AudioPlayerListener {

		public void onAudioPlayingPosition(long ms);

		public void onAudioPlayStarted();

		public void onAudioPlayStopped(boolean isCanceled);

		public void onAudioPlayError(Exception e);
	}

	public void readAudioData(InputStream audioStream, AudioPlayerListener audioPlayerListener) throws IOException;
	public void release();
	public void stop();

}
