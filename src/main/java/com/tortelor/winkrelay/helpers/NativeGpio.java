/*
 * Binds to the native gpio library, which is loaded once when the class initializes; readGpio
 * reports each pin change to the callback.
 */
package com.tortelor.winkrelay.helpers;

public class NativeGpio {

    public interface GpioInterruptCallback {
        void onNewValue(int pin, int value);
    }

    /* Call this to start polling for value changes */
    public native static void readGpio(GpioInterruptCallback callback);

    static {
        System.loadLibrary("gpio");
    }
}
