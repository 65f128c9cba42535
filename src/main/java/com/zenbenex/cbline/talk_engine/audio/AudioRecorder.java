/*
 * Contract for capturing audio into an OutputStream: startRecorder writes the recorded data, the
 * stopRecorder overloads end capture now or after a delay, and the listener hears of
 * initialization, start, completion and errors.
 */
package com.zenbenex.cbline.talk_engine.audio;

import java.io.IOException;
import java.io.OutputStream;

public interface AudioRecorder {

	public static interface AudioRecorderListener {
		void onRecordInitialized();
		void onRecordStarted();
		void onRecordCompleted();
		void onRecordError(Exception ex);
	}

	public static class AudioRecorderException extends IOException{
		public AudioRecorderException(String detailMessage) {
			super(detailMessage);
		}
	}

	public void startRecorder(OutputStream outputStream) throws IOException;

	public void stopRecorder();

	public void stopRecorder(long deferTime);

	public void release();

	public String getFormat();
}
