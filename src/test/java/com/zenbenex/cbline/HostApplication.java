/*
 * Prepares the JVM for the app under Robolectric before any instance exists: the static block
 * makes retrofit2.Platform load while the VM name reads Dalvik, restores the real name, then
 * installs DeviceHttpConnection.
 */
package com.zenbenex.cbline;

/**
 * The app under Robolectric, with the host set as on a device before the app creates its
 * providers: Retrofit hands its answers to the main thread only on a VM that says it is Android's,
 * so the VM says so while Retrofit looks; HTTP connections behave as Android's
 * (DeviceHttpConnection).
 */
public class HostApplication extends ApplicationCBLine {

    static {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            // The finally block puts back the real VM name even when loading fails, so only
            // Retrofit's one-time check saw Dalvik.
            System.setProperty("java.vm.name", vm);
        }
        DeviceHttpConnection.install();
    }
}
