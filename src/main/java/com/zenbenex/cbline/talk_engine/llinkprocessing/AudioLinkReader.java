/*
 * Fetches one audio link with an HTTP GET on a worker thread and passes the response body to an
 * AudioStreamReader. A status other than 200 becomes an exception whose message is the first line
 * of the error body; it is caught and reported through onReadError. The finally block then closes
 * the stream, disconnects and calls onReadCompleted, so each run ends with that call, after either
 * readData or onReadError. All callbacks run on the thread that runs run().
 */
package com.zenbenex.cbline.talk_engine.llinkprocessing;

import android.util.Log;

import com.zenbenex.utils.SLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class AudioLinkReader implements Runnable {

    public static String TAG = "AudioLinkReader";
    private String link;
    private boolean isStoped;
    /**
     * Receives every callback, on the thread executing run().
     */
    private AudioStreamReader audioStreamReader;

    /**
     * Marks an HTTP 500 reply; as an IOException it goes to onReadError like other failures, and
     * callers can tell it apart by its type.
     */
    public static class ReaderServerException extends IOException{
        public ReaderServerException() {
        }

        public ReaderServerException(String message) {
            super(message);
        }
    }

    /**
     * Per run the calls are readData then onReadCompleted, or onReadError then onReadCompleted.
     */
    public interface AudioStreamReader {
        void readData(InputStream data) throws IOException;
        void onReadError(String link, IOException e);
        void onReadCompleted();
    }

    @Override
    public void run() {
        // Declared outside the try so the finally block can release whatever was opened.
        InputStream stream = null;
        HttpURLConnection connection = null;
        try {
            try {
                URL url = new URL(link);
                SLog.d(TAG, "start connection");
                connection = (HttpURLConnection) url.openConnection();
                // Connection setup fails with an IOException after 5000 ms.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");

                connection.setChunkedStreamingMode(1024);
                // Sends the request and blocks until the status line arrives.
                final int responseCode = connection.getResponseCode();
                SLog.d(TAG, "received code " + responseCode);
                if (responseCode != 200) {
                    Log.e(TAG, "error data begin read " + link);
                    InputStream errorStream = connection.getErrorStream();
                    String errorMsg = "server error";
                    if (errorStream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                        // With an empty error body readLine returns null, so the exception message
                        // is null.
                        errorMsg = reader.readLine();
                        reader.close();
                    }
                    if (responseCode == 500) {
                        throw new ReaderServerException(errorMsg);
                    } else {
                        throw new IOException(errorMsg);
                    }
                }
                SLog.d(TAG, "audio data begin read " + link);
                Map<String, List<String>> map = connection.getHeaderFields();
                for (String key : map.keySet()) {
                    SLog.d(TAG, "Header " + key + ": " + connection.getHeaderField(key));
                }
                connection.getHeaderField("Keep-Alive");
                stream = connection.getInputStream();
                // Blocks until the reader has consumed the stream; an IOException it throws is
                // reported through onReadError.
                audioStreamReader.readData(stream);
                SLog.d(TAG, "audio data loaded " + link);

            } catch (IOException e) {
                SLog.d(TAG, "IOException");
                e.printStackTrace();
                audioStreamReader.onReadError(link, e);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            audioStreamReader.onReadCompleted();
        }
    }

    /**
     * Does no I/O; nothing is requested until run or start.
     */
    public AudioLinkReader(String link, AudioStreamReader audioStreamReader) {
        this.link = link;
        this.audioStreamReader = audioStreamReader;
    }


    /**
     * Each call starts a new thread, so calling it twice sends two requests to the same reader.
     */
    public void start(){
        new Thread(this).start();
    }
}
