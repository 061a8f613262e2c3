package com.garbemex.ina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.garbemex.ina.activities.AppMainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import apiserver.ApiServer;

/**
 * The start command (not a test): the host's part of Android under Robolectric. With the local API
 * server running and the base-URL setting pointing at it, it launches AppMainActivity from the home
 * screen, lets its 500 ms routing run, opens the screen it chose, prints its name and writes a PNG
 * of it to target/start-screen.png. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The property must be set before the activity is
        // built so the app reads this base URL.
        System.setProperty("ina.api.url", ApiServer.start(0).baseUrl());
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AppMainActivity.class);
        Activity main = Robolectric.buildActivity(AppMainActivity.class, launcher).setup().get();
        Intent next = null;
        // Waits up to 50 × 100 ms = 5 s for routing that starts its screen after 500 ms.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            // Each pass lets real time pass, then runs whatever the main looper has ready.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(main).getNextStartedActivity();
        }
        if (next == null) throw new IllegalStateException("AppMainActivity opened no screen");
        // The screen is built with the very intent AppMainActivity sent, so its extras reach it.
        Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Opened screen: " + screenClass.getName());

        View root = screen.getWindow().getDecorView();
        // Measured and laid out by hand at 1080 × 1920, so the PNG has a fixed size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // Creates "target" when it is missing, so the stream below can open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
