package com.garbemex.ina;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.garbemex.ina.database.T_DownloadFileData;
import com.garbemex.ina.database.T_Message;
import com.garbemex.ina.database.T_MessageSound;
import com.garbemex.ina.utils.ProgressUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** Starts the local API server once per sandbox and points the app's base-URL setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The static field survives across test classes in the same sandbox, so the server starts
        // only once.
        if (server == null) server = ApiServer.start(0);
        // Set for every class, since another class may have changed the property since the server
        // started.
        System.setProperty("ina.api.url", server.baseUrl());
    }

    /**
     * The app's singletons, and FileProvider's cache of the storage roots, outlive a test in the
     * sandbox while each test gets new app folders: each test starts with a fresh database.
     */
    @Before
    public void resetSingletons() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(T_Message.class, "instance", null);
        ReflectionHelpers.setStaticField(T_DownloadFileData.class, "_instance", null);
        ReflectionHelpers.setStaticField(T_MessageSound.class, "instance", null);
        ReflectionHelpers.setStaticField(ProgressUtils.class, "mInstance", null);
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 500 × 20 ms = 10 s, matching the error text below.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the last idle, so a condition reached on the final pass still
        // counts.
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in 10 s");
    }
}
