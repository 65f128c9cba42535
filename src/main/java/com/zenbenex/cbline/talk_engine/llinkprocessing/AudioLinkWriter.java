/*
 * Sends a streamed POST with an octet-stream body on a worker thread, letting a ConnectionListener
 * write the body, then reads the whole response text and passes it to onResponse. Success gives
 * processOutputStream, onResponse, onConnectionClosed in that order; an IOException gives
 * onConnectionError then onConnectionClosed. The finally block always disconnects and calls
 * onConnectionClosed, even when a runtime exception skips onConnectionError.
 */
package com.zenbenex.cbline.talk_engine.llinkprocessing;

import com.zenbenex.utils.SLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AudioLinkWriter implements Runnable {

    /**
     * All four callbacks run on the thread executing run().
     */
    public interface ConnectionListener {
        void processOutputStream(OutputStream os) throws IOException;
        void onConnectionError(Throwable e);
        void onConnectionClosed();
        void onResponse(String message);
    }
    private static final String TAG = "AudioLinkWriter";

    private ConnectionListener connectionListener;
    private String audioUrl;

    public AudioLinkWriter(String audioUrl, ConnectionListener connectionListener) {
        this.audioUrl = audioUrl;
        this.connectionListener = connectionListener;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(audioUrl);
            SLog.d(TAG, "connecting");
            connection = (HttpURLConnection) url.openConnection();

                //Write
            connection.setUseCaches(false);
            // Without this, HttpURLConnection refuses to hand out an output stream for the body.
            connection.setDoOutput(true);

            connection.setConnectTimeout(5000);
            // A 3xx reply is not followed, so it falls to the error-stream branch below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-type", "application/octet-stream");

            // Lets the body be sent in chunks without knowing its length in advance; it has to be
            // set before the connection opens, as here.
            connection.setChunkedStreamingMode(64);
            SLog.d(TAG,"connected");
            OutputStream outputStream = connection.getOutputStream();
            SLog.d(TAG,"streaming");
            outputStream.flush();
            // The listener writes the body; closing the stream afterwards marks the end of the
            // request body.
            connectionListener.processOutputStream(outputStream);
            outputStream.flush();
            outputStream.close();
            SLog.d(TAG,"data sent");

            // Blocks until the server answers the finished body.
            int responseCode = connection.getResponseCode();
            final InputStream responseStream;
            if ((200 <= responseCode) && (responseCode < 300))
            {
                responseStream = new BufferedInputStream(connection.getInputStream());
            }
            else
            {
                // Any status outside 200 to 299 is read from the error stream.
                responseStream = new BufferedInputStream(connection.getErrorStream());
            }
            // Decodes with the platform's default charset.
            BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
            String line = "";
            StringBuilder stringBuilder = new StringBuilder();
            // Each line gets a trailing newline, so a body of "ok" yields "ok\n" and an empty body
            // yields "".
            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            responseStreamReader.close();

            String response = stringBuilder.toString();
            SLog.d(TAG, responseCode + " " + response);

            connectionListener.onResponse( response );
            responseStream.close();
            connection.disconnect();

        } catch (IOException e) {
            SLog.d(TAG,"IOException " + e);
            e.printStackTrace();
            connectionListener.onConnectionError(e);
        } finally {
            // Also closes the streams an error left open.
            if (connection != null) {
                connection.disconnect();
            }
            connectionListener.onConnectionClosed();
        }
    }

    /**
     * Each call runs one request on a new thread.
     */
    public void start(){
        new Thread(this).start();
    }
}
