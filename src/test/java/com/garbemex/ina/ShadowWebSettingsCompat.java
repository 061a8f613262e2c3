package com.garbemex.ina;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric has no WebView provider, so androidx.webkit's algorithmic-darkening switch,
 * which a device's WebView carries out, has nothing to call. Registered in robolectric.properties.
 */
@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat {
    /**
     * An empty body ignores the darkening request, so screens with a WebView can still be built
     * under Robolectric.
     */
    @Implementation
    protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
    }
}
