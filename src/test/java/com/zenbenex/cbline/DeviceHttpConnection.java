/*
 * Wraps the JVM's own HttpURLConnection: install sets a URL stream handler factory for http, whose
 * handler opens each URL again against a base URL and wraps the connection it gets. The setters
 * whose values this class reads again (doOutput, request method) update both objects; the others,
 * and all response reading, are only forwarded. Chunked streaming reaches the JVM connection only
 * once output is on, so setDoOutput(true) must come before setChunkedStreamingMode. Other
 * protocols get null from the factory and keep the JVM's default handlers.
 */
package com.zenbenex.cbline;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/**
 * The host's HTTP as a device's: Android's HttpURLConnection uses a streaming mode only for a
 * request that has a body, while the JVM's turns a GET with a streaming mode into a body it may
 * not write and throws. This connection hands everything to the JVM's and passes the streaming
 * mode on only with output.
 */
public class DeviceHttpConnection extends HttpURLConnection {

    /**
     * Installed once per JVM, before any app code opens a URL.
     */
    static void install() {
        try {
            // Made before the factory is set, so it holds the JVM's default http handler; its host
            // and path don't matter, as every URL string resolved against it is absolute.
            final URL jvmBase = new URL("http://127.0.0.1/");
            // The JVM allows the factory to be set only once; a second call throws an Error, which
            // is caught below, as is the exception a malformed base URL would raise.
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // A URL made against the base keeps the JVM's own handler.
                    return new DeviceHttpConnection(url, (HttpURLConnection) new URL(jvmBase, url.toString()).openConnection());
                }
            });
        } catch (IOException | Error alreadyInstalled) {
            // Another sandbox of this JVM installed it.
        }
    }

    /**
     * The connection that does all the work; this object keeps only the doOutput flag and the
     * method.
     */
    private final HttpURLConnection jvm;

    private DeviceHttpConnection(URL url, HttpURLConnection jvm) {
        super(url);
        this.jvm = jvm;
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        // Reads this object's doOutput, so on a GET with no output the chunking is dropped and the
        // JVM connection sends a plain GET.
        if (getDoOutput())
            jvm.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        // Kept on this object too, because setChunkedStreamingMode reads it here.
        super.setDoOutput(doOutput);
        jvm.setDoOutput(doOutput);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // The superclass checks the method name first, so an unknown one throws before the JVM
        // connection changes.
        super.setRequestMethod(method);
        jvm.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        jvm.setRequestProperty(key, value);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        jvm.setConnectTimeout(timeout);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        jvm.setUseCaches(useCaches);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        jvm.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void connect() throws IOException {
        // Connecting, and reading the status, headers and streams below, all take place on the JVM
        // connection.
        jvm.connect();
    }

    @Override
    public void disconnect() {
        jvm.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return jvm.usingProxy();
    }

    @Override
    public int getResponseCode() throws IOException {
        return jvm.getResponseCode();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return jvm.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return jvm.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return jvm.getErrorStream();
    }

    @Override
    public String getHeaderField(String name) {
        return jvm.getHeaderField(name);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return jvm.getHeaderFields();
    }
}
