/*
 * Bound service that shares the device location from the GPS and network providers. onCreate
 * records which providers are enabled. requestUpdates registers each listener's request with one
 * shared LocationDispatcher, which keeps the requests sorted by minimum time and minimum distance
 * and subscribes to the providers with the smallest of each. The dispatcher then filters each fix
 * per request before forwarding it. requestSingleUpdate instead attaches a
 * TimeoutLocationListener, which delivers the first fix, or the newer last known location once the
 * timeout expires, and then unsubscribes. Clients must bind and call getService on the binder.
 */
package location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service {
	/**
	 * Zero time and zero distance mean single-update requests receive every provider fix, with no
	 * throttling.
	 */
	public static final long MIN_TIME_GPS = 0;
	public static final long MIN_DISTANCE_GPS = 0;

	public static final long MIN_TIME_NETWORK = 0;
	public static final long MIN_DISTANCE_NETWORK = 0;

	public final IBinder binder = new LocationBinder();
	public final LocationDispatcher dispatcher = new LocationDispatcher();

	public LocationManager locationManager;
	public boolean gpsEnabled = false;
	public boolean networkEnabled = false;

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A failing check leaves that provider marked disabled; both flags are read only here.
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}

		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Only binding is supported: any start command throws.
		throw new IllegalStateException("This Service cant be started to run indefinitely. Use bindService instead!");
	}

	@Override
	public void onDestroy() {
		// Unsubscribes the shared dispatcher from the providers before dropping its requests.
		locationManager.removeUpdates(dispatcher);
		dispatcher.clear();
		super.onDestroy();
	}

	/**
	 * GPS takes precedence whenever it was enabled at creation, even if its last fix is null or
	 * older than the network one. Returns null when neither provider is enabled.
	 */
	public Location getLastKnownLocation() {
		if (gpsEnabled) {
			return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else if (networkEnabled) {
			return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		return null;
	}

	public boolean requestUpdates(final long minTime, final float minDistance, final LocationListener listener) {
		if (gpsEnabled || networkEnabled) {
			LocationRequest2 request = new LocationRequest2(minTime, minDistance, listener);
			// Providers are re-subscribed only when the new request became the smallest time or
			// distance. The old subscription is removed first, so the dispatcher is registered
			// once with the new minimums.
			if (dispatcher.addRequest(request)) {
				locationManager.removeUpdates(dispatcher);
				if (gpsEnabled) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, dispatcher.getMinTime(), dispatcher.getMinDistance(), dispatcher);
				}

				if (networkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, dispatcher.getMinTime(), dispatcher.getMinDistance(), dispatcher);
				}
			}

			// Returns true whenever a provider is enabled, even if no re-subscription was needed.
			return true;
		} else {
			return false;
		}
	}

	public void removeUpdates(final LocationListener listener) {
		dispatcher.removeListener(listener);
		// The provider subscription keeps its old minimums until the last listener leaves.
		if (dispatcher.isEmpty()) {
			locationManager.removeUpdates(dispatcher);
		}
	}

	public boolean requestSingleUpdate(final long timeout, final LocationListener listener) {
		if (gpsEnabled || networkEnabled) {

			TimeoutLocationListener timeoutListener = new TimeoutLocationListener(listener);
			// The timeout is scheduled before subscribing, so it fires even if no provider ever
			// reports.
			timeoutListener.scheduleTimeout(timeout);

			if (gpsEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_GPS, MIN_DISTANCE_GPS, timeoutListener);
			}

			if (networkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_NETWORK, MIN_DISTANCE_NETWORK, timeoutListener);
			}

			return true;
		} else {
			return false;
		}
	}

	public static class LocationDispatcher implements LocationListener {
		/**
		 * The same requests are kept sorted two ways: index 0 of each list holds the smallest
		 * minTime or the smallest minDistance.
		 */
		public final List<LocationRequest2> requestsByTime;
		public final List<LocationRequest2> requestsByDistance;
		/**
		 * Maps each listener to its one current request.
		 */
		public final HashMap<LocationListener, LocationRequest2> listenerRequests;

		public LocationDispatcher() {
			requestsByTime = new ArrayList<>();
			requestsByDistance = new ArrayList<>();
			listenerRequests = new HashMap<>();
		}

		public void clear() {
			listenerRequests.clear();
			requestsByTime.clear();
			requestsByDistance.clear();
		}

		public void removeListener(final LocationListener listener) {
			LocationRequest2 request = listenerRequests.remove(listener);
			if (request != null) {
				requestsByTime.remove(request);
				requestsByDistance.remove(request);
			}
		}

		public boolean isEmpty() {
			return listenerRequests.isEmpty();
		}

		public boolean addRequest(final LocationRequest2 request) {
			// A listener holds one request: a new one replaces its earlier request.
			removeListener(request.listener);
			requestsByTime.add(request);
			Collections.sort(requestsByTime, new TimeComparator());
			requestsByDistance.add(request);
			Collections.sort(requestsByDistance, new DistanceComparator());

			listenerRequests.put(request.listener, request);

			// True only when the new request now heads either list. Collections.sort is stable and
			// the new request is appended last, so a tie with the current head returns false.
			// Example: with heads of 1000 ms and 5 m, a new request of 500 ms and 10 m returns
			// true.
			return request == requestsByTime.get(0) || request == requestsByDistance.get(0);
		}

		public float getMinDistance() {
			// Empty lists give 0, the lowest subscription limit.
			return requestsByDistance.isEmpty() ? 0 : requestsByDistance.get(0).minDistance;
		}

		public long getMinTime() {
			return requestsByTime.isEmpty() ? 0 : requestsByTime.get(0).minTime;
		}

		@Override
		public void onLocationChanged(final Location location) {
			// Each request filters the shared stream for itself, judged against the last location
			// it was sent.
			for (LocationRequest2 request : requestsByTime) {
				if (request.needsUpdate(location)) {
					request.lastLocation = location;
					if (request.listener != null) {
						request.listener.onLocationChanged(location);
					}
				}
			}
		}

		@Override
		public void onProviderDisabled(final String provider) {
			for (LocationRequest2 request : requestsByTime) {
				if (request.listener != null) {
					request.listener.onProviderDisabled(provider);
				}
			}
		}

		@Override
		public void onProviderEnabled(final String provider) {
			for (LocationRequest2 request : requestsByTime) {
				if (request.listener != null) {
					request.listener.onProviderEnabled(provider);
				}
			}
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
			for (LocationRequest2 request : requestsByTime) {
				if (request.listener != null) {
					request.listener.onStatusChanged(provider, status, extras);
				}
			}
		}

		/**
		 * Orders requests by ascending minDistance; equal values compare as 0.
		 */
		public class DistanceComparator implements Comparator<LocationRequest2> {

			@Override
			public int compare(final LocationRequest2 lhs, final LocationRequest2 rhs) {
				if (lhs.minDistance < rhs.minDistance) {
					return -1;
				}
				if (lhs.minDistance > rhs.minDistance) {
					return 1;
				}
				return 0;
			}

		}

		public class TimeComparator implements Comparator<LocationRequest2> {

			@Override
			public int compare(final LocationRequest2 lhs, final LocationRequest2 rhs) {
				return Long.compare(lhs.minTime, rhs.minTime);
			}

		}
	}

	public class TimeoutLocationListener extends TimerTask implements LocationListener {
		public final Timer timer;
	    public final LocationListener listener;

		public TimeoutLocationListener(final LocationListener listener) {
			timer = new Timer();
			this.listener = listener;
		}

		/**
		 * A TimerTask can be scheduled only once, so each listener serves a single request.
		 */
		public void scheduleTimeout(final long timeout) {
			timer.schedule(this, timeout);
		}

		@Override
		public void run() {
			// Runs on the timer thread: it stops the timer and unsubscribes before falling back to
			// the last known locations.
			timer.cancel();
			locationManager.removeUpdates(this);

			Location gpsLocation = null;
			Location networkLocation = null;
			if (gpsEnabled) {
				gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			if (networkEnabled) {
				networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			// The fix with the later time wins. With equal times the network fix is used, and with
			// neither fix the listener receives null.
			if (gpsLocation != null && networkLocation != null) {
				if (gpsLocation.getTime() > networkLocation.getTime()) {
					listener.onLocationChanged(gpsLocation);
				} else {
					listener.onLocationChanged(networkLocation);
				}
			} else if (gpsLocation != null) {
				listener.onLocationChanged(gpsLocation);
			} else if (networkLocation != null) {
				listener.onLocationChanged(networkLocation);
			} else {
				listener.onLocationChanged((Location) null);
			}
		}

		@Override
		public void onLocationChanged(final Location location) {
			// Cancelling the task keeps run from delivering a second location after this one; it
			// fails once run has started or a location was delivered, and then this one is dropped.
			if (!cancel()) {
				return;
			}
			timer.cancel();
			listener.onLocationChanged(location);
			locationManager.removeUpdates(this);
		}

		@Override
		public void onProviderDisabled(final String provider) {
			listener.onProviderDisabled(provider);
		}

		@Override
		public void onProviderEnabled(final String provider) {
			listener.onProviderEnabled(provider);
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}

	}

	public class LocationRequest2 {
		public final long minTime;
		public final float minDistance;
		public final LocationListener listener;
		public Location lastLocation = null;

		public boolean needsUpdate(final Location location) {
			// A fix passes if it is the first, or at least minTime milliseconds newer, or at least
			// minDistance metres away; either limit alone is enough. Example: with minTime 1000
			// and minDistance 10, a fix 400 ms later but 12 m away passes.
			return lastLocation == null || (location.getTime() - lastLocation.getTime() >= minTime) || (location.distanceTo(lastLocation) >= minDistance);
		}

		public LocationRequest2(final long minTime, final float minDistance, final LocationListener listener) {
			super();
			this.minTime = minTime;
			this.minDistance = minDistance;
			this.listener = listener;
		}

	}

	public class LocationBinder extends Binder {

		/**
		 * Gives bound clients the service instance itself.
		 */
		public LocationService getService() {
			return LocationService.this;
		}
	}

}
