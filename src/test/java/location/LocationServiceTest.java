package location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import com.garbemex.ina.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests LocationService as bound through its LocationBinder, with Robolectric's location manager
 * supplying providers, simulated fixes and last known locations. The service merges its callers'
 * requests into one registration per provider, using the smallest interval and distance any caller
 * asked for. It then passes each fix to a caller only when that caller's own time or distance
 * limit is met. Single updates end after the first fix, or fall back to the newer last known
 * location on timeout. With no provider enabled, every request is refused.
 */
public class LocationServiceTest extends AppTestBase {
    static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;

    /** Records the fixes a caller receives. */
    static class Fixes implements LocationListener {
        final List<Location> got = new ArrayList<>();
        @Override public void onLocationChanged(Location location) { got.add(location); }
    }

    /**
     * Longitude is fixed at 135, so latitude alone sets the distance between fixes, about 111 m
     * per 0.001 degree. Elapsed realtime is the same time converted from milliseconds to
     * nanoseconds.
     */
    static Location fix(String provider, long time, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(135);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    ShadowLocationManager shadowManager(boolean gps, boolean network) {
        ShadowLocationManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        manager.setProviderEnabled(GPS, gps);
        manager.setProviderEnabled(NET, network);
        return manager;
    }

    /** Binds the service as the engine does and returns the instance its binder hands out. */
    static LocationService bind() {
        LocationService created = Robolectric.buildService(LocationService.class).create().get();
        return ((LocationService.LocationBinder) created.onBind(new Intent())).getService();
    }

    /**
     * Returns "interval/distance" when exactly one request is registered, and otherwise the number
     * of requests, so "0" means the provider is no longer registered.
     */
    static String registered(ShadowLocationManager manager, String provider) {
        List<LocationRequest> requests = manager.getLocationRequests(provider);
        return requests.size() == 1 ? requests.get(0).getIntervalMillis() + "/" + requests.get(0).getMinUpdateDistanceMeters() : "" + requests.size();
    }

    void deliver(ShadowLocationManager manager, Location location) {
        manager.simulateLocation(location);
        // The simulated fix reaches listeners through the main looper, so it has to be idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updatesAreDispatchedByTheSmallestLimits() {
        ShadowLocationManager manager = shadowManager(true, true);
        LocationService service = bind();
        Fixes far = new Fixes(), near = new Fixes(), late = new Fixes();
        // far registers 5000 ms and 50 m. near lowers the interval to 1000 ms but not the
        // distance, since 2000 m exceeds 50, and both providers end up at 1000/50.0. late, with
        // larger limits on both, changes nothing.
        assertTrue(service.requestUpdates(5000, 50, far));
        assertEquals("5000/50.0", registered(manager, GPS));
        assertTrue(service.requestUpdates(1000, 2000, near));
        assertEquals("1000/50.0", registered(manager, GPS));
        assertEquals("1000/50.0", registered(manager, NET));
        assertTrue(service.requestUpdates(8000, 500, late));
        assertEquals("1000/50.0", registered(manager, GPS));

        // The first fix reaches all; +1.5 s and 111 m passes far by distance and near by time;
        // +1.5 s and 611 m more also passes late, 722 m from its last fix.
        Location first = fix(GPS, 1000, 35), soon = fix(GPS, 2500, 35.001), away = fix(GPS, 4000, 35.0065);
        deliver(manager, first);
        deliver(manager, soon);
        deliver(manager, away);
        assertEquals(List.of(first, soon, away), near.got);
        assertEquals(List.of(first, soon, away), far.got);
        assertEquals(List.of(first, away), late.got);

        // The merged registration keeps its smallest limits while any caller remains; removing the
        // last caller unregisters both providers.
        service.removeUpdates(near);
        service.removeUpdates(far);
        assertEquals("1000/50.0", registered(manager, GPS));
        service.removeUpdates(late);
        assertEquals("0", registered(manager, GPS));
        assertEquals("0", registered(manager, NET));
    }

    @Test
    public void singleUpdateDeliversTheFirstFixOrOnTimeoutTheNewerLastKnown() throws Exception {
        ShadowLocationManager manager = shadowManager(true, true);
        LocationService service = bind();
        Fixes single = new Fixes();
        // The first fix from either provider completes a single update. A later fix is not passed
        // on, and the GPS registration is dropped.
        assertTrue(service.requestSingleUpdate(60000, single));
        Location first = fix(NET, 1000, 35);
        deliver(manager, first);
        deliver(manager, fix(GPS, 2000, 36));
        assertEquals(List.of(first), single.got);
        assertEquals("0", registered(manager, GPS));

        // With a 1 ms timeout, the fallback takes the newer of the two last known fixes. GPS at
        // 9000 wins over network at 5000, while GPS at 3000 loses to it.
        for (boolean gpsNewer : new boolean[] {true, false}) {
            Location gps = fix(GPS, gpsNewer ? 9000 : 3000, 34), network = fix(NET, 5000, 33);
            manager.setLastKnownLocation(GPS, gps);
            manager.setLastKnownLocation(NET, network);
            Fixes timedOut = new Fixes();
            assertTrue(service.requestSingleUpdate(1, timedOut));
            waitUntil(() -> !timedOut.got.isEmpty());
            assertEquals(gpsNewer ? gps : network, timedOut.got.get(0));
        }
    }

    @Test
    public void noEnabledProviderRefusesRequests() {
        // With both providers off, both kinds of request return false and there is no last known
        // location.
        shadowManager(false, false);
        LocationService service = bind();
        assertFalse(service.requestUpdates(0, 0, new Fixes()));
        assertFalse(service.requestSingleUpdate(10, new Fixes()));
        assertNull(service.getLastKnownLocation());
    }
}
