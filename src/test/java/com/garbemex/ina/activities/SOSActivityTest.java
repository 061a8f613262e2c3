/*
 * Robolectric tests of the SOS screen opened as the top menu's item tagged "6". One checks that a
 * message chosen in one screen instance is shown as chosen in a later instance, and that the alert
 * button waits for a GPS fix and then shares the message with a map link. The other lets the wait
 * run out with no fix and checks the message is shared without the link.
 */
package com.garbemex.ina.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garbemex.ina.AppTestBase;
import com.garbemex.ina.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SOSActivityTest extends AppTestBase {
    /** The chosen message is kept and shared with a map link for the current GPS fix. */
    @Test
    public void sharesChosenMessageWithLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The screen asks for a location only with the fine-location permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent open = Screens.fromMenu("6");
        SOSActivity first = Robolectric.buildActivity(SOSActivity.class, open).setup().get();
        // The choice is made in a first instance that is then finished, so the second instance can
        // show it only if it was kept beyond the activity.
        first.findViewById(R.id.select_message_btn2).performClick();
        first.finish();

        SOSActivity sos = Robolectric.buildActivity(SOSActivity.class, open).setup().get();
        // The chosen row's text takes the highlight colour.
        assertEquals(app.getColor(R.color.help_me_select_message_color),
                ((android.widget.TextView) sos.findViewById(R.id.select_message_text2)).getCurrentTextColor());
        sos.onClickSOSAlertButton(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.829);
        fix.setLongitude(137.955);
        // The simulated fix reaches the location request the alert button started.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitUntil(() -> shadowOf(sos).peekNextStartedActivity() != null);

        // The started intent is a chooser wrapping the ACTION_SEND intent.
        Intent share = shadowOf(sos).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The second button maps to index 1 of sos_title_list.
        assertEquals(app.getResources().getStringArray(R.array.sos_title_list)[1], share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Coordinates are written with six decimals: 35.829 becomes 35.829000 and 137.955 becomes
        // 137.955000.
        assertEquals(app.getString(R.string.sos_message_2) + "\n\nhttps://maps.google.com/maps?q=35.829000,137.955000\n\n",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** With no fix the message is shared without the map link. */
    @Test
    public void sharesMessageWithoutLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SOSActivity sos = Robolectric.buildActivity(SOSActivity.class, Screens.fromMenu("6")).setup().get();
        sos.onClickSOSAlertButton(null);
        // No fix is ever simulated; moving the main looper's clock on 31 seconds lets the screen
        // stop waiting and share anyway.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Intent share = shadowOf(sos).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // No message was chosen in this test, so message 1 is shared, with the trailing blank line
        // but no map link.
        assertEquals(sos.getString(R.string.sos_message_1) + "\n\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
