package com.garbemex.ina.evvivo;

/**
 * Holds the Evvivo license key that SimpleArFragment passes to the startup configuration.
 */
public class EvvivoSDKConstants {
    // ENTER YOUR EVVIVO SDK LICENSE KEY HERE
    protected static final String EVVIVO_SDK_KEY = "YOUR_EVVIVO_SDK_LICENSE_KEY";
}
