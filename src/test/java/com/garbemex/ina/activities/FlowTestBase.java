package com.garbemex.ina.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.garbemex.ina.AppTestBase;
import com.garbemex.ina.dialog.CustomDialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Steps shared by the onboarding, top and web screen tests: open the screen an intent names, tap, answer dialogs. */
public abstract class FlowTestBase extends AppTestBase {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the next screen the app starts. */
    static Intent next() throws InterruptedException {
        // The array lets the lambda store the intent. The check that it is already set stops a
        // later poll from taking another intent off the queue and overwriting the found one with
        // null.
        Intent[] next = {null};
        waitUntil(() -> next[0] != null || (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the screen the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so a wrong name fails with
        // ClassNotFoundException rather than starting another screen.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent screen(Class<?> screen) {
        return new Intent(app(), screen);
    }

    /** Taps the view that shows this text. */
    static void tap(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
        // The first match is tapped, and get(0) throws if nothing matches.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        // Runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog shown under this tag. */
    static CustomDialogFragment dialog(AppCompatActivity activity, String tag) throws InterruptedException {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The cast fails if the fragment under this tag is not a CustomDialogFragment.
        return (CustomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void press(CustomDialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the active network (null: offline) and returns the one before. */
    static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The previous network is returned so the caller can restore it.
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(info);
        return before;
    }
}
