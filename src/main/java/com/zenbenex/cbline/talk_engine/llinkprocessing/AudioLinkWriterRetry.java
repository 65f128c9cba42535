package com.zenbenex.cbline.talk_engine.llinkprocessing;

import com.zenbenex.cbline.talk_engine.llinkprocessing.AudioLinkWriter.ConnectionListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps AudioLinkWriter and retries up to retryCount more times on a connection error before
 * reporting it.
 */
public class AudioLinkWriterRetry implements AudioLinkWriter.ConnectionListener, Runnable {

    private ConnectionListener connectionListener;
    private String audioUrl;
    private int retryCount;
    private AudioLinkWriter audioLinkWriter;
    private boolean isConnected;

    public AudioLinkWriterRetry(String audioUrl, ConnectionListener connectionListener, int retryCount) {
        this.audioUrl = audioUrl;
        this.connectionListener = connectionListener;
        this.retryCount = retryCount;
        this.audioLinkWriter = new AudioLinkWriter(audioUrl,this);
    }

    @Override
    public void processOutputStream(OutputStream os) throws IOException {
        // This is set once body writing starts and cleared when the close is forwarded.
        isConnected = true;
        connectionListener.processOutputStream(os);
    }

    @Override
    public void onConnectionError(Throwable e) {
        e.printStackTrace();
        // A retry runs synchronously inside the failed attempt's error callback. That attempt's
        // finally block still calls onConnectionClosed after the retry returns; it is not
        // forwarded again.
        if (retryCount > 0){
            retryCount--;
            run();
        } else {
            connectionListener.onConnectionError(e);
        }
    }

    @Override
    public void onConnectionClosed() {
        // Close is forwarded only if some attempt reached processOutputStream, and only once.
        if (isConnected){
            isConnected = false;
            connectionListener.onConnectionClosed();
        }
    }

    @Override
    public void onResponse(String message) {
        connectionListener.onResponse(message);
    }


    /**
     * Runs on the caller's thread. This class has no start().
     */
    @Override
    public void run() {
        audioLinkWriter.run();
    }
}
